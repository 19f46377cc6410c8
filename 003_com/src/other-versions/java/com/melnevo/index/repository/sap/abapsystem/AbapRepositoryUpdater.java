package com.melnevo.index.repository.sap.abapsystem;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.gitbridge.abap.AbapGitImporter;
import com.melnevo.index.gitbridge.abap.AbapGitImporterUtils;
import com.melnevo.index.gitbridge.abap.UpdateResult;
import com.melnevo.index.sap.SapSystemUpdateIndex;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.errors.LockFailedException;

/**
 * Triggers an update of ABAP sources stored in a Git repository. Updating happens in the following steps:
 *
 * <ol>
 *     <li>data are received from the SAP system and persisted in a ZIP file located in the working subdirectory of the melnevo (working) directory</li>
 *     <li>an {@link AbapGitImporter} imports the updated ABAP sources into a Git repository located in a Git subfolder of the melnevo (working) directory</li>
 *     <li>the processed ZIP files are archived in the archive subdirectory in the melnevo (working) directory, if archiving is enabled, or deleted otherwise</li>
 *     <li>the projects belonging to the SAP system configuration are updated</li>
 * </ol>
 */
public class AbapRepositoryUpdater {

	private static final String WORKING_DIR = "working";

	private static final String GIT_DIR = "git";

	/** Name/key of the account credentials used to store git credentials. */
	public static final String ABAP_REPOSITORY_ACCOUNT_CREDENTIALS = "ABAP Repositories";
	private static final String ARCHIVE_DIR = "archive";
	final static String FILENAME_FORMAT = "abap_export_%s_%s_%s.zip";
	/**
	 * Configuration Id, used for locating the repository and for identifying error messages.
	 */
	private final String configurationId;
	/** ServerOption index for retrieving data from configuration. */
	private final ServerOptionIndex serverOptionIndex;
	/** {@link SapSystemUpdateIndex} database to manage states of the update process. */
	private final SapSystemUpdateIndex sapSystemUpdateIndex;
	/** Index for external credentials storage, used to generate credentials for file access. */
	private final ExternalCredentialsIndex externalCredentialsIndex;
	/** flag if zip archiving was enabled. */
	private final boolean isArchiveEnabled;
	/** If set to {@code true}, only deltas should be used. */
	private final boolean isAllDelta;
	private static final Logger LOGGER = LogManager.getLogger();
	private final String exportHistoryId;
	private final IndexLayer indexLayer;

	public AbapRepositoryUpdater(String configurationId, boolean isArchiveEnabled, boolean isAllDelta,
								 ServerOptionIndex serverOptionIndex,
								 SchemaAwareStorageSystem globalStorageSystem, IndexLayer indexLayer) throws StorageException {
		this.configurationId = configurationId;
		this.serverOptionIndex = serverOptionIndex;
		this.isArchiveEnabled = isArchiveEnabled;
		this.isAllDelta = isAllDelta;
		this.externalCredentialsIndex = globalStorageSystem.openGlobalIndex(ExternalCredentialsIndex.class, null);
		// The identifier is looked up or created at the connector's root location, which is the
		// empty sub path.
		this.exportHistoryId = AbapRepositoryUtil.getOrCreateRepositoryIdentifier(buildRepositoryLocation(""), configurationId);
		this.sapSystemUpdateIndex = globalStorageSystem.openGlobalIndex(SapSystemUpdateIndex.class, null);
		this.indexLayer = indexLayer;
	}

	/**
	 * Perform the actual repository update of an ABAP repository.
	 * <p>
	 * On success the zip file will be archived (if archiving is enabled).
	 *
	 * @throws GitBridgeException if the repository cannot be updated properly.
	 */
	public UpdateResult updateRepository(EUpdateMode updateMode)
			throws StorageException, GitBridgeException {
		UpdateResult lastResult = UpdateResult.nothingUpdated();
		String updateId = registerSapSystemUpdate();
		CanonicalFile repositoryLocation = buildRepositoryLocation(GIT_DIR);
		// Checked before the importer runs, since the importer may create the directory.
		boolean isNewRepository = !repositoryLocation.exists();
		try (AbapGitImporter abapGitImporter = createImporter(repositoryLocation)) {
			CanonicalFile workingDir = buildRepositoryLocation(WORKING_DIR);
			FileSystemUtils.ensureDirectoryExists(workingDir);
			// Exports are applied oldest first, so later exports build on the commits of earlier
			// ones.
			for (CanonicalFile zipFile : AbapGitImporterUtils.getSortedExportZips(workingDir)) {
				UpdateResult result = abapGitImporter.updateRepository(zipFile);
				// archive ZIP file if archive mode is enabled
				// if a commit was performed, archive whenever archiving is enabled
				archiveOrDeleteZipFile(zipFile, result.isAnyCommitPerformed(), updateMode.archiveUnmodifiedExports);
				// rely on the last result to provide information on update
				// if a commit was successfully performed
				if (result.isAnyCommitPerformed()) {
					// A committing result replaces the previous one. A non-committing result only
					// carries its SAP version forward, so the commit time of the last commit is
					// kept.
					lastResult = result;
				} else if (result.getSapVersion().isPresent()) {
					lastResult = lastResult.withSapVersion(result.getSapVersion().get());
				}
			}
		} catch (JGitInternalException e) {
			// A lock held by another process is only logged. The update ends as if nothing was
			// committed, and unprocessed ZIPs stay for the next run.
			if (e.getCause() instanceof LockFailedException) {
				LOGGER.warn("Can't perform update of ABAP sources for SAP system configuration " + configurationId +
						" since the Git repository at " + repositoryLocation + " is currently locked. The most likely reason" +
						" is a second active instance of Melnevo which is accessing the same Git repository location. You" +
						" may consider to configure the SAP system connection only in one instance or use separate working" +
						" directories in the two Melnevo instances.", e);
			} else {
				throw createIdentifiableException("Unexpected internal JGit error when updating Git repository for ABAP sources.", e);
			}
		} catch (IOException e) {
			throw new GitBridgeException(e);
		} finally {
			// Runs even on failure, so the registered update is always moved to updating or
			// canceled.
			updateSapSystemProjects(updateId, lastResult, repositoryLocation);
		}
		// Only generate the credentials after the first update of a newly created ABAP repository.
		if (isNewRepository && !isAbapAccountCredentialsExisting()) {
			generateAccountCredentials(repositoryLocation);
		}
		return lastResult;
	}

	// separated from updateRepository(updateMode) to enable mocking
	@VisibleForTesting
	protected AbapGitImporter createImporter(CanonicalFile repositoryLocation) throws GitBridgeException {
		// Positional values are passed unchanged to the importer.
		return new AbapGitImporter(repositoryLocation, "nomail.com", 180, isAllDelta);
	}

	/** Persists the zipContent as a file in the working directory for further processing. */
	public CanonicalFile saveWorkingFile(byte[] zipContent, EUpdateMode updateMode) throws StorageException {
		CanonicalFile zipFile = null;
		// The file name includes mode, history id and timestamp, so the ordering in
		// getSortedExportZips can follow export order.
		String fileName = AbapRepositoryUtil.createZipFileName(updateMode, exportHistoryId, LocalDateTime.now());
		try {
			zipFile = new CanonicalFile(buildRepositoryLocation(WORKING_DIR), fileName);
			FileSystemUtils.writeFileBinary(zipFile, zipContent);
			return zipFile;
		} catch (StorageException | IOException e) {
			throw createIdentifiableException("Unable to write temporary Zip file " + fileName, e);
		}
	}

	private String prependConfigurationId(String message) {
		return configurationId + ": " + message;
	}

	private StorageException createIdentifiableException(String message, Throwable cause) {
		return new StorageException(prependConfigurationId(message), cause);
	}

	@VisibleForTesting
	protected CanonicalFile buildRepositoryLocation(String subPath) throws StorageException {
		return AbapRepositoryUtil.buildRepositoryLocation(configurationId, subPath, serverOptionIndex);
	}

	private void archiveOrDeleteZipFile(CanonicalFile zipFile, boolean modified, boolean archiveUnmodifiedExports)
			throws StorageException {
		if (shouldBeArchived(modified, archiveUnmodifiedExports)) {
			try {
				AbapGitImporterUtils.archiveAbapZip(zipFile, modified, buildRepositoryLocation(ARCHIVE_DIR));
			} catch (GitBridgeException e) {
				throw createIdentifiableException("Unable to archive processed file " + zipFile.getName(), e);
			}
		} else {
			try {
				FileSystemUtils.deleteFile(zipFile);
			} catch (IOException e) {
				throw createIdentifiableException("Unable to delete processed file " + zipFile.getName(), e);
			}
		}
	}

	/**
	 * Archives the oldest export zip. Must only be called under the assumption that this is necessary, i.e. that there
	 * are exports to be archived before deletion would be used as fallback.
	 */
	protected void archiveOldestZip() throws StorageException {
		try {
			// Sorted oldest first, so findFirst returns the oldest export. If the directory holds
			// no export, nothing happens.
			var oldestZip = AbapGitImporterUtils.getSortedExportZips(buildRepositoryLocation(WORKING_DIR)).stream().findFirst();
			if (oldestZip.isPresent()) {
				// Passed as modified with archiving of unmodified exports forced. It is still
				// deleted instead if archiving is disabled.
				archiveOrDeleteZipFile(oldestZip.get(), true, true);
			}
		} catch (IOException e) {
			throw new StorageException("Could not archive oldest zip from working directory", e);
		}
	}

	private boolean isAbapAccountCredentialsExisting() throws StorageException {
		return externalCredentialsIndex.getExternalCredentials(ABAP_REPOSITORY_ACCOUNT_CREDENTIALS) != null;
	}

	private void generateAccountCredentials(CanonicalFile repositoryLocation) throws StorageException {
		// saved in sap.abap.system/ folder, i.e. parent of Git-repo location
		CanonicalFile sapAbapSystemDir = repositoryLocation.getParentFile().getParentFile();
		// keyValue is URL for account datatype filesystem
		ExternalCredentials externalCredentials = new ExternalCredentials(ABAP_REPOSITORY_ACCOUNT_CREDENTIALS,
				sapAbapSystemDir.toPath().toUri().toString());
		externalCredentialsIndex.setExternalCredentials(externalCredentials);
	}

	/**
	 * Disabled archiving always means deletion. Otherwise unmodified exports are archived only
	 * when the update mode asks for it.
	 */
	private boolean shouldBeArchived(boolean modified, boolean archiveUnmodifiedExports) {
		if (!isArchiveEnabled) {
			return false;
		}

		if (archiveUnmodifiedExports) {
			return true;
		} else {
			return modified;
		}
	}

	public String getExportHistoryId() {
		return exportHistoryId;
	}

	/** Registers an update in the {@link SapSystemUpdateIndex}; an existing update ID is reused if present. */
	@VisibleForTesting
	protected String registerSapSystemUpdate() throws StorageException {
		// Reusing a pending update ID keeps repeated runs on one update record until it is
		// finished or canceled.
		var updateId = sapSystemUpdateIndex.getUpdateId(configurationId);
		if (updateId.isPresent()) {
			return updateId.get();
		} else {
			String newUpdateId = SapSystemUpdateIndex.generateUpdateId();
			sapSystemUpdateIndex.setStateToInitiated(configurationId, newUpdateId);
			return newUpdateId;
		}
	}

	@VisibleForTesting
	protected void updateSapSystemProjects(String updateId, UpdateResult lastResult, File repositoryLocation)
			throws StorageException {
		if (lastResult.isAnyCommitPerformed()) {
			// The commit time is present whenever a commit was performed.
			sapSystemUpdateIndex.setStateToUpdating(configurationId, updateId, lastResult.getCommitTime().get());
			// If no project is found by configuration ID, projects are looked up by repository
			// location as a fallback.
			boolean anyProjectUpdated = AbapProjectUtils.updateProjects(configurationId, indexLayer);
			if (!anyProjectUpdated) {
				AbapProjectUtils.updateProjects(repositoryLocation, indexLayer);
			}
		} else {
			// An update without any commit is canceled, so a later run starts a fresh update ID.
			sapSystemUpdateIndex.setStateToCanceled(configurationId, updateId);
		}
	}

	public void cancelUpdates() throws StorageException {
		Optional<String> updateId = sapSystemUpdateIndex.getUpdateId(configurationId);
		if (updateId.isPresent()) {
			sapSystemUpdateIndex.setStateToCanceled(configurationId, updateId.get());
		}
	}
}
