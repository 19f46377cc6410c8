/*
 * Exports the index layer's data into a Zip64 archive in a fixed order: version entries, then
 * global stores when enabled, then each included project's directory, configuration and stores,
 * and last an encrypted list of the stores that were written encrypted. Store contents go through
 * StorageUtils.exportStore. Stores whose schema entry marks them encrypted are buffered in memory
 * and encrypted with a key chosen by the export options, and their names are collected in the
 * shared encryptedStores list. writeEncryptedStores reads that list, so it has to run after every
 * store is written. Export options can thin out the commit history of external analysis results
 * and architecture uploads per branch and partition: kept commits are copied into a store from a
 * temporary factory, and skipped architecture commits are merged into the next kept one. Project
 * stores are read under a per-project lock, or from a re-analysis partition when only that lock
 * can be taken.
 */
package com.melnevo.index.backup.write;

import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.BundleContext;
import com.melnevo.index.architecture.external.ArchitectureUploadInfo;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadIndex;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.EBackupZipFileVersion;
import com.melnevo.index.backup.read.BackupReader;
import com.melnevo.index.configuration.EAnalysisProfileVersion;
import com.melnevo.index.configuration.service.EMetricThresholdConfigurationVersion;
import com.melnevo.index.configuration.service.EProjectConfigurationVersion;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.tools.ExternalAnalysisResultIndexUtils;
import com.melnevo.index.external.tools.ExternalArchitectureUploadIndexMinimizer;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.project.ExternalMetricsDescriptionIndex;
import com.melnevo.index.repository.git.GitRepositoryInfoIndex;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.compress.archivers.zip.Zip64Mode;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.NamedConfigurableObjectBase;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.util.HistoryUtils;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.crypto.EncryptedStorageHandler;
import org.solmerio.engine.persistence.store.crypto.EncryptingStore;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.persistence.store.util.StoreFactory;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.concurrent.ThreadUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Backup writer used to export project and global data into a backup zip file.
 * <p>
 * Stores that are marked as encrypted are written encrypted, and the list of
 * encrypted stores is written as an encrypted entry of the backup file.
 */
public class BackupWriter {

	/**
	 * Path of the stored {@link EStorageSystemVersion}. Used to determine if
	 * the backup can be restored into this version.
	 */
	public static final String MELNEVO_VERSION_ENTRY_NAME = "Melnevo-Version";

	/**
	 * Path of the stored {@link EBackupZipFileVersion}. Used to determine how
	 * the backup zip has to be interpreted.
	 */
	public static final String BACKUP_ZIP_FILE_VERSION_ENTRY_NAME = "Backup-Zip-File-Version";

	/**
	 * Name of the entry that lists the encrypted stores; its text starts with
	 * ENCRYPTED_STORES_PREFIX, has one store path per line, and is encrypted with the same key as
	 * the store data.
	 */
	public static final String ENCRYPTED_STORES_ENTRY_NAME = "Encrypted-Stores";

	/** Prefix of the content of the encrypted stores entry. */
	public static final String ENCRYPTED_STORES_PREFIX = "Following stores have been encrypted:";

	/**
	 * Path of the project configuration within a project directory.
	 */
	public static final String PROJECT_CONFIGURATION_ENTRY_NAME = "Project-Config";

	/**
	 * In name of the global data directories so casual users can tell what is
	 * global and what belongs to a project.
	 */
	private static final String GLOBAL_DATA_FOLDER_PREFIX = "__";

	/** Folder inside archive used for analysis profiles. */
	public static final String ANALYSIS_PROFILE_ENTRY_PREFIX = GLOBAL_DATA_FOLDER_PREFIX + "analysis_profiles/";

	/** Folder inside archive used for threshold configurations. */
	public static final String METRIC_THRESHOLD_CONFIGURATION_ENTRY_PREFIX =
			GLOBAL_DATA_FOLDER_PREFIX + "threshold_configurations/";

	/** All backup prefixes for global data. */
	public static final String[] GLOBAL_DATA_PREFIXES = { ANALYSIS_PROFILE_ENTRY_PREFIX,
			METRIC_THRESHOLD_CONFIGURATION_ENTRY_PREFIX};

	/** The writing will operate based on the given {@code parameters}. */
	private final BackupWritingParameters parameters;

	/** All encrypted stores within the backup. */
	private final List<String> encryptedStores = new ArrayList<>();

	/** Creates a new instance that operates on the given {@code parameters}. */
	public BackupWriter(BackupWritingParameters parameters) {
		// encryptedStores is never cleared, so store names collected by writeStore accumulate for
		// the life of this instance.
		this.parameters = parameters;
	}

	/**
	 * Writes the contents of the storage to the
	 * output stream provided.
	 */
	public void writeBackupZip(OutputStream out, BackupExportStatus exportStatus) throws IOException, StorageException {
		// Closing the ZipArchiveOutputStream through try-with-resources finishes the archive's
		// central directory before the method returns.
		try (ZipArchiveOutputStream zos = new ZipArchiveOutputStream(out)) {
			// Zip64Mode.Always writes Zip64 fields for every entry, so store dumps of unknown
			// length can be streamed without the classic zip size and entry-count limits.
			zos.setUseZip64(Zip64Mode.Always);

			// The storage system version is read from the meta index rather than taken from
			// CURRENT_VERSION, so the entry records the version of the data actually stored; the
			// public overload writes CURRENT_VERSION instead.
			writeVersionEntries(zos, getBackupArtifactVersion(EStorageSystemVersion.class));

			// The store factory handed to the lambda is rooted in a "__write" directory under the
			// configured temp directory and is the one applyExternalDataFiltering uses to build
			// filtered copies.
			StoreFactory.runWithTemporaryOnDiskStoreFactory((storeFactory) -> {
				try {
					writeGlobalAndProjectStores(exportStatus, zos, storeFactory);
				} catch (IOException e) {
					// The lambda can only surface StorageException, so I/O failures from writing
					// zip entries are rethrown wrapped.
					throw new StorageException(e);
				}
			}, StoreFactory.createTemporaryStorageDirectory(parameters.getTempDataStorageDirectory(), "__write"));

			// Has to follow every writeStore call, because writeStore fills encryptedStores; the
			// entry is written even when no store was encrypted, then holding only the prefix
			// line.
			writeEncryptedStores(zos);

			// Reached only when nothing above threw; failures propagate to the caller without a
			// status change here.
			exportStatus.setStatusAndMessage(EBackupStatus.SUCCESS, "Backup export completed");
		}
	}

	/** Write global and project stores into the given {@code zos}. */
	private void writeGlobalAndProjectStores(BackupExportStatus exportStatus, ZipArchiveOutputStream zos,
											 StoreFactory storeFactory)
			throws IOException, StorageException {
		// Global data is written only when the export options ask for it, while projects are
		// always walked and filtered one by one.
		if (parameters.getBackupExportOptions().isExportGlobalData()) {
			writeGlobalStores(zos, exportStatus, storeFactory);
		}
		writeProjectStores(zos, exportStatus, storeFactory);
	}

	/** Version of the storage system and of the backup zip file. */
	private static void writeVersionEntries(ZipArchiveOutputStream zos, EStorageSystemVersion storageSystemVersion)
			throws IOException {
		// Each version entry holds just the enum constant's name as bytes, with no newline or
		// other framing.
		ZipArchiveEntry zipEntry = new ZipArchiveEntry(MELNEVO_VERSION_ENTRY_NAME);
		zos.putArchiveEntry(zipEntry);
		zos.write(StringUtils.stringToBytes(storageSystemVersion.name()));
		zos.closeArchiveEntry();

		ZipArchiveEntry fileVersionEntry = new ZipArchiveEntry(BACKUP_ZIP_FILE_VERSION_ENTRY_NAME);
		zos.putArchiveEntry(fileVersionEntry);
		// The zip file format version is always the current one, whatever storage system version
		// is passed in.
		zos.write(StringUtils.stringToBytes(EBackupZipFileVersion.CURRENT_VERSION.name()));
		zos.closeArchiveEntry();
	}

	/** See {@link #writeVersionEntries(ZipArchiveOutputStream, EStorageSystemVersion)} */
	public static void writeVersionEntries(ZipArchiveOutputStream zos) throws IOException {
		// Needs no index layer, because it records EStorageSystemVersion.CURRENT_VERSION instead
		// of reading the meta index.
		writeVersionEntries(zos, EStorageSystemVersion.CURRENT_VERSION);
	}

	/** Return artifact version of a given class. */
	private <T extends Serializable> T getBackupArtifactVersion(Class<T> clazz) throws StorageException {
		// Opens the meta index on each call and looks the version value up by its class.
		T artifactVersion = parameters.getIndexLayer().openMetaIndex().getValue(clazz);
		// A missing version is an assertion failure, so no backup entry is written without a known
		// version.
		CCSMAssert.isNotNull(artifactVersion, "Artifact version for " + clazz + " not in meta index");
		return artifactVersion;
	}

	/**
	 * Writes the store list sorted so the text does not depend on export order; for example,
	 * encrypted stores "proj/b" and "a" give "Following stores have been encrypted:\na\nproj/b\n"
	 * before encryption.
	 */
	private void writeEncryptedStores(ZipArchiveOutputStream zos) throws IOException, StorageException {
		StringBuilder builder = new StringBuilder(ENCRYPTED_STORES_PREFIX + "\n");
		// Natural String order, so uppercase names sort before lowercase ones.
		encryptedStores.stream().sorted().forEach(store -> builder.append(store).append("\n"));

		byte[] content = StringUtils.stringToBytes(builder.toString());
		ZipArchiveEntry zipEntry = new ZipArchiveEntry(ENCRYPTED_STORES_ENTRY_NAME);
		zos.putArchiveEntry(zipEntry);
		// Uses the same key choice as the encrypted store entries, so reading this entry needs the
		// same key as those stores.
		zos.write(EncryptedStorageHandler.encrypt(content, determineEncryptionKey()));
		zos.closeArchiveEntry();
	}

	/** Determine the encryption key that should be used for the current backup. */
	private SecretKeySpec determineEncryptionKey() throws IOException {
		// The local option selects the primary key from EncryptedStorageHandler; otherwise the
		// default key from BundleContext is used. The choice is re-evaluated on every call, once
		// per encrypted entry.
		if (parameters.getBackupExportOptions().isUseLocalCryptoKey()) {
			return EncryptedStorageHandler.getPrimaryKey();
		} else {
			try {
				// Building the default key can fail with checked JCA exceptions, which are
				// converted below.
				return BundleContext.getDefaultKey();
			} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
				// Report a missing default key as an I/O error of the backup.
				throw new IOException(e);
			}
		}
	}

	/**
	 * Writes the stores of all included projects into the given zip output stream.
	 */
	private void writeProjectStores(ZipArchiveOutputStream zos, BackupExportStatus exportStatus,
			StoreFactory storeFactory) throws IOException, StorageException {
		// Projects are enumerated by primary public id, and excluded ones are skipped before any
		// lock is taken.
		ProjectIndex projectIndex = parameters.getIndexLayer().openProjectIndex();
		for (PublicProjectId projectId : projectIndex.getAllPrimaryPublicProjectIds()) {
			if (!parameters.getBackupExportOptions().isProjectIncluded(projectId)) {
				continue;
			}

			// Resolving yields both ids: the primary public id names entries and folders, and the
			// internal id addresses storage.
			ProjectInfo projectInfo = projectIndex.resolveProject(projectId);
			PublicProjectId publicId = projectInfo.getPrimaryPublicId();
			InternalProjectId internalId = projectInfo.getInternalId();
			// The directory entry is written before locking, so the project's folder is already in
			// the archive while the export waits for its lock.
			writeDirectoryEntry(zos, publicId);

			// Two lock keys per project, one for the regular store and one for the temporary
			// re-analysis store, both built from the public projectId.
			Lock projectLock = parameters.getLockProvider().obtainLock("re_analyze_project_store_" + projectId);
			Lock tempProjectLock = parameters.getLockProvider().obtainLock("re_analyze_temp_store_" + projectId);
			// getLock blocks, polling once a second, until one of the two locks is held and
			// returns that one; orElseThrow fails if no project is found under the internal id.
			Lock lock = getLock(projectLock, tempProjectLock, projectIndex.getProjectWithoutPublicIdResolution(internalId).orElseThrow());
			// Everything after the lock is acquired runs inside try, so the chosen lock is
			// released even when writing fails.
			try {
				InternalProjectId projectStorage = internalId;
				// Holding the temporary lock means the regular lock stayed busy during deletion or
				// re-analysis, so data is read from a partition whose id is derived from the
				// internal id.
				if (lock == tempProjectLock) {
					// re-analyze is running -> we want to use the temporary project partition for exporting
					projectStorage = new InternalProjectId("re_analyze_temp_partition_" + internalId);
				}

				SchemaAwareStorageSystem projectStorageSystem =
						parameters.getIndexLayer().openProjectStorageSystem(projectStorage);
				// The configuration is read from the same storage system, regular or temporary,
				// whose stores are exported next.
				writeProjectConfigurationEntry(zos, publicId, projectStorageSystem);

				IndexSchema projectSchema = projectStorageSystem.getSchema();
				// A HashSet gives no fixed store order, so entry order and the "n of m" counter
				// follow hash order.
				Set<String> storesToBackup = getStoresToBackup(projectSchema);
				int count = 0;
				for (String storeName : storesToBackup) {
					count++;
					exportStatus.setStatusMessage("Exporting store " + storeName + " for project " +
							formatProjectName(projectInfo) +
							" (" + count + " of " + storesToBackup.size() + ")");
					// Entry path is "<projectId>/<storeName>", placing stores under the directory
					// written above; encrypted stores are recorded under this full path.
					writeStore(zos, projectId + "/" + storeName, projectStorageSystem.openStore(storeName),
							projectSchema.getEntry(storeName), storeFactory);
				}
			} finally {
				// The lock is held across all stores of this project and released once.
				lock.unlock();
			}
			// Logged only after the project's stores were written and the lock was released.
			exportStatus.info("Backup of project " + formatProjectName(projectInfo) + " completed");
		}
	}

	/** Returns the name in the format {@code ProjectName (PublicId)}. */
	private static String formatProjectName(ProjectInfo projectInfo) {
		// For example, name "Shop" with primary id "shop" gives "Shop (shop)".
		return projectInfo.getName() + " (" + projectInfo.getPrimaryPublicId() + ")";
	}

	/** Get a locked lock. Reanalyze will often lock store, wait for it. */
	private static Lock getLock(Lock projectLock, Lock tempProjectLock, ProjectInfo projectInfo) {
		// tryLock does not block; while the regular lock is busy, the temporary lock is tried only
		// if the project is flagged as deleting or reanalyzing, otherwise the loop just waits.
		while (!projectLock.tryLock()) {
			if (projectInfo.isDeletingOrReanalyzing()) {
				if (tempProjectLock.tryLock()) {
					return tempProjectLock;
				}
			}

			// One-second poll with no timeout, so the export waits as long as the locks stay
			// taken.
			ThreadUtils.sleep(1000);
		}
		// The returned lock is already held, and the caller is responsible for unlocking it.
		return projectLock;
	}

	/**
	 * Writes an empty directory entry into the given ZIP file output stream with the provided name.
	 */
	private static void writeDirectoryEntry(ZipArchiveOutputStream zos, PublicProjectId directory) throws IOException {
		// The trailing slash marks a zip directory entry, and no data is written into it.
		ZipArchiveEntry dir = new ZipArchiveEntry(directory + "/");
		zos.putArchiveEntry(dir);
		zos.closeArchiveEntry();
	}

	/**
	 * Write the project configuration into the ZIP file.
	 */
	private void writeProjectConfigurationEntry(ZipArchiveOutputStream zos, PublicProjectId project,
			SchemaAwareStorageSystem projectStorageSystem)
			throws IOException, StorageException {
		// Read from the storage system passed in, so during re-analysis the configuration comes
		// from the temporary partition too.
		ProjectConfiguration configuration =
				ProjectConfigurationUtils.getProjectConfiguration(projectStorageSystem, true);
		EProjectConfigurationVersion projectConfigurationVersion =
				getBackupArtifactVersion(EProjectConfigurationVersion.class);
		String xmlContent = MelnevoVersionContainer.toJson(configuration, projectConfigurationVersion);
		// Path is "<publicId>/Project-Config", inside the project's directory entry.
		ZipArchiveEntry zipEntry = new ZipArchiveEntry(project + "/" + PROJECT_CONFIGURATION_ENTRY_NAME);

		zos.putArchiveEntry(zipEntry);
		zos.write(StringUtils.stringToBytes(xmlContent));
		zos.closeArchiveEntry();
	}

	/**
	 * Exports the global stores of Melnevo.
	 */
	private void writeGlobalStores(ZipArchiveOutputStream zipOutputStream, BackupExportStatus exportStatus,
			StoreFactory storeFactory) throws IOException, StorageException {
		// Global stores are read without taking any lock, unlike project stores.
		SchemaAwareStorageSystem globalStorageSystem = parameters.getIndexLayer().openGlobalStorageSystem();
		IndexSchema schema = globalStorageSystem.getSchema();
		// Same selection as for projects: the BACKUP option is required, and session and Git info
		// stores depend on the export flags.
		Set<String> storesToBackup = getStoresToBackup(schema);
		int count = 0;
		for (String storeName : storesToBackup) {
			count++;
			exportStatus.setStatusMessage("Exporting global store " + storeName + " (" + count + " of " +
					storesToBackup.size() + ")");
			// Store names pick the export form; the two configuration stores become one JSON file
			// per configuration instead of a raw store dump.
			switch (storeName) {
				case "analysis-profiles":
					writeAnalysisProfiles(zipOutputStream, globalStorageSystem.openGlobalIndex(
							AnalysisProfileIndex.class));
					break;
				case "metric-threshold-configurations":
					exportThresholdConfigurations(zipOutputStream, globalStorageSystem.openGlobalIndex(
							MetricThresholdConfigurationIndex.class));
					break;
				// Skipped here because these two are written as JSON through their indexes after
				// the loop.
				case "external-findings-groups-descriptions":
				case "external-metrics":
					break;
				default:
					// All other stores are exported as-is
					writeStore(zipOutputStream, storeName, globalStorageSystem.openStore(storeName),
							schema.getEntry(storeName), storeFactory);
					break;
			}
		}
		// Runs after the loop whether or not these stores are in storesToBackup, so their
		// definitions are exported even if their schema entries lack the BACKUP option.
		writeExternalFindingsDefinitions(zipOutputStream,
				globalStorageSystem.openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class));
		writeExternalMetricsDefinitions(zipOutputStream,
				globalStorageSystem.openGlobalIndex(ExternalMetricsDescriptionIndex.class));
		exportStatus.info("Completed backup of global data");
	}

	/**
	 * Writes each analysis profile as its own "tsanalysisprofile" file under
	 * ANALYSIS_PROFILE_ENTRY_PREFIX, serialized with the EAnalysisProfileVersion from the meta
	 * index.
	 */
	private void writeAnalysisProfiles(ZipArchiveOutputStream zipOutputStream,
			AnalysisProfileIndex analysisProfileIndex)
			throws IOException, StorageException {
		// extractSecondList keeps the values of the index's entry pairs and drops their keys.
		List<AnalysisProfile> analysisProfiles = analysisProfileIndex.getAllEntries().extractSecondList();
		EAnalysisProfileVersion analysisProfileVersion = getBackupArtifactVersion(EAnalysisProfileVersion.class);
		// The cast holds because only AnalysisProfile instances are passed to
		// exportJsonConfiguration below.
		CollectionUtils.FunctionWithException<NamedConfigurableObjectBase, String, IOException> toJsonFunction =
				configuration -> MelnevoVersionContainer.toJson((AnalysisProfile) configuration, analysisProfileVersion);
		exportJsonConfiguration(zipOutputStream, analysisProfiles, ANALYSIS_PROFILE_ENTRY_PREFIX, "tsanalysisprofile",
				toJsonFunction);
	}

	/**
	 * Works like writeAnalysisProfiles, but for metric threshold configurations, with extension
	 * "tsthresholds" and the threshold configuration version.
	 */
	private void exportThresholdConfigurations(ZipArchiveOutputStream zipOutputStream,
			MetricThresholdConfigurationIndex thresholdConfigurationIndex) throws IOException, StorageException {
		List<MetricThresholdConfiguration> configurationEntries =
				thresholdConfigurationIndex.getAllEntries().extractSecondList();
		EMetricThresholdConfigurationVersion metricThresholdConfigurationVersion =
				getBackupArtifactVersion(EMetricThresholdConfigurationVersion.class);

		CollectionUtils.FunctionWithException<NamedConfigurableObjectBase, String, IOException> toJsonFunction =
				configuration -> MelnevoVersionContainer.toJson((MetricThresholdConfiguration) configuration,
						metricThresholdConfigurationVersion);
		exportJsonConfiguration(zipOutputStream, configurationEntries, METRIC_THRESHOLD_CONFIGURATION_ENTRY_PREFIX,
				"tsthresholds", toJsonFunction);
	}

	/**
	 * Writes one zip entry per configuration, named "<folderPrefix><name>.<fileExtension>", whose
	 * content is the text from toJsonFunction.
	 */
	private static void exportJsonConfiguration(ZipArchiveOutputStream zipOutputStream,
			List<? extends NamedConfigurableObjectBase> configurationEntries, String folderPrefix, String fileExtension,
			CollectionUtils.FunctionWithException<NamedConfigurableObjectBase, String, IOException> toJsonFunction)
			throws IOException {
		// Name tracking is per call, so each folder keeps its own set of used names.
		Set<String> usedNames = new HashSet<>();
		for (NamedConfigurableObjectBase configuration : configurationEntries) {

			// Configuration names may hold characters unusable in file names, so the name is
			// converted before it becomes part of an entry path.
			String name = FileSystemUtils.toSafeFilename(configuration.getName());
			// Safe file names of different configurations might clash
			name = StringUtils.createUniqueName(name, usedNames);
			// Recorded after createUniqueName, so a later configuration with the same converted
			// name is given a different one.
			usedNames.add(name);
			// For example, prefix "__analysis_profiles/", name "Java" and extension
			// "tsanalysisprofile" give "__analysis_profiles/Java.tsanalysisprofile".
			ZipArchiveEntry zipEntry = new ZipArchiveEntry(folderPrefix + name + "." + fileExtension);
			zipOutputStream.putArchiveEntry(zipEntry);
			// Serialized after the entry is opened; if toJsonFunction throws, the exception
			// propagates with the entry still open.
			String xml = toJsonFunction.apply(configuration);
			zipOutputStream.write(StringUtils.stringToBytes(xml));
			zipOutputStream.closeArchiveEntry();
		}
	}

	/**
	 * Writes the given {@link IStore} as an entry into the given {@link ZipArchiveOutputStream}.
	 */
	private void writeStore(ZipArchiveOutputStream zipOutputStream, String storeName, IStore store,
			SchemaEntry schemaEntry, StoreFactory storeFactory) throws IOException, StorageException {
		// storeToWrite starts as the raw store and is replaced in turn by the encrypting wrapper
		// and by the filtered store.
		@SuppressWarnings("deprecation")
		IStore storeToWrite = store;
		// Encryption is decided by the schema entry, and the recorded name is the full entry path
		// passed in.
		boolean encrypted = EncryptedStorageHandler.isEncrypted(schemaEntry);
		if (encrypted) {
			// Wrapped before filtering, so any filtered copy reads its data through the
			// EncryptingStore.
			storeToWrite = new EncryptingStore(store);
			encryptedStores.add(storeName);
		}
		// The entry is opened before filtering, so a filtered copy is built while this entry stays
		// open.
		ZipArchiveEntry zipEntry = new ZipArchiveEntry(storeName);
		zipOutputStream.putArchiveEntry(zipEntry);

		// Returns the input unchanged unless this is an external analysis result or architecture
		// upload store with applicable export options.
		storeToWrite = applyExternalDataFiltering(storeToWrite, schemaEntry, storeFactory);

		// Encrypted export is buffered fully in memory because the whole byte array is encrypted
		// in one call; unencrypted export streams straight into the entry.
		if (encrypted) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			StorageUtils.exportStore(storeToWrite, dos);
			// Closing dos pushes its buffered bytes into baos before toByteArray reads them.
			dos.close();
			zipOutputStream.write(EncryptedStorageHandler.encrypt(baos.toByteArray(), determineEncryptionKey()));
		} else {
			// dos is only flushed, not closed, because closing it would also close the zip stream.
			DataOutputStream dos = new DataOutputStream(zipOutputStream);
			StorageUtils.exportStore(storeToWrite, dos);
			dos.flush();
		}
		zipOutputStream.closeArchiveEntry();
	}

	/**
	 * Possible transformation of {@code inputStore} depending on {@code schemaEntry}, i.e.
	 * the index class of the store. External analysis results and external architecture
	 * uploads are filtered by the applicable export options, which might drop commits.
	 * All other stores are returned directly.
	 */
	private IStore applyExternalDataFiltering(IStore inputStore, SchemaEntry schemaEntry, StoreFactory storeFactory)
			throws StorageException {
		// Schema entries name their index class, and comparing it with a class name selects the
		// filter variant.
		if (ExternalAnalysisResultIndex.class.getName().equals(schemaEntry.getIndexClass())) {
			// For analysis results, the copy lambda ignores the skipped commits, and each commit's
			// partition is read from its commit info through an input index.
			return applyExternalDataFiltering(inputStore, schemaEntry, storeFactory, EExternalDataExportTarget.EXTERNAL_DATA,
					(commitDescriptor, skippedCommits, unfilteredIndex, newStore) ->
							ExternalAnalysisResultIndexUtils.copyCommit(commitDescriptor, unfilteredIndex, newStore),
					(store, commitDescriptor) -> ExternalAnalysisResultIndexUtils.createInputIndex(commitDescriptor, store).getCommitInfo().getPartition());
		}
		// Architecture uploads are copied with copyArchitectureCommit, which merges skipped
		// commits; the partition resolver always yields null.
		if (ExternalArchitectureUploadIndex.class.getName().equals(schemaEntry.getIndexClass())) {
			// External architectures have no partitions
			return applyExternalDataFiltering(inputStore, schemaEntry, storeFactory, EExternalDataExportTarget.ARCHITECTURES,
					BackupWriter::copyArchitectureCommit,
					(store, commitDescriptor) -> null);
		}
		// Any other store is exported as it is.
		return inputStore;
	}

	/**
	 * Rebuilds a branched store that keeps only the commits allowed by the export options, each
	 * linked to the previously kept commit on its branch.
	 */
	private IStore applyExternalDataFiltering(IStore inputStore, SchemaEntry schemaEntry,
			StoreFactory storeFactory, EExternalDataExportTarget target, IExternalDataCommitTransfer commitTransfer,
			CollectionUtils.BiFunctionWithException<IStore, CommitDescriptor, @Nullable String, StorageException> partitionResolver)
			throws StorageException {
		// With no option for this target there is no filtering, and the original store is returned
		// instead of a copy.
		List<ExternalUploadExportOption> exportOptions = geApplicableExternalUploadExportOptions(target);
		if (exportOptions.isEmpty()) {
			return inputStore;
		}
		// Both input and output are wrapped in CompressingStore when the schema says so, so reads
		// and writes go through the same layer, while the raw store is returned, matching the form
		// of the unfiltered stores that are exported.
		IStore rawOutputStore = storeFactory.create();
		IStore outputStore = compressIfNeeded(rawOutputStore, schemaEntry);
		inputStore = compressIfNeeded(inputStore, schemaEntry);
		// The loop compares each commit with the last kept one, so its skip decisions follow the
		// order of this list.
		List<ParentedCommitDescriptor> commits =
				HistoryUtils.extractCommitDescriptorsFromRawBranchedStore(
						new CommitLayeringBranchingLayer(inputStore));

		// The last kept commit per branch and partition decides skipping; the last kept commit per
		// branch becomes the parent of the next kept commit.
		ByBranchAndPartitionCommitManager lastAddedCommitManager = new ByBranchAndPartitionCommitManager();
		// Skipped commits wait per branch until the next kept commit on that branch takes them
		// over.
		Map<String, List<ParentedCommitDescriptor>> skippedCommitsByBranch = new HashMap<>();
		for (ParentedCommitDescriptor commit : commits) {
			String branchName = commit.getBranchName();
			String partition = partitionResolver.apply(inputStore, commit);
			// Example with KEEP_DAILY: if the last kept commit on this branch and partition is at
			// 0 ms, a commit at 50,000,000 ms is skipped because the gap is not above 86,400,000,
			// and a commit at 90,000,000 ms is kept.
			if (shouldSkipCommit(exportOptions, commit, partition,
					lastAddedCommitManager.getByBranchAndPartition(commit.getBranchName(), partition))) {
				skippedCommitsByBranch.computeIfAbsent(commit.getBranchName(), x -> new ArrayList<>()).add(commit);
				continue;
			}

			// The parent is the last kept commit of the branch in any partition, so kept commits
			// form one linear chain per branch.
			ParentedCommitDescriptor lastAddedCommit = lastAddedCommitManager.getByBranch(branchName);
			List<ParentedCommitDescriptor> skippedCommits = skippedCommitsByBranch.getOrDefault(branchName
					, Collections.emptyList());
			// Only branch and timestamp carry over; the original parents are replaced by the last
			// kept commit.
			ParentedCommitDescriptor commitToAdd = buildNewCommit(branchName, commit.getTimestamp(), lastAddedCommit);

			commitTransfer.copyCommit(commitToAdd, skippedCommits, inputStore, outputStore);
			// Clearing means the next kept commit only merges what was skipped after this one;
			// when nothing was skipped, the empty default list is cleared, which changes nothing.
			skippedCommits.clear();
			lastAddedCommitManager.setCommit(branchName, partition, commitToAdd);
		}

		return rawOutputStore;
	}

	/** Compress the store if store was compressed on-disk. */
	private static IStore compressIfNeeded(IStore store, SchemaEntry schemaEntry) {
		// For example, an entry with the COMPRESSED option gets a CompressingStore wrapper, and
		// any other entry gets the store itself.
		if (schemaEntry.usesOption(EStorageOption.COMPRESSED)) {
			return new CompressingStore(store);
		} else {
			return store;
		}
	}

	/**
	 * Copies one kept commit into outputStore under its new descriptor; skippedCommits holds the
	 * commits skipped on the same branch since the previous kept one, in the order they were met.
	 */
	@FunctionalInterface
	private interface IExternalDataCommitTransfer {
		void copyCommit(ParentedCommitDescriptor commit, List<ParentedCommitDescriptor> skippedCommits,
						IStore inputStore, IStore outputStore)
				throws StorageException;
	}

	/** Test if the commit should be skipped. */
	private static boolean shouldSkipCommit(List<ExternalUploadExportOption> exportOptions,
											CommitDescriptor commit, String partition,
											CommitDescriptor lastAddedCommit) {
		// The first option that matches branch, partition and time decides, and KEEP_ALL applies
		// when none matches.
		EExternalDataExportGranularity granularity =
				determineGranularity(exportOptions, commit.getBranchName(), partition, commit.getTimestamp());
		return !shouldAddCommit(commit.getTimestamp(), granularity, lastAddedCommit);
	}

	/** Include metadata about the commit. */
	private static ParentedCommitDescriptor buildNewCommit(String branchName, long timestamp,
														   ParentedCommitDescriptor lastAddedCommit) {
		// The first kept commit of a branch has no parents, so the exported history of that branch
		// starts there.
		if (lastAddedCommit == null) {
			return new ParentedCommitDescriptor(branchName, timestamp, new CommitDescriptor[0]);
		} else {
			// The last kept commit is copied into a plain CommitDescriptor to serve as the only
			// parent.
			return new ParentedCommitDescriptor(branchName, timestamp,
					new CommitDescriptor[] { new CommitDescriptor(lastAddedCommit) });
		}
	}

	/**
	 * Writes one architecture upload into outputStore that reflects the net state after the
	 * skipped commits and the copied commit, using the copied commit's user name and message.
	 */
	private static void copyArchitectureCommit(ParentedCommitDescriptor copyCommit,
			List<ParentedCommitDescriptor> skippedCommits, IStore inputStore, IStore outputStore)
			throws StorageException {
		// Maps each path to the content of its latest upload; a later deletion removes the path
		// from this map.
		Map<String, String> latestContentByPath = new HashMap<>();
		Set<String> deletedArchitecturePaths = new HashSet<>();

		// Collect architecture changes up to the commit to copy
		for (ParentedCommitDescriptor commit : skippedCommits) {
			// Replayed in list order, so later commits override earlier ones.
			updateArchitectureChanges(commit, inputStore, deletedArchitecturePaths, latestContentByPath);
		}
		// The copied commit is applied last, and its info supplies user name and message.
		ArchitectureUploadInfo latestArchitectureUpload =
				updateArchitectureChanges(copyCommit, inputStore, deletedArchitecturePaths, latestContentByPath);

		// Sorted paths make the order repeatable, and architectures is built in the same order, so
		// index i pairs content with path i.
		List<String> uniformPaths = CollectionUtils.sort(latestContentByPath.keySet());
		List<String> architectures = CollectionUtils.map(uniformPaths, latestContentByPath::get);
		// Example: a skipped commit uploads A and deletes B, then the copied commit uploads B; the
		// result lists paths [A, B] and no deletions, because the upload of B took it out of the
		// deleted set.
		ArchitectureUploadInfo newArchitectureUpload = new ArchitectureUploadInfo(
				latestArchitectureUpload.getUsername(),
				latestArchitectureUpload.getMessage(), uniformPaths, architectures,
				CollectionUtils.sort(deletedArchitecturePaths));

		// Reads at the branch head and writes at the commit's own timestamp, so the upload lands
		// as a commit at its original time.
		HistoryAccessOption historyAccess = HistoryAccessOption.readHeadWriteTimestamp(copyCommit.getBranchName(),
				copyCommit.getTimestamp());

		// The parent is set explicitly to the previously kept commit; without parents the commit
		// is written as the start of its branch.
		if (!copyCommit.getParentCommits().isEmpty()) {
			historyAccess.setExplicitParentCommit(copyCommit.getFirstParentCommit().getBranchName(),
					copyCommit.getFirstParentCommit().getTimestamp());
		}

		// The index wraps a store that writes into outputStore, so setCommitInfo records the
		// merged upload there.
		ExternalArchitectureUploadIndex index = new ExternalArchitectureUploadIndex(historyAccess.createStore(outputStore,
				ExternalArchitectureUploadIndexMinimizer.EXTERNAL_ARCHITECTURE_UPLOAD_INDEX_SCHEMA));
		index.setCommitInfo(newArchitectureUpload);
	}

	/**
	 * Reads the commit info at the commit's branch and timestamp, folds its deletions and uploads
	 * into the two accumulators, and returns the info unchanged.
	 */
	private static ArchitectureUploadInfo updateArchitectureChanges(ParentedCommitDescriptor commit,
			IStore inputStore, Set<String> deletedArchitecturePaths,
			Map<String, String> latestArchitectureContent) throws StorageException {
		ExternalArchitectureUploadIndex index = new ExternalArchitectureUploadIndex(HistoryAccessOption.readTimestamp(commit.getBranchName(),
				commit.getTimestamp())
				.createStore(inputStore, ExternalArchitectureUploadIndexMinimizer.EXTERNAL_ARCHITECTURE_UPLOAD_INDEX_SCHEMA));

		ArchitectureUploadInfo commitInfo = index.getCommitInfo();

		// Deletions are applied first and uploads second, so a path both deleted and uploaded in
		// one commit ends up uploaded.
		deletedArchitecturePaths.addAll(commitInfo.getDeletedArchitectures());
		CollectionUtils.removeAll(latestArchitectureContent.keySet(), commitInfo.getDeletedArchitectures());
		// getUniformPaths and getArchitectures are parallel lists, where index i pairs a path with
		// its content.
		for (int i = 0; i < commitInfo.getUniformPaths().size(); i++) {
			String uniformPath = commitInfo.getUniformPaths().get(i);
			String content = commitInfo.getArchitectures().get(i);

			deletedArchitecturePaths.remove(uniformPath);
			latestArchitectureContent.put(uniformPath, content);
		}
		return commitInfo;
	}

	/**
	 * commit is the last kept commit for the same branch and partition, or null when there is none
	 * yet, in which case the time-based modes keep the commit.
	 */
	private static boolean shouldAddCommit(long commitTimestamp, EExternalDataExportGranularity exportGranularity,
			CommitDescriptor commit) {
		switch (exportGranularity) {
			case DISCARD_ALL:
				return false;
			case KEEP_ALL:
				return true;
			case KEEP_DAILY:
				// one day in milliseconds
				return commit == null || commitTimestamp - commit.getTimestamp() > 86400000L;
			case KEEP_WEEKLY:
				// one week in milliseconds
				return commit == null || commitTimestamp - commit.getTimestamp() > 604800000L;
			default:
				// Any granularity constant not handled above fails here instead of silently
				// keeping or dropping commits.
				throw new AssertionError("Invalid/unknown operation " + exportGranularity);
		}
	}

	/**
	 * Options are checked in list order, and the first applicable one wins.
	 */
	private static EExternalDataExportGranularity determineGranularity(List<ExternalUploadExportOption> options,
																	   String branchName, @Nullable String partition, long timestamp) {
		for (ExternalUploadExportOption option : options) {
			if (option.isApplicableFor(branchName, partition, timestamp)) {
				return option.getGranularity();
			}
		}
		return EExternalDataExportGranularity.KEEP_ALL;
	}

	/**
	 * Keeps only the export options that apply to the given target, either external data or
	 * architectures.
	 */
	private List<ExternalUploadExportOption> geApplicableExternalUploadExportOptions(
			EExternalDataExportTarget target) {
		return CollectionUtils
				.filter(parameters.getBackupExportOptions().getExternalUploadExportOptions(),
						(option) -> option.isApplicableFor(target));
	}

	/**
	 * Returns all stores that are backed up, given the given data export options and the given schema.
	 */
	private Set<String> getStoresToBackup(IndexSchema indexSchema) {
		// A store is included only if its schema entry has the BACKUP option and is not excluded
		// by the session or Git info flags, which each affect only their own index class.
		Set<String> storesToBackup = new HashSet<>();
		for (String storeName : indexSchema.getEntryNames()) {
			SchemaEntry entry = indexSchema.getEntry(storeName);
			if (!parameters.getBackupExportOptions().isIncludePendingExternalUploadSessions()
					&& ExternalAnalysisImportSessionIndex.class.getName().equals(entry.getIndexClass())) {
				continue;
			}

			if (!parameters.getBackupExportOptions().isIncludeGitLabelingInfo()
					&& GitRepositoryInfoIndex.class.getName().equals(entry.getIndexClass())) {
				continue;
			}

			if (!entry.getStorageOptions().contains(EStorageOption.BACKUP)) {
				continue;
			}
			storesToBackup.add(storeName);
		}
		return storesToBackup;
	}

	/** Writes the custom external metric definitions to the specified zip output stream. */
	private static void writeExternalMetricsDefinitions(ZipArchiveOutputStream zipOutputStream,
			ExternalMetricsDescriptionIndex externalMetricsIndex) throws IOException, StorageException {
		// All metric descriptions go into one JSON entry at a fixed path.
		String json = JsonUtils.serializeToJSON(externalMetricsIndex.getAllMetrics());
		writeByteArrayToZipFile(zipOutputStream, json.getBytes(), "custom-external-metrics/metric-entries.json");
	}

	/** Writes the custom external finding group and description definitions to the specified zip output stream. */
	private static void writeExternalFindingsDefinitions(ZipArchiveOutputStream zipOutputStream,
			ExternalFindingsGroupDescriptionIndex index) throws IOException, StorageException {
		// Each custom findings tool gets one descriptions entry and one groups entry, at paths
		// taken from BackupReader so that reader and writer use the same layout.
		for (EAnalysisTool analysisTool : EAnalysisTool.CUSTOM_FINDINGS_TOOLS) {
			String descriptionStoragePath = BackupReader.getExternalFindingDescriptionsPath(analysisTool);
			String groupStoragePath = BackupReader.getExternalFindingGroupsPath(analysisTool);

			String descriptionsJson = JsonUtils.serializeToJSON(index.getDescriptions(analysisTool));
			writeByteArrayToZipFile(zipOutputStream, descriptionsJson.getBytes(), descriptionStoragePath);

			String groupsJson = JsonUtils.serializeToJSON(index.getGroups(analysisTool));
			writeByteArrayToZipFile(zipOutputStream, groupsJson.getBytes(), groupStoragePath);
		}
	}

	/** Writes bytes directly to a file entry of the given zip output stream.*/
	public static void writeByteArrayToZipFile(ZipArchiveOutputStream zipOutputStream, byte[] data, String storagePath)
			throws IOException {
		// The entry is opened, filled and closed in one step, leaving the zip stream open for
		// further entries.
		ZipArchiveEntry zipEntry = new ZipArchiveEntry(storagePath);
		zipOutputStream.putArchiveEntry(zipEntry);
		zipOutputStream.write(data);
		zipOutputStream.closeArchiveEntry();
	}

	/** Stores at most one commit per branch and per branch+partition. */
	private static class ByBranchAndPartitionCommitManager {

		/**
		 * Keyed by the (branch, partition) pair; the partition is null for architecture uploads.
		 */
		private final Map<ImmutablePair<String, String>, ParentedCommitDescriptor> commitByBranchAndPartition =
				new HashMap<>();
		/**
		 * Last kept commit per branch, whatever its partition.
		 */
		private final Map<String, ParentedCommitDescriptor> commitByBranch = new HashMap<>();

		public ParentedCommitDescriptor getByBranchAndPartition(String branch, String partition) {
			return commitByBranchAndPartition.get(new ImmutablePair<>(branch, partition));
		}

		public ParentedCommitDescriptor getByBranch(String branch) {
			return commitByBranch.get(branch);
		}

		/**
		 * Both maps are updated together, so getByBranch returns the most recent commit set on
		 * that branch in any partition.
		 */
		public void setCommit(String branch, String partition, ParentedCommitDescriptor commit) {
			commitByBranchAndPartition.put(new ImmutablePair<>(branch, partition), commit);
			commitByBranch.put(branch, commit);
		}
	}
}
