/*
 * Imports a zip backup from a markable stream into the live index layer as one transaction. The
 * stream is marked at its start and rewound for every pass. Early passes read the file-format
 * version and the encrypted-entry list. Inside a temporary on-disk store factory, later passes
 * read the storage version, the project configurations, the global data and then each project's
 * stores, each through a MigratedZipInputStream built from the newer file-format versions. Writes
 * go through a storage migrator decorating a transactional index layer; the transaction is
 * committed under a lock at the end, or rolled back if global data fails. The instance fields are
 * filled in the order importBackupData, performImport, setupImportTransaction, and later steps
 * read them.
 */
package com.melnevo.index.backup.read;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadIndex;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.EBackupZipFileVersion;
import com.melnevo.index.backup.ExternalUploadIndexRepairer;
import com.melnevo.index.backup.MigratedZipInputStream;
import com.melnevo.index.backup.UnmodifiableProjectConfigurationList;
import com.melnevo.index.backup.write.BackupWriter;
import com.melnevo.index.blacklisting.FindingBlacklistStagingIndex;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.ExternalAnalysisGroup;
import com.melnevo.index.configuration.ExternalFindingsDescription;
import com.melnevo.index.configuration.MetricThresholdConfigurationUtils;
import com.melnevo.index.configuration.ProjectValidationUtils;
import com.melnevo.index.configuration.service.EProjectConfigurationVersion;
import com.melnevo.index.dashboard.DashboardDescriptor;
import com.melnevo.index.dashboard.DashboardIndex;
import com.melnevo.index.dashboard.DashboardUtils;
import com.melnevo.index.dashboard.ProjectDashboardsMappingIndex;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.ExternalUploadIndexBase;
import com.melnevo.index.migration.ProjectVersion27GitHubConnectorMigration;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.project.ExternalMetricsDescriptionIndex;
import com.melnevo.index.reviews.ElementReviewUploadIndex;

import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.WebApplicationException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IStorageMigrator;
import org.solmerio.engine.index.migration.SingleStorageSystemProvider;
import org.solmerio.engine.index.migration.StorageMigrationRegistry;
import org.solmerio.engine.index.migration.StorageMigrator;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.option.ShadowModeOption;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.ESchedulerCommand;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.crypto.AutoEncryptingStorageSystemProvider;
import org.solmerio.engine.persistence.store.crypto.EncryptedStorageHandler;
import org.solmerio.engine.persistence.store.transaction.TransactionHandler;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.persistence.store.util.StoreFactory;
import org.solmerio.engine.service.authentication.SessionIndex;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.ZipFileUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Reads a Melnevo backup from an input stream and imports it into a local
 * Melnevo instance.
 */
public class BackupReader {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Suffix of the zip entry names that contain project configurations. */
	private static final String PROJECT_CONFIG_SUFFIX = "/Project-Config";

	/**
	 * Fake project ID for the "project name" associated with global data during
	 * import.
	 */
	private static final PublicProjectId GLOBAL_DATA_PROJECT_ID = new PublicProjectId("Global Data");

	/** The parameters for this import. */
	private final BackupReadingParameters parameters;

	/** The store factory used during the backup import. */
	private StoreFactory storeFactory = null;

	/** The stream containing the data of the backup that we want to import. */
	private InputStream zipFileInputStream = null;

	/**
	 * The list of file versions that have higher file format versions than the
	 * backup's version.
	 */
	private List<EBackupZipFileVersion> backupFileVersions = null;

	/** The storage system version of the backup. */
	private EStorageSystemVersion sourceVersion = null;

	/**
	 * The index layer used for migrating data while importing the backup.
	 */
	private IndexLayer transactionalMigrationIndexLayer = null;
	/**
	 * Built in setupImportTransaction by decorating the transactional layer's raw storage system
	 * provider with storageMigrator; the migrating global and project storage systems that backup
	 * stores are written into are opened through it.
	 */
	private StorageMigrator.SchemaAwareMigratedStorageSystemProvider migratorStorageSystemProvider = null;
	/**
	 * The storage migrator used during the backup import.
	 */
	private StorageMigrator storageMigrator = null;

	/** The encrypted stores contained in the backup. */
	private final Set<String> encryptedEntryNames = new HashSet<>();

	/** The key used to decrypt the encrypted stores of the backup. */
	private SecretKeySpec decryptionKey;

	/** Contains all the mappings of old -> new project IDs in case of clashes. */
	private final Map<PublicProjectId, PublicProjectId> clashingProjectIdMappings = new HashMap<>();

	/** Constructor. */
	public BackupReader(BackupReadingParameters parameters) {
		// Only the parameters are set here; every other field is filled during the single import
		// that the static entry points run on a fresh instance.
		this.parameters = parameters;
	}

	/** Imports data from the backup in the input stream. */
	public static BackupImportStatus importBackupData(InputStream inputStream, BackupReadingParameters parameters)
			throws StorageException {
		// Starts from a fresh status with default import options and finishes it afterwards; the
		// three-argument overload leaves finishing to its caller.
		BackupImportStatus status = importBackupData(inputStream, parameters,
				new BackupImportStatus(new BackupImportOptions()));
		status.finish();
		return status;
	}

	/**
	 * Imports data from the the backup in the input stream using the given status
	 * object.
	 */
	public static BackupImportStatus importBackupData(InputStream inputStream, BackupReadingParameters parameters,
			BackupImportStatus backupImportStatus) throws StorageException {
		try {
			// A new reader per call keeps the mutable fields of one import away from any other,
			// and an IOException from any pass is rethrown as a StorageException.
			return new BackupReader(parameters).importBackupData(inputStream, backupImportStatus);
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/** See {@link #importBackupData(InputStream, BackupReadingParameters)}. */
	private BackupImportStatus importBackupData(InputStream inputStream, BackupImportStatus backupImportStatus)
			throws IOException, StorageException {
		// Mark support is required because the stream is marked at its start and reset before each
		// of the many passes over the zip, which getMigratedInputStreamWithReset depends on.
		CCSMAssert.isTrue(inputStream.markSupported(), "May only use with stream that supports marking!");

		// extractVersion resets the stream after reading, so prepareDecryption starts again at the
		// first zip entry.
		EBackupZipFileVersion filePathVersion = extractVersion(inputStream, backupImportStatus);

		// Must run before any store is imported, since importStore reads encryptedEntryNames and
		// decryptionKey; a backup whose encrypted-entry list no key can decrypt fails here, before
		// any temporary storage is created.
		prepareDecryption(inputStream);

		// The temporary directory is created under the configured temp data directory with the
		// "__import" name part.
		File temporaryStorageDirectory = createTemporaryStorageDirectory(parameters);
		// The store factory exists only while this callback runs, so the whole import, including
		// the commit, happens inside it, and the storeFactory field is valid only during that
		// time.
		StoreFactory.runWithTemporaryOnDiskStoreFactory(storeFactory -> {
			this.storeFactory = storeFactory;
			performImport(inputStream, backupImportStatus, filePathVersion);
		}, temporaryStorageDirectory);

		// The same status object the caller passed in is returned, filled with the messages and
		// per-project progress of this import.
		return backupImportStatus;
	}

	/** Get a MigratedZipFileInputStream and reset the input stream to it's beginning. */
	private MigratedZipInputStream getMigratedInputStreamWithReset() throws IOException {
		// Returns to the mark set at the start of the stream; the read limit of Integer.MAX_VALUE
		// used when marking keeps that mark valid however far a previous pass has read.
		zipFileInputStream.reset();
		// A new wrapper is created for each pass because each pass consumes its zip stream to the
		// end.
		return new MigratedZipInputStream(zipFileInputStream, backupFileVersions);
	}

	/** Performs the import. */
	private void performImport(InputStream inputStream, BackupImportStatus backupImportStatus,
			EBackupZipFileVersion filePathVersion) throws IOException {
		// Must be set before the first getMigratedInputStreamWithReset call; for example, if the
		// backup's version is the second of four enum constants, the list holds the third and
		// fourth.
		backupFileVersions = getNewerBackupFileVersions(filePathVersion);

		zipFileInputStream = inputStream;

		// sourceVersion has to be known before setupImportTransaction, which builds both storage
		// migrators from it.
		sourceVersion = extractVersionEntry(getMigratedInputStreamWithReset());
		// Web, domain and migration exceptions from the import are all turned into an IOException,
		// which the static entry point then wraps as a StorageException.
		try {
			TransactionHandler transactionHandler = setupImportTransaction();
			runImport(backupImportStatus, transactionHandler);
		} catch (WebApplicationException | SolmeRioException | MigrationException e) {
			throw new IOException(e);
		}

		// The reload command goes to the live layer's message broker and is also sent when
		// runImport rolled back the transaction after a failed global import, because that path
		// returns normally.
		SchedulerCommunicator.sendSchedulerCommand(parameters.getIndexLayer().getMessageBroker(),
				ESchedulerCommand.RELOAD, null);
	}

	/** Setups the transaction for the import from the current configuration. */
	private TransactionHandler setupImportTransaction() throws StorageException {
		storageMigrator = new StorageMigrator(sourceVersion, storeFactory, StorageMigrationRegistry.MELNEVO_INSTANCE);
		// The transaction handler uses the live layer's storage cache provider and the temporary
		// store factory.
		TransactionHandler transactionHandler = new TransactionHandler(
				parameters.getIndexLayer().getStorageCacheProvider(), storeFactory);
		LocalMessageBroker messageBroker = new LocalMessageBroker();
		// The transactional layer wraps the live raw storage system provider with the transaction
		// handler and then with automatic encryption, and it gets its own local message broker and
		// cache provider instead of the live layer's.
		transactionalMigrationIndexLayer = new IndexLayer(
				new AutoEncryptingStorageSystemProvider(transactionHandler.decorate(parameters.getIndexLayer().getRawStorageSystemProvider())),
				StorageCacheRegistry.createCacheProvider(messageBroker), messageBroker);
		storageMigrator = new StorageMigrator(sourceVersion, storeFactory, StorageMigrationRegistry.MELNEVO_INSTANCE);
		// Decorating the transactional layer's provider makes every store opened through
		// migratorStorageSystemProvider write into the pending transaction.
		migratorStorageSystemProvider = storageMigrator.decorate(
				transactionalMigrationIndexLayer.getRawStorageSystemProvider(),
				transactionalMigrationIndexLayer.getStorageCacheProvider());
		return transactionHandler;
	}

	/** Runs the import. */
	private void runImport(BackupImportStatus backupImportStatus, TransactionHandler transactionHandler)
			throws IOException, SolmeRioException, MigrationException {
		backupImportStatus.info("Backup storage system version: " + sourceVersion);
		// The Global Data progress entry is created up front, so the status holds it even when
		// global data is not imported.
		backupImportStatus.getOrCreateProjectStatus(GLOBAL_DATA_PROJECT_ID);
		// Project configurations are read before the global data because importGlobalData builds
		// its migration context from them; the list is empty when projects are not created.
		List<ProjectConfiguration> projectConfigurations = getProjectConfigurationsIfNeeded(
				getMigratedInputStreamWithReset(), backupImportStatus);
		if (parameters.getBackupImportOptions().isImportGlobalData()) {
			// On a failed global import nothing of the backup is kept: the transaction is rolled
			// back and no project is imported or committed.
			if (!importGlobalData(projectConfigurations, backupImportStatus)) {
				transactionHandler.rollback();
				return;
			}
			// Flushes the pending batch migrations of the storage systems opened so far, before
			// the following steps read the imported server options, dashboards, users and groups
			// back from the transactional layer.
			storageMigrator.flushBatchMigrationsForOpenStorageSystems();
			validateServerOptionsAfterImport(backupImportStatus);
			updateDashboardProjectMappings();
			// Group merging runs before session invalidation because it returns the users whose
			// imported sessions must be dropped.
			Set<String> usersWithOutdatedAuthenticator = mergeGroupsForUsers();
			invalidateAuthenticationSessions(usersWithOutdatedAuthenticator);
			mergeUsersForGroups();
		}
		// Projects are imported whether or not global data was imported, so an import can refresh
		// project data alone.
		importProjects(projectConfigurations, backupImportStatus);
		// Shadow mode is written after everything else so that its value replaces whatever the
		// backup's server options held.
		setShadowMode();
		backupImportStatus.setStatusMessage("Committing results to storage system...");
		// Nothing reaches the live storage before this commit; every earlier write went into the
		// transaction.
		commitImportTransaction(transactionHandler);
	}

	/**
	 * Validates every option whose key starts with "server:" in the imported global index against
	 * the instance configuration; each invalid option adds an error to the status and the loop
	 * continues with the next one.
	 */
	private void validateServerOptionsAfterImport(BackupImportStatus backupImportStatus) throws StorageException {
		SchemaAwareStorageSystem globalStorageSystem = transactionalMigrationIndexLayer.openGlobalStorageSystem();
		ServerOptionIndex serverOptionIndex = globalStorageSystem.openGlobalIndex(ServerOptionIndex.class);
		PairList<String, IOption> serverOptions = serverOptionIndex.getEntriesStartingWith("server:");
		for (IOption option : serverOptions.getSecondList()) {
			String validationError = option.validate(getStorageInfo(globalStorageSystem),
					parameters.getInstanceConfiguration());
			if (validationError != null) {
				backupImportStatus.error(
						"Invalid server option value (Go to Admin > Settings to fix them): " + validationError);
			}
		}
	}

	/**
	 * Minimal storage info for option validation: only the global storage system is set, while the
	 * internal ID, public ID and project storage system accessors return null.
	 */
	private static IStorageInfo getStorageInfo(SchemaAwareStorageSystem globalStorageSystem) {
		return new IStorageInfo() {
			@Override
			public InternalProjectId getInternalId() {
				return null;
			}

			@Override
			public PublicProjectId getPrimaryPublicId() {
				return null;
			}

			@Override
			public SchemaAwareStorageSystem getProjectStorageSystem() {
				return null;
			}

			@Override
			public SchemaAwareStorageSystem getGlobalStorageSystem() {
				return globalStorageSystem;
			}
		};
	}

	/** Commits the import transaction. */
	private void commitImportTransaction(TransactionHandler transactionHandler) throws StorageException {
		// The commit runs while holding the lock named "ProjectDiscoveryHelperLock" from the
		// parameters' lock provider; unlocking in the finally block releases it even when the
		// commit throws.
		Lock lock = parameters.getLockProvider().obtainLock("ProjectDiscoveryHelperLock");
		lock.lock();
		try {
			transactionHandler.commit();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Removes the authentication session tokens of the given users from the
	 * imported session index.
	 */
	private void invalidateAuthenticationSessions(Set<String> userNames) throws StorageException {
		// Tokens are removed from the imported session index in the transactional layer, not from
		// the live one, so the change lands with the commit.
		SchemaAwareStorageSystem migratedStorageSystem = transactionalMigrationIndexLayer.openGlobalStorageSystem();
		SessionIndex userSessionIndex = migratedStorageSystem.openGlobalIndex(SessionIndex.class);
		userSessionIndex.removeTokensForUsers(userNames);
	}

	/**
	 * Adds the groups that users have on this instance to the corresponding users
	 * from the backup.
	 *
	 * @return Users of this instance whose authenticator differs from the one in
	 *         the backup or is "HashedStored".
	 */
	private Set<String> mergeGroupsForUsers() throws StorageException {
		// Compares users from the imported global index with users of the live instance; only
		// users present in both are considered, and users missing on either side are left
		// unchanged.
		SchemaAwareStorageSystem migratedStorageSystem = transactionalMigrationIndexLayer.openGlobalStorageSystem();
		UserIndex backupUserIndex = migratedStorageSystem.openGlobalIndex(UserIndex.class);

		SchemaAwareStorageSystem currentStorageSystem = parameters.getIndexLayer().openGlobalStorageSystem();
		UserIndex currentUserIndex = currentStorageSystem.openGlobalIndex(UserIndex.class);

		Set<String> usersWithOutdatedAuthenticator = new HashSet<>();
		// The live users are loaded once into a map keyed by the same name used in the backup
		// index, giving one lookup per backup user.
		Map<String, User> currentUsersAsMap = currentUserIndex.getAllEntries().toMap();
		List<User> usersToUpdate = new ArrayList<>();
		for (Pair<String, User> userInBackup : backupUserIndex.getAllEntries()) {
			User backupUser = userInBackup.getSecond();
			User existingUser = currentUsersAsMap.get(userInBackup.getFirst());
			if (existingUser == null) {
				continue;
			}
			// Objects.equals also handles null authenticators; a user whose live authenticator is
			// the literal "HashedStored" is always flagged, even when both sides match.
			if (!Objects.equals(existingUser.getAuthenticator(), (backupUser.getAuthenticator()))
					|| "HashedStored".equals(existingUser.getAuthenticator())) {
				usersWithOutdatedAuthenticator.add(existingUser.getUsername());

			}
			// For example, a backup user with group A and a live user of the same name with group
			// B end with A and B, and the user is rewritten only when addGroupIds reports a
			// change.
			if (backupUser.addGroupIds(existingUser.getGroupIds())) {
				usersToUpdate.add(backupUser);
			}
		}
		// All changed users are written in one call that skips the user limit check, passing the
		// live layer's message broker.
		backupUserIndex.setUsersWithoutUserLimitCheck(usersToUpdate, parameters.getIndexLayer().getMessageBroker());
		return usersWithOutdatedAuthenticator;
	}

	/**
	 * Adds the users that groups have on this instance to the corresponding groups
	 * from the backup.
	 */
	private void mergeUsersForGroups() throws StorageException {
		// Mirrors mergeGroupsForUsers for groups: only groups present both in the backup and on
		// this instance get the live group's user names added.
		SchemaAwareStorageSystem migratedStorageSystem = transactionalMigrationIndexLayer.openGlobalStorageSystem();
		UserGroupIndex backupGroupIndex = migratedStorageSystem.openGlobalIndex(UserGroupIndex.class);

		SchemaAwareStorageSystem currentStorageSystem = parameters.getIndexLayer().openGlobalStorageSystem();
		UserGroupIndex currentGroupIndex = currentStorageSystem.openGlobalIndex(UserGroupIndex.class);

		Map<String, UserGroup> currentUserGroupsAsMap = currentGroupIndex.getAllEntries().toMap();

		for (Pair<String, UserGroup> groupInBackup : backupGroupIndex.getAllEntries()) {
			UserGroup backupGroup = groupInBackup.getSecond();
			UserGroup currentGroup = currentUserGroupsAsMap.get(groupInBackup.getFirst());
			if (currentGroup == null) {
				continue;
			}

			// Each changed group is written right away, one setGroup call per group.
			if (backupGroup.addUserNames(currentGroup.getUserNames())) {
				backupGroupIndex.setGroup(backupGroup);
			}
		}
	}

	/**
	 * The shadow-mode option is either forced on by the import options or copied from the live
	 * instance's server options, and in both cases it is written into the imported server options.
	 */
	private void setShadowMode() throws StorageException {
		ShadowModeOption shadowModeOption;
		if (parameters.getBackupImportOptions().isEnableShadowMode()) {
			shadowModeOption = new ShadowModeOption();
			shadowModeOption.enabled = true;
		} else {
			ServerOptionIndex serverOptionIndex = parameters.getIndexLayer().openGlobalIndex(ServerOptionIndex.class);
			shadowModeOption = ServerOptionRegistry.getInstance().getServerOption("ts.shadow-mode",
					ShadowModeOption.class, serverOptionIndex);
		}
		ServerOptionIndex serverOptionIndex = transactionalMigrationIndexLayer.openGlobalIndex(ServerOptionIndex.class);
		ServerOptionRegistry.getInstance()
				.putOption("server", "ts.shadow-mode", null, shadowModeOption,
						serverOptionIndex);
	}

	/** Extracts the file version of the backup. */
	private static EBackupZipFileVersion extractVersion(InputStream inputStream,
			BackupImportStatus backupImportStatus) throws IOException {
		// Marks the start of the stream so the version entry can be found by scanning and the
		// stream rewound afterwards.
		inputStream.mark(Integer.MAX_VALUE);
		// The ZipArchiveInputStream is not closed, which leaves the underlying stream open for the
		// reset below.
		EBackupZipFileVersion filePathVersion = extractFilePathVersionEntry(new ZipArchiveInputStream(inputStream));
		backupImportStatus.info("Backup file version: " + filePathVersion);
		inputStream.reset();
		return filePathVersion;
	}

	/** Prepares decryption of the backup zip file. */
	private void prepareDecryption(InputStream inputStream) throws IOException {
		// Null means the backup has no "Encrypted-Stores" entry; then no key is chosen and
		// encryptedEntryNames stays empty.
		byte[] entryNameContent = readEncryptedEntriesContent(inputStream);
		if (entryNameContent == null) {
			return;
		}

		// Each known key is tried in turn; a key counts as right only when the decrypted text
		// starts with the expected header line, and a StorageException from a wrong key is logged
		// at debug level before the next key is tried.
		for (SecretKeySpec keyCandidate : EncryptedStorageHandler.getAllKeys()) {
			try {
				String content = StringUtils
						.bytesToString(EncryptedStorageHandler.decrypt(entryNameContent, keyCandidate));
				if (content == null || !content.startsWith("Following stores have been encrypted:")) {
					continue;
				}
				decryptionKey = keyCandidate;

				List<String> lines = StringUtils.splitLinesAsList(content);
				// The header line is dropped and each remaining line is trimmed into an entry
				// name; for example, the header followed by " store-a " and "proj/store-b" yields
				// "store-a" and "proj/store-b".
				lines.remove(0);
				encryptedEntryNames.addAll(CollectionUtils.map(lines, String::trim));
				return;
			} catch (StorageException e) {
				LOGGER.debug(e);
			}
		}
		// Reached only when the entry exists but no key produced the header, which aborts the
		// import.
		throw new IOException("No key found that could decrypt the backup!");
	}

	/** Reads and returns the encrypted entries content from the input stream. */
	private static byte[] readEncryptedEntriesContent(InputStream inputStream) throws IOException {
		// The reset in the finally block returns the stream to its start whether the entry is
		// found, missing or the read fails.
		inputStream.mark(Integer.MAX_VALUE);
		try {
			ZipArchiveInputStream zis = new ZipArchiveInputStream(inputStream);
			ZipArchiveEntry entry;
			while ((entry = zis.getNextZipEntry()) != null) {
				// Only an exact top-level name match counts, and the first match is read to the
				// end of that entry.
				if (entry.getName().equals("Encrypted-Stores")) {
					return FileSystemUtils.readStreamBinary(zis);
				}
			}
			return null;
		} finally {
			inputStream.reset();
		}
	}

	/** Creates a storage directory that can be used during the import. */
	private static File createTemporaryStorageDirectory(BackupReadingParameters parameters) throws IOException {
		return StoreFactory.createTemporaryStorageDirectory(parameters.getTempDataStorageDirectory(), "__import");
	}

	/** Returns all backup file versions that are newer than the given one. */
	private static List<EBackupZipFileVersion> getNewerBackupFileVersions(
			EBackupZipFileVersion backupZipFileVersion) {
		// Relies on the declaration order of the enum constants; for the newest version the list
		// is empty, so no path migration is applied.
		EBackupZipFileVersion[] versions = EBackupZipFileVersion.values();
		List<EBackupZipFileVersion> newerVersions = new ArrayList<>();
		int currentVersionIndex = backupZipFileVersion.ordinal() + 1;
		while (currentVersionIndex < versions.length) {
			newerVersions.add(versions[currentVersionIndex++]);
		}
		return newerVersions;
	}

	/**
	 * Imports global data from the backup. Must be run before projects are
	 * imported.
	 */
	private boolean importGlobalData(List<ProjectConfiguration> projectConfigurations,
			BackupImportStatus backupImportStatus) throws IOException, SolmeRioException, MigrationException {
		// Each step below reads its own full pass over the zip, and every step reports into the
		// same Global Data progress entry.
		BackupImportStatus.ImportProgress progress = backupImportStatus
				.getOrCreateProjectStatus(GLOBAL_DATA_PROJECT_ID);

		progress.setStatusMessage("Importing custom findings and metrics");
		// Custom findings and metrics are written directly through the transactional layer, not
		// through the migrating storage system.
		importCustomFindingsAndMetrics(getMigratedInputStreamWithReset());

		// Global store migrators get the backup's project configurations through this context,
		// wrapped as an unmodifiable list.
		IStorageMigrator.MigrationContext migrationContext = getMigrationContext(projectConfigurations);
		// Stores are written through the migrating global storage system opened with the context
		// built just before.
		importGlobalBackupData(getMigratedInputStreamWithReset(), migratorStorageSystemProvider.openGlobalStorageSystem(migrationContext), progress);

		progress.setStatusMessage("Importing analysis profiles");
		importAnalysisProfiles(getMigratedInputStreamWithReset(), progress);

		progress.setStatusMessage("Importing threshold configurations");
		importThresholdConfigurations(getMigratedInputStreamWithReset());

		// The result depends only on whether an earlier step marked the Global Data progress as
		// failed; a thrown exception bypasses this check and propagates instead.
		if (progress.getStatus() == EBackupStatus.FAILURE) {
			progress.setStatusMessage("Import failed");
			return false;
		}

		progress.setStatusMessage("Import completed");
		progress.setStatus(EBackupStatus.SUCCESS);
		return true;
	}

	/** Imports the custom findings and metrics from the backup. */
	private void importCustomFindingsAndMetrics(MigratedZipInputStream zis) throws SolmeRioException {
		// Every zip entry is offered to the metrics and findings handlers; entries matching
		// neither are skipped without reading their content.
		try {
			SchemaAwareStorageSystem globalStorageSystem = transactionalMigrationIndexLayer.openGlobalStorageSystem();
			ExternalFindingsGroupDescriptionIndex externalFindingsIndex = globalStorageSystem
					.openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class);
			ExternalMetricsDescriptionIndex externalMetricsIndex = globalStorageSystem
					.openGlobalIndex(ExternalMetricsDescriptionIndex.class);
			ZipArchiveEntry entry;
			while ((entry = zis.getNextZipEntry()) != null) {
				String entryName = entry.getName();
				// The metrics file has one fixed path, while the findings files are matched per
				// analysis tool in importFindingsForAnalysisTools.
				if (entryName.equals("custom-external-metrics/metric-entries.json")) {
					importExternalMetrics(externalMetricsIndex, zis);
				} else {
					importFindingsForAnalysisTools(externalFindingsIndex, zis, entryName);
				}
			}
		} catch (IOException e) {
			// An IOException, for example a malformed zip or unreadable entry, is reported as an
			// invalid backup format.
			throw new SolmeRioException("Invalid backup ZIP format: " + e.getMessage(), e);
		}
	}

	/** Imports the external metrics from the zip input stream. */
	private static void importExternalMetrics(ExternalMetricsDescriptionIndex externalMetricsIndex,
			MigratedZipInputStream zis) throws SolmeRioException, IOException {
		// The entry is read fully into memory and parsed as a JSON array of schema change entries,
		// which are stored in one call.
		List<MetricSchemaChangeEntry> metrics = Arrays
				.asList(JsonUtils.<MetricSchemaChangeEntry[]> deserializeFromJson(
						new String(FileSystemUtils.readStreamBinary(zis)), MetricSchemaChangeEntry[].class));
		externalMetricsIndex.putMetrics(metrics);
	}

	/** Imports findings for all external analysis tools. */
	private static void importFindingsForAnalysisTools(ExternalFindingsGroupDescriptionIndex index,
			MigratedZipInputStream zis, String entryName) throws IOException, SolmeRioException {
		// The entry name is compared against the descriptions path and the groups path of each
		// custom-findings tool; an entry that matches no tool is left unread.
		for (EAnalysisTool analysisTool : EAnalysisTool.CUSTOM_FINDINGS_TOOLS) {
			boolean isDescription = entryName.equals(getExternalFindingDescriptionsPath(analysisTool));
			boolean isGroup = entryName.equals(getExternalFindingGroupsPath(analysisTool));
			if (isDescription) {
				List<ExternalFindingsDescription> descriptions = Arrays
						.asList(JsonUtils.<ExternalFindingsDescription[]> deserializeFromJson(
								new String(FileSystemUtils.readStreamBinary(zis)), ExternalFindingsDescription[].class));
				index.storeDescriptions(descriptions, analysisTool);
			} else if (isGroup) {
				List<ExternalAnalysisGroup> groups = Arrays
						.asList(JsonUtils.<ExternalAnalysisGroup[]> deserializeFromJson(
								new String(FileSystemUtils.readStreamBinary(zis)),
								ExternalAnalysisGroup[].class));
				index.storeGroups(groups, analysisTool);
			}
		}
	}

	/** Imports the analysis profiles from the zip input stream. */
	private void importAnalysisProfiles(MigratedZipInputStream zis,
			BackupImportStatus.ImportProgress progress) throws StorageException, IOException, MigrationException {
		// Analysis profiles are taken from the "__analysis_profiles/" folder; the list of profiles
		// returned by importXmlConfigurationEntries is not used here.
		SchemaAwareStorageSystem globalStorageSystem = transactionalMigrationIndexLayer.openGlobalStorageSystem();
		AnalysisProfileIndex analysisProfileIndex = globalStorageSystem
				.openGlobalIndex(AnalysisProfileIndex.class);
		importXmlConfigurationEntries(zis, "__analysis_profiles/",
				(fileName, data) -> importAnalysisProfile(globalStorageSystem, progress, analysisProfileIndex,
						data, fileName));
	}

	/** @see #importXmlConfigurationEntries */
	private static AnalysisProfile importAnalysisProfile(SchemaAwareStorageSystem globalStorageSystem,
			BackupImportStatus.ImportProgress progress, AnalysisProfileIndex analysisProfileIndex, byte[] data,
			String fileName) throws MigrationException {
		// Each profile is stored before it is checked, so a profile with unconfigured checks or
		// validation errors is still imported and its problems only reported.
		try {
			AnalysisProfile analysisProfile = AnalysisProfileUtils.deserializeAnalysisProfile(data);
			// A profile that deserializes to null is skipped without any message.
			if (analysisProfile == null) {
				return null;
			}
			analysisProfileIndex.setValue(analysisProfile.getName(), analysisProfile);
			determineAndLogUnconfiguredChecks(globalStorageSystem, progress,
					analysisProfile);
			validateAnalysisProfile(globalStorageSystem, progress, analysisProfile);
			return analysisProfile;
		} catch (ProjectConfigurationException | StorageException e) {
			// Configuration and storage errors are reported on the progress and the profile is
			// skipped; a MigrationException propagates and aborts the whole import.
			progress.error("Error importing analysis profile '" + fileName + "': " + e.getMessage());
		}
		return null;
	}

	/** Validates the given {@link AnalysisProfile} and logs validation issues to the import output. */
	private static void validateAnalysisProfile(SchemaAwareStorageSystem globalStorageSystem,
			BackupImportStatus.ImportProgress progress, AnalysisProfile analysisProfile) {
		try {
			// A validation failure is reported on the progress and leaves the already stored
			// profile in place.
			ProjectValidationUtils.validateAnalysisProfile(analysisProfile, globalStorageSystem);
		} catch (StorageException e) {
			progress.error("Imported analysis profile has validation errors: " + e.getMessage());
		}
	}

	/** Determines which checks are unconfigured for the given {@link AnalysisProfile} and logs them to the import output. */
	private static void determineAndLogUnconfiguredChecks(SchemaAwareStorageSystem globalStorageSystem,
			BackupImportStatus.ImportProgress progress, AnalysisProfile analysisProfile)
			throws ProjectConfigurationException {
		// A configuration template is built from the profile's languages and tools and
		// synchronized with the profile, so its analysis groups show which checks the profile
		// leaves unconfigured.
		ConfigurationTemplate template = ConfigRegistry.getInstance().createConfigurationTemplate(
				analysisProfile.getLanguages(), analysisProfile.getTools(),
				globalStorageSystem);

		AnalysisProfileUtils
				.synchronizeAnalysisGroups(template, analysisProfile, globalStorageSystem);

		for (AnalysisGroupDescriptor analysisGroupDescriptor : template.getAnalysisGroups()) {
			// Every unconfigured check of every group is logged with the profile name, the second
			// element of the check pair and the group name.
			for (Pair<String, String> check : analysisGroupDescriptor.getUnconfiguredChecks()) {
				progress.logUnconfiguredCheck(analysisProfile.getName(),
						check.getSecond(), analysisGroupDescriptor.getName());
			}
		}
	}

	/** Imports the threshold configurations from the zip input stream. */
	private void importThresholdConfigurations(MigratedZipInputStream zis)
			throws StorageException, IOException, MigrationException {
		// Threshold configurations come from the "__threshold_configurations/" folder.
		SchemaAwareStorageSystem globalStorageSystem = transactionalMigrationIndexLayer.openGlobalStorageSystem();
		MetricThresholdConfigurationIndex metricThresholdConfigurationIndex = globalStorageSystem
				.openGlobalIndex(MetricThresholdConfigurationIndex.class);
		// All configurations are stored first and validated only afterwards, so each one is
		// checked against the index holding the full imported set.
		List<MetricThresholdConfiguration> configurationsToValidate = importXmlConfigurationEntries(zis,
				"__threshold_configurations/",
				(fileName, data) -> storeThresholdConfigurationWithoutValidation(metricThresholdConfigurationIndex,
						data, globalStorageSystem));
		try {
			validateConfigurationsAfterImport(metricThresholdConfigurationIndex, configurationsToValidate,
					globalStorageSystem);
		} catch (MetricThresholdConfigurationException e) {
			// The first invalid configuration aborts the import as a MigrationException, which
			// performImport rethrows as an IOException.
			throw new MigrationException("Configuration is invalid: " + e.getMessage(), e);
		}
	}

	/**
	 * Collects, for each imported dashboard, the project IDs found in its descriptor and adds them
	 * to the project-to-dashboard mapping index in one call.
	 */
	private void updateDashboardProjectMappings() {
		// Holds the name of the dashboard being processed so the error log below can name it.
		String currentDasboard = null;
		try {
			SchemaAwareStorageSystem globalStorageSystem = transactionalMigrationIndexLayer.openGlobalStorageSystem();
			DashboardIndex dashboardIndex = globalStorageSystem.openGlobalIndex(DashboardIndex.class);
			SetMap<String, PublicProjectId> dashboardWithProjects = new SetMap<>();

			ProjectDashboardsMappingIndex projectDashboardsMappingIndex = globalStorageSystem.openGlobalIndex(ProjectDashboardsMappingIndex.class);

			for (Pair<String, DashboardDescriptor> nameAndDashboard : dashboardIndex.getAllDashboards()) {
				currentDasboard = nameAndDashboard.getFirst();

				// Names starting with "#_HEAD_#" or containing "/DELETE" and entries without a
				// descriptor are left out of the mappings.
				if (!currentDasboard.startsWith("#_HEAD_#")
					&& !currentDasboard.contains("/DELETE") && nameAndDashboard.getSecond() != null){

					Set<PublicProjectId> projectsInDashboard = DashboardUtils

							.extractProjectNamesFromDashboard(nameAndDashboard.getSecond().getDescriptor());
					dashboardWithProjects.addAll(currentDasboard, projectsInDashboard);
				}
			}

			// A StorageException here is only logged, so a mapping failure never stops the import.
			projectDashboardsMappingIndex.addProjectDashboardMappings(dashboardWithProjects);
		} catch (StorageException e) {
			LOGGER.error("Error updating mappings of dashboard " + currentDasboard + ". Project(s) of this dashboard may be incomplete.", e);
		}
	}

	/**
	 * Stores the metric threshold configuration with the given xmlData in the
	 * metricThresholdConfigurationIndex.
	 */
	private static MetricThresholdConfiguration storeThresholdConfigurationWithoutValidation(
			MetricThresholdConfigurationIndex metricThresholdConfigurationIndex, byte[] data,
			SchemaAwareStorageSystem globalStorageSystem) throws MigrationException {
		// Only creates and stores the configuration; the returned object is collected so
		// validateConfigurationsAfterImport can check it once every configuration is stored.
		return MetricThresholdConfigurationUtils.createMetricThresholdConfiguration(data,
				metricThresholdConfigurationIndex, null, false, globalStorageSystem);
	}

	/**
	 * Validates the given metric threshold configurations.
	 */
	private static void validateConfigurationsAfterImport(
			MetricThresholdConfigurationIndex metricThresholdConfigurationIndex,
			List<MetricThresholdConfiguration> configurationsToValidate, SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException, MetricThresholdConfigurationException {
		// Validation stops at the first configuration that throws.
		for (MetricThresholdConfiguration thresholdConfiguration : configurationsToValidate) {
			MetricThresholdConfigurationUtils.validateMetricThresholdConfiguration(thresholdConfiguration,
					metricThresholdConfigurationIndex, globalStorageSystem);
		}
	}

	/**
	 * Import the xml stored in entries of the file prefix from the zip input stream
	 * and stores the entries using the given function. All entries with the given
	 * file prefix in the zip input stream are expected to be xmls.
	 */
	private static <T> List<T> importXmlConfigurationEntries(MigratedZipInputStream zis,
			String folderPrefix, CollectionUtils.BiFunctionWithException<String, byte[], T, MigrationException> storeEntryFunction)
			throws IOException, MigrationException {
		// Reads through the whole stream and hands each matching file's bytes to the given
		// function; entries outside the folder, directories and system files are skipped.
		List<T> result = new ArrayList<>();
		ZipArchiveEntry entry;
		while ((entry = zis.getNextZipEntry()) != null) {
			String storeName = entry.getName();
			if (storeName.startsWith(folderPrefix) && !entry.isDirectory() && !isSystemFileEntry(storeName)) {
				byte[] data = FileSystemUtils.readStreamBinary(zis);
				// The function receives the path after the folder prefix, so
				// "__analysis_profiles/default.xml" is passed on as "default.xml".
				String fileName = StringUtils.stripPrefix(storeName, folderPrefix);
				try {
					T storeEntry = storeEntryFunction.apply(fileName, data);
					// A null result means the entry was skipped or reported, and it is left out of
					// the returned list.
					if (storeEntry != null) {
						result.add(storeEntry);
					}
				} catch (MigrationException e) {
					// The MigrationException is rethrown with the file name prefixed, which stops
					// the pass at this entry.
					throw new MigrationException(
							"Error importing configuration '" + fileName + "': " + e.getMessage(), e);
				}
			}
		}
		return result;
	}

	/**
	 * Extracts the {@link EStorageSystemVersion} from the zip archive entry.
	 */
	public static EStorageSystemVersion extractVersionEntry(ZipArchiveInputStream zis) throws IOException {
		// The "Melnevo-Version" entry is required; a missing entry or a value naming no
		// EStorageSystemVersion constant fails with an IOException.
		String versionString = ZipFileUtils.extractEntryAsString(zis, "Melnevo-Version");
		if (versionString == null) {
			throw new IOException("Missing version entry!");
		}
		EStorageSystemVersion version = EnumUtils.valueOf(EStorageSystemVersion.class, versionString);
		if (version == null) {
			throw new IOException(MelnevoVersionContainer.createInvalidVerisonErrorMessage("backup"));
		}
		return version;
	}

	/** Extracts the {@link EBackupZipFileVersion} from the ZIP stream. */
	private static EBackupZipFileVersion extractFilePathVersionEntry(ZipArchiveInputStream zis)
			throws IOException {
		// Backups without a "Backup-Zip-File-Version" entry are treated as FILE_VERSION_V1, but a
		// present value that names no constant fails.
		String versionString = ZipFileUtils.extractEntryAsString(zis,
				"Backup-Zip-File-Version");
		if (versionString == null) {
			return EBackupZipFileVersion.FILE_VERSION_V1;
		}

		EBackupZipFileVersion version = EnumUtils.valueOf(EBackupZipFileVersion.class, versionString);
		if (version == null) {
			throw new IOException("Unknown/unsupported file path version: " + versionString);
		}

		return version;
	}

	/**
	 * Imports global data from the zip input stream into the given storage
	 * system. Fails if unknown stores are encountered.
	 */
	private void importGlobalBackupData(MigratedZipInputStream zis, SchemaAwareStorageSystem migratingGlobalStorageSystem,
			BackupImportStatus.ImportProgress progress) throws IOException {
		// Only top-level entries accepted by isStoreFile are imported as global stores.
		ZipArchiveEntry entry;
		while ((entry = zis.getNextZipEntry()) != null) {
			String storeName = entry.getName();

			if (!isStoreFile(storeName)) {
				continue;
			}

			progress.setStatusMessage("Importing " + storeName);

			try {
				// For global stores the zip entry name and the store name are the same string, so
				// it is passed for both.
				importGlobalStore(zis, entry.getName(), storeName, migratingGlobalStorageSystem);
			} catch (SolmeRioException | IOException e) {
				// A failure is rethrown with the store name; an InternalServerErrorException from
				// importGlobalStore is not caught here and reaches performImport, which also turns
				// it into an IOException.
				throw new IOException("Error importing global store '" + storeName + "'", e);
			}

		}
	}

	/** Returns true if the given path is considered to be a store file when read from a zip file. */
	private static boolean isStoreFile(String pathInsideZipFile) {
		// Accepts only top-level, non-hidden names that are none of the three metadata entries and
		// carry neither custom-findings file suffix; for example "some-store" is accepted, while
		// "proj/some-store" and "Encrypted-Stores" are not.
		return pathInsideZipFile.indexOf('/') == -1 && !pathInsideZipFile.startsWith(".")
				&& !"Melnevo-Version".equals(pathInsideZipFile)
				&& !"Backup-Zip-File-Version".equals(pathInsideZipFile)
				&& !"Encrypted-Stores".equals(pathInsideZipFile)
				&& !pathInsideZipFile.endsWith(FINDINGS_FILE_PATH_SUFFIX)
				&& !pathInsideZipFile.endsWith(GROUPS_FILE_PATH_SUFFIX);
	}

	/**
	 * Imports a global store into the given storage system.
	 */
	private void importGlobalStore(MigratedZipInputStream zis, String zipEntryName, String storeName,
			SchemaAwareStorageSystem globalStorageSystem) throws SolmeRioException, IOException {
		// Stores the migrator declines for the backup's source version are skipped silently.
		if (!storageMigrator.shouldImportStore(storeName)) {
			return;
		}

		// A global store unknown to this instance aborts the import, unlike an unknown project
		// store, which importProjectStore only logs.
		if (!globalStorageSystem.hasIndex(storeName)) {
			throw new InternalServerErrorException("Store '" + storeName + "' from backup not configured");
		}

		importStore(zis, zipEntryName, globalStorageSystem.openStore(storeName));
	}

	/**
	 * Imports projects from the backup. Optionally creates projects and then
	 * imports the project data for all existing projects with the given public
	 * IDs.
	 */
	private void importProjects(List<ProjectConfiguration> projectConfigurations,
			BackupImportStatus backupImportStatus) throws IOException, StorageException {
		// Projects are created only when the import options ask for it; stores are then imported
		// for every project in the backup that exists in the transactional layer.
		if (parameters.getBackupImportOptions().isCreateProjects()) {
			createProjectsFromBackup(projectConfigurations, transactionalMigrationIndexLayer, parameters,
					backupImportStatus);
		}
		importProjectBackupData(backupImportStatus);
	}

	/** Creates the projects configured in the backup. */
	private static void createProjectsFromBackup(List<ProjectConfiguration> projectConfigurations,
			IndexLayer indexLayer, BackupReadingParameters parameters, BackupImportStatus backupImportStatus)
			throws StorageException {
		// Projects without a parent project are created in one batch before those with one, so
		// parents from the backup exist when their children are created.
		List<ProjectConfiguration> projectsWithoutParent = CollectionUtils.filter(projectConfigurations, projectConfiguration -> projectConfiguration.getParentProjectId() == null);
		List<ProjectConfiguration> projectsWithParent = CollectionUtils.filter(projectConfigurations, projectConfiguration -> projectConfiguration.getParentProjectId() != null);

		createProjects(projectsWithoutParent, indexLayer, parameters, backupImportStatus);
		createProjects(projectsWithParent, indexLayer, parameters, backupImportStatus);

		backupImportStatus.info("Imported " + projectConfigurations.size() + StringUtils.pluralize(" project", projectConfigurations.size()));
	}

	/** Reads the project configurations for later use. */
	private List<ProjectConfiguration> getProjectConfigurationsIfNeeded(MigratedZipInputStream zis,
			BackupImportStatus backupImportStatus) throws IOException, MigrationException {
		// Configurations are only read when projects will be created; otherwise the empty list
		// also serves as the global migration context.
		if (parameters.getBackupImportOptions().isCreateProjects()) {
			return getProjectConfigurations(zis, backupImportStatus);
		}
		return Collections.emptyList();
	}

	/** Retrieves a list of all the project configuration entries from the list of all files */
	private List<ProjectConfiguration> getProjectConfigurations(MigratedZipInputStream zis,
			BackupImportStatus backupImportStatus) throws IOException, MigrationException {
		List<ProjectConfiguration> projectConfigurations = new ArrayList<>();
		ZipArchiveEntry entry;
		while ((entry = zis.getNextZipEntry()) != null) {
			// Only project entries ending in "/Project-Config" are read; global data paths are
			// skipped even when they carry that suffix.
			if (isGlobalDataPath(entry.getName()) || !entry.getName().endsWith(PROJECT_CONFIG_SUFFIX)) {
				continue;
			}

			byte[] data = FileSystemUtils.readStreamBinary(zis);
			// The configuration is read with the current configuration version as the target
			// version.
			ProjectConfiguration projectConfiguration = MelnevoVersionContainer.fromJson(data,
					ProjectConfiguration.class, EProjectConfigurationVersion.CURRENT_VERSION, "project configuration");
			BackupImportStatus.ImportProgress projectStatus = backupImportStatus
					.getOrCreateProjectStatus(projectConfiguration.getPrimaryPublicId());

			// The folder before the first "/" must equal the internal ID or one of the public IDs;
			// for example "proj-a/Project-Config" is accepted for a project whose public IDs
			// include "proj-a".
			String[] parts = entry.getName().split("/");
			String folderName = parts[0];
			if (folderName.equals(projectConfiguration.getInternalId().toString())
					|| projectConfiguration.getPublicIds().contains(new PublicProjectId(folderName))) {
				// Duplicate public IDs within one project are removed, keeping their first order,
				// so the clash check below counts only IDs shared between different projects.
				projectConfiguration.setPublicIds(
						projectConfiguration.getPublicIds().stream().distinct().collect(Collectors.toList()));
				projectConfigurations.add(projectConfiguration);
			} else {
				// A mismatched configuration is marked failed and left out, so
				// importStoresForProject also skips that project later.
				projectStatus.setFailed("Project ID in Project-Config (" + projectConfiguration.getInternalId()
						+ ") does not match folder name (" + folderName + ")");
			}
		}

		projectConfigurations = resolvePublicIdClashes(projectConfigurations);

		return projectConfigurations;
	}

	/**
	 * Checks if any of the projects in the backup share the same public id and renames them, so that all public projects ids are unique across all projects.
	 *
	 * @param projectConfigurations The list of read projects from the backup files.
	 * @return A list of projects with unique public ids.
	 */
	private List<ProjectConfiguration> resolvePublicIdClashes(List<ProjectConfiguration> projectConfigurations) {
		// Handles one clashing public ID per call and recurses on the updated list until no ID is
		// used by more than one project.
		List<PublicProjectId> allPublicIds = projectConfigurations.stream().map(ProjectConfiguration::getPublicIds).flatMap(
				Collection::stream).collect(Collectors.toList());
		CounterSet<PublicProjectId> idCounterSet = new CounterSet<>(allPublicIds);
		PublicProjectId clashingProjectId = idCounterSet.getKeys().stream().filter(publicId -> idCounterSet.getValue(publicId) > 1)
				.findFirst().orElse(null);
		if (clashingProjectId == null) {
			return projectConfigurations;
		}

		Set<PublicProjectId> existingIds = new HashSet<>(allPublicIds);
		// Sorting by the number of public IDs, smallest first, means projects with fewer IDs are
		// renamed first and the project with the most IDs keeps the shared one.
		List<ProjectConfiguration> result = CollectionUtils.sort(projectConfigurations, Comparator.comparingInt(o -> o.getPublicIds().size()));

		int clashingProjectCount = idCounterSet.getValue(clashingProjectId);

		// With n projects sharing an ID, n − 1 are renamed; for example three projects with one,
		// two and three IDs sharing "x" get "x_shadowed", "x_shadowed_2" and keep "x"
		// respectively.
		for (int i = 1; i < clashingProjectCount; i++) {
			PublicProjectId renamedProjectId = createNonClashingProjectId(clashingProjectId, existingIds);

			// Renamed projects no longer contain the clashing ID, so each iteration finds the next
			// project still using it.
			ProjectConfiguration clashingConfiguration = result.stream().filter(projectConfiguration -> projectConfiguration.getPublicIds().contains(clashingProjectId)).findFirst().get();
			List<PublicProjectId> publicIds = new ArrayList<>(clashingConfiguration.getPublicIds());
			publicIds.remove(clashingProjectId);
			publicIds.add(renamedProjectId);
			clashingConfiguration.setPublicIds(publicIds);

			existingIds.add(renamedProjectId);
			// The mapping lets later passes redirect backup folder names of the clashing ID to the
			// renamed ID.
			clashingProjectIdMappings.put(clashingProjectId, renamedProjectId);
		}

		return resolvePublicIdClashes(result);
	}

	/**
	 * Creates a project id that is derived from the clashing public id and not contained in the existing ids.
	 */
	private static PublicProjectId createNonClashingProjectId(PublicProjectId clashingProjectId, Set<PublicProjectId> existingProjectIds) {
		// Tries "<id>_shadowed" first, then "<id>_shadowed_2", "_3" and so on; only backup IDs and
		// earlier renames are in the set checked, not projects already on the instance.
		PublicProjectId nonClashingProjectId = new PublicProjectId(clashingProjectId + "_shadowed");

		int i = 2;
		while (existingProjectIds.contains(nonClashingProjectId)) {
			nonClashingProjectId = new PublicProjectId(clashingProjectId + "_shadowed_" + i++);
		}
		return nonClashingProjectId;
	}

	/**
	 * Creates the given projects.
	 */
	private static void createProjects(List<ProjectConfiguration> projectConfigurations,
			IndexLayer indexLayer, BackupReadingParameters parameters, BackupImportStatus backupImportStatus)
			throws StorageException {
		// The server option index comes from the given layer, which during import is the
		// transactional one holding the imported options.
		ServerOptionIndex serverOptionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);
		for (ProjectConfiguration projectConfiguration : projectConfigurations) {
			BackupImportStatus.ImportProgress projectStatus = backupImportStatus
					.getOrCreateProjectStatus(projectConfiguration.getPrimaryPublicId());
			// The server options are imported by now: GitHub connectors migrated to version 27 get their URL back.
			ProjectVersion27GitHubConnectorMigration.replacePlaceHolderWithURL(serverOptionIndex, projectConfiguration);
			try {
				// Validation runs unless the import options skip it; a configuration or trigger
				// compilation error marks only this project as failed and the loop continues.
				new ProjectCreator(indexLayer, Optional.empty(),
						ConfigurationInitializationContext.EInitializationReason.BACKUP)
						.createProject(projectConfiguration,
								!parameters.getBackupImportOptions().isSkipValidation(), false);
				// Only successfully created projects are recorded as imported in the status.
				backupImportStatus.addImportedProject(projectConfiguration.getPrimaryPublicId());
				projectStatus.setStatusMessage("Project created, waiting for data import");
			} catch (ProjectConfigurationException | TriggerCompilationException e) {
				projectStatus.setFailed(e.getMessage());
				LOGGER.error("Exception during project creation.", e);
			}
		}
	}

	/**
	 * Imports project backup data for the projects with the given IDs from the zip
	 * input stream.
	 */
	private void importProjectBackupData(BackupImportStatus backupImportStatus)
			throws IOException, StorageException {
		// One pass collects all project IDs, and then each project reads one more full pass over
		// the zip in importStoresForProject.
		MigratedZipInputStream zis = getMigratedInputStreamWithReset();
		for (PublicProjectId projectId : getProjectIds(zis)) {
			ProjectIndex projectIndex = transactionalMigrationIndexLayer.openProjectIndex();
			// Backup folder names still carry the original ID, so renamed projects are looked up
			// by their new ID.
			if (clashingProjectIdMappings.containsKey(projectId)) {
				projectId = clashingProjectIdMappings.get(projectId);
			}

			// Projects that exist neither in the backup's creation step nor on the instance are
			// skipped with an error log.
			Optional<ProjectInfo> projectInfo = projectIndex.tryResolveProject(projectId);
			if (projectInfo.isEmpty()) {
				LOGGER.error("Ignored store for non-existing project " + projectId);
				continue;
			}
			BackupImportStatus.ImportProgress progress = backupImportStatus
					.getOrCreateProjectStatus(projectInfo.get().getPrimaryPublicId());
			importStoresForProject(projectInfo.get(), progress);
		}
	}

	/** Imports the project backup data for the given project. */
	private void importStoresForProject(ProjectInfo projectInfo, BackupImportStatus.ImportProgress progress)
			throws IOException, StorageException {
		// Projects already marked failed, for example by a folder mismatch or a creation error,
		// get no stores imported.
		if (progress.getStatus() == EBackupStatus.FAILURE) {
			return;
		}

		// The migration context holds the project's stored configuration, and the migrating
		// project storage system is opened with it.
		IStorageMigrator.MigrationContext migrationContext = getMigrationContext(projectInfo.getPrimaryPublicId());
		SchemaAwareStorageSystem migratingProjectStorageSystem = migratorStorageSystemProvider
				.openProjectStorageSystem(projectInfo.getInternalId(), migrationContext);

		MigratedZipInputStream zis = getMigratedInputStreamWithReset();

		ZipArchiveEntry entry;
		// Each pass scans every entry in the backup; entries belonging to other projects are
		// skipped by the public ID check below.
		while ((entry = zis.getNextZipEntry()) != null) {
			Optional<Pair<PublicProjectId, String>> maybeProjectAndStoreName = getProjectAndStoreName(entry);
			if (maybeProjectAndStoreName.isEmpty()) {
				continue;
			}

			Pair<PublicProjectId, String> projectAndStoreName = maybeProjectAndStoreName.get();
			PublicProjectId projectIdFromEntry = projectAndStoreName.getFirst();
			if (clashingProjectIdMappings.containsKey(projectIdFromEntry)) {
				projectIdFromEntry = clashingProjectIdMappings.get(projectIdFromEntry);
			}

			String storeNameFromEntry = projectAndStoreName.getSecond();
			// A store is imported only if its folder maps to one of this project's public IDs and
			// the migrator accepts the store name.
			if (projectInfo.getPublicIds().contains(projectIdFromEntry) && storageMigrator.shouldImportStore(storeNameFromEntry)) {
				progress.setStatusMessage("Importing store " + storeNameFromEntry + " ...");
				try {
					importProjectStore(zis, entry.getName(), projectIdFromEntry, projectInfo.getInternalId(),
							migratingProjectStorageSystem, migrationContext, storeNameFromEntry);
				} catch (StorageException | IOException e) {
					// A failure in any store aborts the whole import, with the store name and
					// project added to the message.
					throw new IOException("Error importing store '" + storeNameFromEntry + "' for project "
							+ progress.getProject(), e);
				}
			}
		}

		// Pending batch migrations are flushed after the project's last store, before the project
		// is reported as done.
		storageMigrator.flushBatchMigrationsForOpenStorageSystems();
		progress.setStatusMessage("Import completed");
		progress.setStatus(EBackupStatus.SUCCESS);
	}

	private IStorageMigrator.MigrationContext getMigrationContext(PublicProjectId projectId) throws StorageException {
		// Reads the configuration from the project's meta index in the transactional layer, where
		// createProjects or an earlier import placed it.
		MetaIndex projectMetaIndex = transactionalMigrationIndexLayer.openProjectStorageSystem(projectId).openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);

		// A project with storage but no configuration fails this assertion instead of being
		// imported without migration context.
		CCSMAssert.isNotNull(projectConfiguration, () -> "Project configuration for project not created before import of project stores: " + projectId);

		IStorageMigrator.MigrationContext migrationContext = new IStorageMigrator.MigrationContext();
		migrationContext.add(projectConfiguration);
		return migrationContext;
	}

	private static IStorageMigrator.MigrationContext getMigrationContext(
			List<ProjectConfiguration> projectConfigurations) {
		IStorageMigrator.MigrationContext migrationContext = new IStorageMigrator.MigrationContext();
		// Global migrations receive all backup project configurations, wrapped so they cannot be
		// changed through the context.
		migrationContext.add(new UnmodifiableProjectConfigurationList(projectConfigurations));
		return migrationContext;
	}

	/** Returns all the project ids present in the ZIP input stream. */
	private static Set<PublicProjectId> getProjectIds(MigratedZipInputStream zis)
			throws IOException, StorageException {
		// A set, so a project with many stores yields its ID only once; a path with more than two
		// segments throws and ends the pass.
		Set<PublicProjectId> result = new HashSet<>();
		ZipArchiveEntry entry;
		while ((entry = zis.getNextZipEntry()) != null) {
			getProjectAndStoreName(entry)
					.ifPresent(projectAndStoreName -> result.add(projectAndStoreName.getFirst()));
		}
		return result;
	}

	/** Returns the project id and store name from the given zip entry. */
	private static Optional<Pair<PublicProjectId, String>> getProjectAndStoreName(ZipArchiveEntry entry)
			throws StorageException {
		// Returns empty for directories, top-level entries, Project-Config files, global data,
		// system files and the custom findings and metrics folders; anything else must be a
		// "project/store" path.
		if (entry.isDirectory()) {
			return Optional.empty();
		}

		String entryName = entry.getName();
		if (entryName.indexOf('/') == -1 || entryName.endsWith(PROJECT_CONFIG_SUFFIX)
				|| isGlobalDataPath(entryName)) {
			return Optional.empty();
		}

		// The folder checks compare name prefixes without a trailing slash, so any entry whose
		// name starts with these folder names is excluded.
		if (isSystemFileEntry(entryName) || entryName.startsWith(CUSTOM_FINDINGS_FOLDER)
				|| entryName.startsWith("custom-external-metrics")) {
			return Optional.empty();
		}

		String[] parts = entryName.split("/");
		// For example "proj-a/some-store" yields the pair proj-a and some-store, while
		// "proj-a/sub/x" throws a StorageException.
		if (parts.length != 2) {
			throw new StorageException("Expected 2 parts in path of project store in backup: " + entryName);
		}
		return Optional.of(new Pair<>(new PublicProjectId(parts[0]), parts[1]));
	}

	/** Returns TRUE if the given zip entry name contains global data. */
	private static boolean isGlobalDataPath(String zipEntryName) {
		// The prefixes are shared with BackupWriter.
		return StringUtils.startsWithOneOf(zipEntryName, BackupWriter.GLOBAL_DATA_PREFIXES);
	}

	/** Check if the entry should be ignored due to it being a system file. */
	private static boolean isSystemFileEntry(String entryName) {
		// Skips macOS archive metadata, ".DS_Store" files and names ending in "~".
		return entryName.startsWith("__MACOSX")
				|| entryName.endsWith(".DS_Store")
				|| entryName.endsWith("~");
	}

	/** Imports a store from the zip input stream. */
	private void importProjectStore(MigratedZipInputStream zis, String zipEntryName,
			PublicProjectId publicProjectId, InternalProjectId internalProjectId,
			SchemaAwareStorageSystem migratingProjectStorageSystem, IStorageMigrator.MigrationContext migrationContext, String storeName)
			throws StorageException, IOException {
		// Unlike global stores, a project store the project does not configure is logged and
		// skipped without failing the import.
		if (!migratingProjectStorageSystem.hasIndex(storeName)) {
			LOGGER.error(
					"Ignored store " + storeName + " (not configured in project " + publicProjectId + ")");
			return;
		}

		// When importing into existing projects instead of creating them, stores whose names end
		// in "git-repository-infos" are kept as they are on the instance.
		if (!parameters.getBackupImportOptions().isCreateProjects()
				&& isStoreIgnoredForIncrementalUpdate(storeName)) {
			LOGGER.info("Ignored store " + storeName + " as this is only imported when project does not yet exist.");
			return;
		}

		// Upload stores are merged through the transactional project storage system instead of
		// being written directly through the migrating one.
		if (isExternalUploadStore(storeName)) {
			importExternalUploadIndex(zis, zipEntryName, publicProjectId, internalProjectId,
					transactionalMigrationIndexLayer.openProjectStorageSystem(publicProjectId), migrationContext, storeName);
		} else {
			importStore(zis, zipEntryName, migratingProjectStorageSystem.openStore(storeName));
		}
	}

	/** Returns whether the specified store should not be imported in case of incremental updates. */
	private static boolean isStoreIgnoredForIncrementalUpdate(String storeName) {
		// Matched by name suffix, so every store ending in "git-repository-infos" is affected.
		return storeName.endsWith("git-repository-infos");
	}

	/** Checks for encryption and imports the given store from the given zip input stream. */
	private void importStore(MigratedZipInputStream zis, String zipEntryName, IStore store)
			throws StorageException, IOException {
		// Entries listed in the decrypted "Encrypted-Stores" entry are decrypted directly; any
		// other entry is checked with the heuristic below.
		if (encryptedEntryNames.contains(zipEntryName)) {
			importEncryptedStore(zis, store);
		} else {
			// The buffered stream supports mark and reset, which lets the heuristic peek at the
			// first four bytes and put them back before the store is read.
			BufferedInputStream in = new BufferedInputStream(zis);
			DataInputStream din = new DataInputStream(in);

			if (isLikelyEncrypted(in, din)) {
				importEncryptedStore(in, store);
			} else {
				StorageUtils.importStore(store, din);
			}
		}
	}

	/** Determines encryption by heuristics. */
	private static boolean isLikelyEncrypted(BufferedInputStream in, DataInputStream din) throws IOException {
		// The mark limit of 5 covers the four bytes readInt consumes; an entry shorter than four
		// bytes ends in an EOFException.
		in.mark(5);
		int firstKeySize = din.readInt();
		in.reset();
		// The first four bytes are read as a big-endian int; for example 00 00 00 07 gives 7 and
		// FF FF FF FF gives −1 and both count as plain, while 01 00 00 00 gives 16777216 and FF FF
		// FF FE gives −2 and both count as encrypted.
		return firstKeySize >= 0x1000000 || firstKeySize < -1;
	}

	/** Imports the given store from the given encrypted input stream. */
	private void importEncryptedStore(InputStream in, IStore store)
			throws IOException, StorageException {
		// The whole entry is read into memory and decrypted with the key chosen in
		// prepareDecryption before being imported.
		byte[] data = FileSystemUtils.readStreamBinary(in);
		byte[] decrypted = EncryptedStorageHandler.decrypt(data, decryptionKey);
		try (DataInputStream din = new DataInputStream(new ByteArrayInputStream(decrypted))) {
			StorageUtils.importStore(store, din);
		}
	}

	/** Imports the given external upload index from the given input stream. */
	private void importExternalUploadIndex(MigratedZipInputStream zis, String zipEntryName,
			PublicProjectId publicProjectId, InternalProjectId internalProjectId,
			SchemaAwareStorageSystem existingUpToDateProjectStorageSystem,
			IStorageMigrator.MigrationContext migrationContext, String storeName)
			throws IOException, StorageException {
		// The upload store is first imported into a single-store temporary storage system built on
		// the temporary store factory, not straight into the project.
		IStorageSystem temporaryStorageSystem = new PartitionedStorageSystem.SingleStoreBasedStorageSystem(storeFactory.create(), 0);
		// Copying the project's "_meta" store gives the migrating view of the temporary system the
		// project's current metadata.
		StorageUtils.copyStore(existingUpToDateProjectStorageSystem.openStore("_meta"),
				temporaryStorageSystem.openStore("_meta"));

		// A separate migrator is used for the temporary system, and flushing it below completes
		// the migrated contents before they are read.
		StorageMigrator migrator = new StorageMigrator(sourceVersion, storeFactory,
				StorageMigrationRegistry.MELNEVO_INSTANCE);

		IStore migratingImportStore = migrator
				.decorate(new SingleStorageSystemProvider(temporaryStorageSystem), transactionalMigrationIndexLayer.getStorageCacheProvider())
				.openProjectStorageSystem(internalProjectId, migrationContext).openStore(storeName);

		importStore(zis, zipEntryName, migratingImportStore);
		migrator.flushBatchMigrationsForOpenStorageSystems();

		IStore migratedStore = temporaryStorageSystem.openStore(storeName);
		IStore existingStore = existingUpToDateProjectStorageSystem.openStore(storeName);

		IStore tempOriginalStore = storeFactory.create();

		// The current contents are saved to a temporary store before the migrated data overwrites
		// the project's store, so they can be restored if validation finds inconsistent branches.
		StorageUtils.copyStore(existingStore, tempOriginalStore);
		StorageUtils.copyStore(migratedStore, existingStore);
		CompressingStore compressingOutputStore = new CompressingStore(existingStore);
		// The overwritten store is validated through a compressing view; an empty result keeps the
		// migrated data as the store's new contents.
		Map<String, Long> inconsistentCommitsByBranch = ExternalUploadIndexRepairer
				.validateStore(compressingOutputStore);

		if (inconsistentCommitsByBranch.isEmpty()) {
			return;
		}

		LOGGER.warn("Attempting to repair inconsistency in store " + storeName + " during import of "
				+ publicProjectId);

		ExternalUploadIndexRepairer.performRollbackForInconsistentBranches(compressingOutputStore,
				inconsistentCommitsByBranch);

		// restore state of the existing database
		StorageUtils.copyStore(tempOriginalStore, existingStore);
		// The repairer is told a project must already exist when the import does not create
		// projects.
		boolean projectIsExpectedToExist = !parameters.getBackupImportOptions().isCreateProjects();
		// The merge receives the inconsistent commits by branch, the migrated temporary store, the
		// project's storage system and the index class registered for this store name.
		ExternalUploadIndexRepairer.merge(inconsistentCommitsByBranch, new CompressingStore(migratedStore),
				existingUpToDateProjectStorageSystem, parameters.getIndexLayer(), internalProjectId, projectIsExpectedToExist, storeName,
				getUploadIndexClass(storeName));
	}

	/** Returns whether the given store is an external upload storage. */
	private static boolean isExternalUploadStore(String storeName) {
		// Only the four store names registered in UPLOAD_STORES take the validate-and-merge path.
		return UPLOAD_STORES.containsKey(storeName);
	}

	/** Returns the {@link ExternalUploadIndexBase} class for the given store name. */
	private static <COMMIT extends Serializable> Class<? extends ExternalUploadIndexBase<COMMIT>> getUploadIndexClass(
			String storeName) {
		// The unchecked cast is used to fit the generic signature the merge call expects.
		return (Class<? extends ExternalUploadIndexBase<COMMIT>>) UPLOAD_STORES.get(storeName);
	}

	/**
	 * Maps the upload store names to their index classes; the static initializer fills it before
	 * any method of the class runs.
	 */
	private static final Map<String, Class<? extends ExternalUploadIndexBase<? extends Serializable>>> UPLOAD_STORES = new HashMap<>();

	static {
		UPLOAD_STORES.put("element-review-uploads", ElementReviewUploadIndex.class);
		UPLOAD_STORES.put("external-analysis-results", ExternalAnalysisResultIndex.class);
		UPLOAD_STORES.put("finding-blacklist-staging", FindingBlacklistStagingIndex.class);
		UPLOAD_STORES.put("external-architecture-uploads", ExternalArchitectureUploadIndex.class);
	}

	/**
	 * The suffix for the file path, given an analysis tool, where it describes the customizable findings
	 * findings of the tool in the backup.
	 */
	public static final String FINDINGS_FILE_PATH_SUFFIX = "-finding-descriptions.json";

	/**
	 * The suffix for the file path, given an analysis tool, where it describes the customizable findings groups
	 * findings of the tool in the backup.
	 */
	public static final String GROUPS_FILE_PATH_SUFFIX = "-finding-groups.json";

	/**
	 * The folder where the file path describes the customizable findings of all types of
	 * findings of all tools in the findings backup.
	 */
	public static final String CUSTOM_FINDINGS_FOLDER = "custom-external-findings";

	/** Returns the path of the finding descriptions file of the given tool in the backup. */
	public static String getExternalFindingDescriptionsPath(EAnalysisTool externalTool) {
		// Used both for matching entries on import and, being public, to build the same path
		// elsewhere.
		return getExternalFilePath(externalTool, FINDINGS_FILE_PATH_SUFFIX);
	}

	/** Returns the path of the finding groups file of the given tool in the backup. */
	public static String getExternalFindingGroupsPath(EAnalysisTool externalTool) {
		return getExternalFilePath(externalTool, GROUPS_FILE_PATH_SUFFIX);
	}

	/** The method helping in {@link #getExternalFindingDescriptionsPath} and {@link #getExternalFindingGroupsPath}. */
	private static String getExternalFilePath(EAnalysisTool externalTool, String suffix) {
		// The tool's constant name is lowercased with underscores turned into hyphens; for example
		// a constant SOME_TOOL gives
		// "custom-external-findings/some-tool-finding-descriptions.json".
		return CUSTOM_FINDINGS_FOLDER + "/" + externalTool.name().toLowerCase().replaceAll("_", "-") + suffix;
	}

}
