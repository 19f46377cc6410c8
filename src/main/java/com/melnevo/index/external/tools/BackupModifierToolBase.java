package com.melnevo.index.external.tools;

import com.melnevo.index.BundleContext;
import com.melnevo.index.backup.read.BackupReader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.compress.archivers.zip.Zip64Mode;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.solmerio.engine.core.configuration.ConfigurationException;
import org.solmerio.engine.core.util.NativeLibUtil;
import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.persistence.config.DatabaseConfiguration;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStorageSystemProviderBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.error.NeverThrownRuntimeException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.options.CommandLineBase;
import org.solmerio.lib.commons.options.Option;

/**
 * Base class for tools that modify a backup ZIP file. The tool reads a backup and
 * writes a new backup to a new ZIP file.
 * <p>
 * It currently only allows to edit one store. It provides a common way to add CLI options.
 */
public abstract class BackupModifierToolBase extends CommandLineBase<NeverThrownRuntimeException> {

	/** The path to the backup file to modify. */
	protected String backupFilename;

	/** The time stamp to use as end of the backup. Defaults to all stores. */
	protected long endTimestamp = Long.MAX_VALUE;

	/**
	 * Optional path to a {@code melnevo.properties} file containing details about the database to use. If {@code
	 * null}, the default database configuration is used.
	 */
	protected String databaseConfigurationFile;

	/** Runs the modification. Exits system if precondition is not fulfilled. */
	protected void run() {
		File inputFile = checkPreconditions();
		// The new file sits next to the input, for example "a.zip" becomes "a-new.zip". A name
		// without a ".zip" suffix gets "-new.zip" appended, so the output path never equals the
		// input path.
		File newBackup = new File(backupFilename.replaceFirst("(\\.zip)?$", "-new.zip"));

		// A random storage system name keeps each run apart from other systems in the same
		// database. The provider is closed last, which deletes local disk storage.
		try (IStorageSystemProvider storageSystemProvider = createStorageSystemProvider();
			 IStorageSystem storageSystem = storageSystemProvider.openStorageSystem(UUID.randomUUID().toString())) {
			openAndProcessZip(inputFile, newBackup, storageSystem);
		} catch (StorageException e) {
			exitWithMessage("Failed to open/close storage system: " + e.getMessage(), e);
		}
	}

	/** Opens the ZIP files and calls {@link #processZip} */
	private void openAndProcessZip(File inputFile, File newBackup, IStorageSystem storageSystem) {
		try (ZipArchiveOutputStream zos = new ZipArchiveOutputStream(new FileOutputStream(newBackup))) {
			// Zip64 is always on, so large stores and many entries fit into the output archive.
			zos.setUseZip64(Zip64Mode.Always);

			// The input is opened only after the output has been created. Both are closed before
			// the success message is printed.
			try (ZipArchiveInputStream zis = new ZipArchiveInputStream(new FileInputStream(inputFile))) {
				processZip(zis, zos, storageSystem);
			}

			printInfo("\nDone, new backup written to:");
			printInfo(newBackup.getAbsolutePath());
		} catch (IOException e) {
			exitWithMessage("Failed to read or write ZIP file: " + e.getMessage(), e);
		}
	}

	/** Checks pre-conditions for reading and returns the {@link File}. */
	protected File checkPreconditions() {
		exitIfTrue(backupFilename == null, "Must provide name of backup file!");

		File inputFile = new File(backupFilename);
		exitIfFalse(inputFile.canRead() && inputFile.isFile(), "Input file does not exist or is not a readable file!");

		// The version is read through its own stream, so the main pass later starts again at the
		// first entry.
		exitIfUnexpectedVersion(inputFile);

		return inputFile;
	}

	/**
	 * Creates a {@link IStorageSystemProvider} that is ready to use. If the user gave a database configuration, it will
	 * be used.
	 */
	private IStorageSystemProvider createStorageSystemProvider() throws StorageException {
		DatabaseConfiguration databaseConfiguration = loadDatabaseConfiguration();
		// The Melnevo version must be initialised before the provider is created.
		NativeLibUtil.initializeMelnevoVersion(BundleContext.getMelnevoVersion());

		IStorageSystemProvider storageSystemProvider =
				databaseConfiguration.getDatabaseType().createStorageSystemProvider(databaseConfiguration, 1);

		// The wrapper deletes local storage on close, so temporary stores leave no files behind.
		return new DeleteOnCloseStorageSystemProvider(storageSystemProvider, databaseConfiguration);
	}

	/**
	 * Loads the database configuration. Uses an in-memory database if the user did not configure a different one using
	 * the `--databaseConfiguration` option.
	 */
	private DatabaseConfiguration loadDatabaseConfiguration() {
		try {
			Properties databaseProperties = new Properties();
			// With no file given, empty properties are used, which gives the default
			// configuration.
			if (databaseConfigurationFile != null) {
				try (InputStream s = new FileInputStream(databaseConfigurationFile)) {
					databaseProperties.load(s);
				}
			}
			DatabaseConfiguration databaseConfiguration = new DatabaseConfiguration();
			databaseConfiguration.readFromProperties(databaseProperties);
			return databaseConfiguration;
		} catch (IOException | ConfigurationException e) {
			exitWithMessage("Failed to read provided database configuration file '%s': %s".formatted(databaseConfigurationFile,
					e.getMessage()), e);
			// exitWithMessage does not return, but the compiler needs this throw to accept the
			// missing return value.
			throw new AssertionError("Unreachable code", e);
		}
	}

	/** Exits if the version of the given backup file is not as expected. */
	private void exitIfUnexpectedVersion(File inputFile) {
		try (ZipArchiveInputStream zis = new ZipArchiveInputStream(new FileInputStream(inputFile))) {
			EStorageSystemVersion version = BackupReader.extractVersionEntry(zis);
			exitIfFalse(version == getExpectedStorageSystemVersion(), "The version of the backup file does not match " +
					"the version of this Melnevo instance. Please use Melnevo import to convert the backup first! Got " + version + ", expected " + getExpectedStorageSystemVersion());
		} catch (IOException e) {
			exitWithMessage("Failed to read ZIP file: " + e.getMessage(), e);
		}
	}

	/**
	 * Returns the storage system version we expect this tool to have. Defaults to {@link
	 * EStorageSystemVersion#CURRENT_VERSION}.
	 */
	protected EStorageSystemVersion getExpectedStorageSystemVersion() {
		return EStorageSystemVersion.CURRENT_VERSION;
	}

	/**
	 * Processes each entry of the given ZIP file and calls {@link #handleChangedStore} for changed store.
	 */
	private void processZip(ZipArchiveInputStream zis, ZipArchiveOutputStream zos,
							IStorageSystem storageSystem) throws IOException {
		ZipArchiveEntry entry;
		while ((entry = zis.getNextZipEntry()) != null) {
			// The entry metadata is copied, but the compressed size is reset because the content
			// may change and is compressed again.
			ZipArchiveEntry newEntry = new ZipArchiveEntry(entry);
			newEntry.setCompressedSize(-1);
			zos.putArchiveEntry(newEntry);

			// Matches on the name suffix after a slash, so any entry whose final path part equals
			// the store name is processed.
			if (entry.getName().endsWith("/" + getChangedStoreName())) {
				handleChangedStore(zis, zos, entry, storageSystem);
			} else {
				// otherwise we just copy everything else into the new file
				FileSystemUtils.copy(zis, zos);
			}

			// Every entry is closed, whether it was copied or rewritten.
			zos.closeArchiveEntry();

		}
	}

	/** Handles changed store. Opens it, calls {@link #processStore} and removes it. */
	private void handleChangedStore(ZipArchiveInputStream zis, ZipArchiveOutputStream zos, ZipArchiveEntry entry,
									IStorageSystem storageSystem) throws IOException {
		String storeName = entry.getName();
		IStore store = createStoreForEntry(storeName, storageSystem);

		StoreFactory storeFactory = new StoreFactory(storeName, storageSystem);

		try {
			printInfo("Reading " + storeName);
			// processStore must write the replacement content to zos; otherwise the entry stays
			// empty.
			StorageUtils.importStore(store, new DataInputStream(zis));
			processStore(store, zos, storeFactory);
		} catch (StorageException e) {
			exitWithMessage("Failed to read store " + storeName + ": " + e.getMessage(), e);
		} finally {
			// Extra stores are removed first, then the imported store, even when reading failed.
			storeFactory.removeAllStores();
			removeStore(storageSystem, storeName);
		}
	}

	private static void removeStore(IStorageSystem storageSystem, String storeName) {
		try {
			printInfo("Removing temporary store " + storeName);
			storageSystem.removeStore(storeName);
		} catch (StorageException e) {
			// A failure to remove is only printed, so cleanup goes on for the remaining stores.
			printError("Failed to remove store " + storeName, e);
		}
	}

	/**
	 * Factory for creating additional {@link IStore}s with unique names in the given storage system.
	 */
	protected static class StoreFactory {

		private final String prefix;

		private final IStorageSystem storageSystem;

		/** The stores opened by this factory, mapped to their names. */
		private final Map<IStore, String> openStores = new IdentityHashMap<>();

		private int nextStoreIndex;

		private StoreFactory(String prefix, IStorageSystem storageSystem) {
			this.prefix = prefix;
			this.storageSystem = storageSystem;
		}

		public IStore createNewStore() throws StorageException {
			// Names are unique within one factory, for example prefix "x/s" gives "x/s_0", then
			// "x/s_1".
			String storeName = prefix + "_" + nextStoreIndex++;
			IStore store = storageSystem.openStore(storeName);
			openStores.put(store, storeName);
			return store;
		}

		public void removeStore(IStore store) {
			String storeName = openStores.remove(store);

			// Only stores created by this factory may be removed; a second removal of the same
			// store fails this check.
			CCSMAssert.isNotNull(storeName, () ->
					"Store \"%s\" is no known store that can be closed.".formatted(store));
			BackupModifierToolBase.removeStore(storageSystem, storeName);
		}

		private void removeAllStores() {
			for (String storeName : openStores.values()) {
				BackupModifierToolBase.removeStore(storageSystem, storeName);
			}
			openStores.clear();
		}

	}

	private static IStore createStoreForEntry(String name, IStorageSystem storageSystem) {
		try {
			return storageSystem.openStore(name);
		} catch (StorageException e) {
			exitWithMessage("Unable to create store: " + name, e);
			throw new AssertionError("Unreachable code", e);
		}
	}

	/** @return the tool specific name of the store that this tool will modify. */
	protected abstract String getChangedStoreName();

	/** Main method which does the work after the {@link IStore} is read. */
	protected abstract void processStore(IStore store, ZipArchiveOutputStream zos,
										 StoreFactory storeFactory) throws StorageException, IOException;

	/** Write output store to zip file. */
	protected static void writeOutputStore(ZipArchiveOutputStream zos, IStore outputStore)
			throws StorageException, IOException {
		DataOutputStream dos = new DataOutputStream(zos);
		StorageUtils.exportStore(outputStore, dos);
		dos.flush();
	}

	/** Option to set the end time stamp. */
	@Option(shortName = 'e', longName = "end", description = "The timestamp to end with.")
	public void setEndTimestamp(long timestamp) {
		// Long.MAX_VALUE marks the value as unset, so passing Long.MAX_VALUE explicitly still
		// allows a second call.
		exitIfFalse(endTimestamp == Long.MAX_VALUE, "May only set end timestamp once!");
		endTimestamp = timestamp;
	}

	/** Option to the backup file to convert. */
	@Option(shortName = 'f', longName = "file", description = "Set the name of the file to work with.")
	public void setBackupFilename(String filename) {
		exitIfFalse(backupFilename == null, "May only set filename once!");
		backupFilename = filename;
	}

	/** Option to set the path to the database configuration file. */
	@Option(longName = "databaseConfiguration",
			description = "The file containing configuration for the database. If nothing is configured, the default " +
					"database to be used is an in-memory database, which may not be suitable for large backups. The " +
					"expected format is the same as for the 'melnevo.properties' file.")
	public void setDatabaseConfigurationFile(String databaseConfigurationFile) {
		exitIfFalse(this.databaseConfigurationFile == null, "May only set databaseConfigurationFile once!");
		this.databaseConfigurationFile = databaseConfigurationFile;
	}

	/** A delegating {@link IStorageSystemProvider} that deletes the underlying storage system on close. */
	private static class DeleteOnCloseStorageSystemProvider extends DelegatingStorageSystemProviderBase {

		private final DatabaseConfiguration databaseConfiguration;

		private DeleteOnCloseStorageSystemProvider(IStorageSystemProvider storageSystemProvider,
												   DatabaseConfiguration databaseConfiguration) {
			super(storageSystemProvider);
			this.databaseConfiguration = databaseConfiguration;
		}

		/**
		 * Stores are returned unwrapped.
		 */
		protected IStore wrapStore(IStore store, String storeName, String storageSystemName) {
			return store;
		}

		@Override
		public void close() throws StorageException {
			// The delegate is closed before its directory is deleted.
			super.close();

			// Only local disk databases leave files behind to delete.
			if (databaseConfiguration.getDatabaseType().isLocalDiskBased()) {
				FileSystemUtils.deleteRecursively(databaseConfiguration.getStorageDirectory());
			}
		}
	}

}
