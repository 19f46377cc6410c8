package com.melnevo.index.external.tools;

import com.melnevo.index.backup.read.BackupReader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.compress.archivers.zip.Zip64Mode;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.error.NeverThrownRuntimeException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.options.CommandLineBase;
import org.solmerio.lib.commons.options.Option;

/**
 * Base class for tools that modify one of the stores within a Melnevo backup. All
 * stores that are not changed will be included in the new backup as-is.
 * 
 * Usage of this tool without first verifying what you are doing is a surefire way of
 * shooting yourself in the foot!
 */
public abstract class BackupModifierToolBase extends CommandLineBase<NeverThrownRuntimeException> {

	protected String backupFilename;

	/**
	 * Long.MAX_VALUE marks the end timestamp as unset and means no cutoff.
	 */
	protected long endTimestamp = Long.MAX_VALUE;

	/** Program logic to read input, process the store, and write output. */
	protected void run() {
		// Exits the process when a precondition fails, so the code below runs only with a readable
		// file of the expected version.
		File inputFile = checkPreconditions();

		// Output is written next to the input, e.g. "backup.zip" becomes "backup-new.zip". A name
		// without a ".zip" suffix gets "-new.zip" appended, so the output never targets the input
		// file itself.
		File newBackup = new File(backupFilename.replaceFirst("(\\.zip)?$", "-new.zip"));
		try (ZipArchiveOutputStream zos = new ZipArchiveOutputStream(new FileOutputStream(newBackup))) {
			// Zip64 is forced because store entries can exceed the classic ZIP size limits and the
			// sizes are not known before streaming.
			zos.setUseZip64(Zip64Mode.Always);

			try (ZipArchiveInputStream zis = new ZipArchiveInputStream(new FileInputStream(inputFile))) {
				processZip(zis, zos);
			}

			System.out.println();
			System.out.println("Done, new backup written to:");
			System.out.println(newBackup.getAbsolutePath());
		} catch (IOException e) {
			exitWithMessage("Failed to read or write ZIP file: " + e.getMessage(), e);
		}
	}

	/** Check all preconditions and return the input backup file if they are all met */
	protected File checkPreconditions() {
		exitIfTrue(backupFilename == null, "Must provide name of backup file!");

		File inputFile = new File(backupFilename);
		exitIfFalse(inputFile.canRead() && inputFile.isFile(), "Input file does not exist or is not a readable file!");

		exitIfUnexpectedVersion(inputFile);
		return inputFile;
	}

	/** Extract version from backup. If it is not the expected version, exit. */
	private void exitIfUnexpectedVersion(File inputFile) {
		// A separate stream is opened because the version check consumes entries and processZip
		// must start from the first entry.
		try (ZipArchiveInputStream zis = new ZipArchiveInputStream(new FileInputStream(inputFile))) {
			EStorageSystemVersion version = BackupReader.extractVersionEntry(zis);
			exitIfFalse(version == getExpectedStorageSystemVersion(),
					"The version of the backup file does not match the " +
							"version of this Melnevo instance. Please use Melnevo import to convert the backup " +
							"first! Got " + version + ", expected " + getExpectedStorageSystemVersion());
		} catch (IOException e) {
			exitWithMessage("Failed to read ZIP file: " + e.getMessage(), e);
		}
	}

	/** Returns the expected version of the backup. Defaults to the current version. */
	protected EStorageSystemVersion getExpectedStorageSystemVersion() {
		return EStorageSystemVersion.CURRENT_VERSION;
	}

	/** Process the given ZIP file and write the output to the given ZIP output stream. */
	private void processZip(ZipArchiveInputStream zis, ZipArchiveOutputStream zos) throws IOException {
		ZipArchiveEntry entry;
		while ((entry = zis.getNextZipEntry()) != null) {
			// The new entry copies the old metadata, but the compressed size is reset so the
			// output stream computes it for the rewritten data.
			ZipArchiveEntry newEntry = new ZipArchiveEntry(entry);
			newEntry.setCompressedSize(-1);

			zos.putArchiveEntry(newEntry);

			String entryName = entry.getName();
			// Matches on the last path segment, so only the entry for the named store is rewritten
			// and all others are copied byte for byte.
			if (entryName.endsWith("/" + getChangedStoreName())) {
				InMemoryStore store = new InMemoryStore();

				try {
					System.out.println("Reading " + entryName);
					// The DataInputStream wraps the ZIP stream, which yields only the current
					// entry's bytes.
					StorageUtils.importStore(store, new DataInputStream(zis));
					processStore(store, zos);
				} catch (StorageException e) {
					exitWithMessage("Failed to read store " + entryName + ": " + e.getMessage(), e);
				}
			} else {
				FileSystemUtils.copy(zis, zos);
			}
			// Closing the entry after either branch keeps one output entry per input entry.
			zos.closeArchiveEntry();
		}
	}

	/** The name of the store to change. */
	protected abstract String getChangedStoreName();

	/**
	 * Modify and output the given store. This method is called after an in-memory version
	 * of the store has been deserialized but before any modifications have been done.
	 * This method is responsible for writing the modified store to the backup file.
	 */
	protected abstract void processStore(InMemoryStore store, ZipArchiveOutputStream zos)
			throws StorageException, IOException;

	/**
	 * Write the output store into the given stream for later compression into a new
	 * backup.
	 */
	protected static void writeOutputStore(ZipArchiveOutputStream zos, InMemoryStore outputStore)
			throws StorageException, IOException {
		DataOutputStream dos = new DataOutputStream(zos);
		StorageUtils.exportStore(outputStore, dos);
		// Flushed but not closed, since closing would close the ZIP output stream that later
		// entries still need.
		dos.flush();
	}

	/** Set an end timestamp beyond which all data should be deleted. */
	@Option(shortName = 'e', longName = "end", description = "The timestamp to end with.")
	public void setEndTimestamp(long timestamp) {
		// Long.MAX_VALUE doubles as the unset marker, so passing that value explicitly is not
		// detected as a second setting.
		exitIfFalse(endTimestamp == Long.MAX_VALUE, "May only set end timestamp once!");
		endTimestamp = timestamp;
	}

	/** Set the name of the file to modify. */
	@Option(shortName = 'f', longName = "file", description = "Set the name of the file to work with.")
	public void setBackupFilename(String filename) {
		exitIfFalse(backupFilename == null, "May only set filename once!");
		backupFilename = filename;
	}

	/** Log an error and exit if the condition is not met. */
	protected static void exitIfFalse(boolean condition, String message) {
		exitIfTrue(!condition, message);
	}

	/** Log an error and exit if the condition is met. */
	protected static void exitIfTrue(boolean condition, String message) {
		if (condition) {
			exitWithMessage(message, null);
		}
	}

	/** Log an error message and exit. */
	protected static void exitWithMessage(String message, Exception e) {
		System.err.println(message);
		if (e != null) {
			e.printStackTrace();
		}
		// Terminates the JVM, so callers never continue after this call.
		System.exit(1);
	}
}
