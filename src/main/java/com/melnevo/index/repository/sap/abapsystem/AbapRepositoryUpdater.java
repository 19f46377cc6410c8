/*
 * Imports the ABAP export zips of one SAP system configuration into a local Git repository. It
 * lays out working, git and archive subdirectories under the configuration's directory, and keeps
 * a persistent export history id in that directory. updateRepository registers an update, feeds
 * each zip from the working directory through an AbapGitImporter, and then archives or deletes the
 * zip. In a finally block it records the outcome in SapSystemUpdateIndex and refreshes the
 * affected projects. Zips enter the working directory through saveWorkingFile, and cancelUpdates
 * and archiveOldestZip are used by callers outside the import loop.
 */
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
import java.util.function.BiConsumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.project.ProjectConnectorStatus;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.errors.LockFailedException;

/**
 * Handles ABAP Zip import of a single repository.
 */
public class AbapRepositoryUpdater {

	private static final String WORKING_DIR = "working";
	private static final String GIT_DIR = "git";
	private static final String ABAP_REPOSITORY_ACCOUNT_CREDENTIALS = "ABAP Repositories";
	private static final String ARCHIVE_DIR = "archive";
	/**
	 * Placeholders are export history id, timestamp and a four-letter mode suffix, filled in by
	 * AbapRepositoryUtil.createZipFileName.
	 */
	static final String FILENAME_FORMAT = "abap_export_%s_%s_%s.zip";

	private final String configurationId;
	private final ServerOptionIndex serverOptionIndex;
	private final SapSystemUpdateIndex sapSystemUpdateIndex;
	private final ExternalCredentialsIndex externalCredentialsIndex;
	/**
	 * When false, processed zips are always deleted, whatever the update mode or commit outcome.
	 */
	private final boolean isArchiveEnabled;
	private final boolean isAllDelta;
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Read from, or created in, the .repository-id file under the configuration root, so it stays
	 * stable across restarts. It becomes part of every zip file name.
	 */
	private final String exportHistoryId;
	private final IndexLayer indexLayer;

	/**
	 * Creates an updater for the ABAP repository of the given SAP system configuration.
	 */
	public AbapRepositoryUpdater(String configurationId, boolean isArchiveEnabled, boolean isAllDelta,
			ServerOptionIndex serverOptionIndex, SchemaAwareStorageSystem globalStorageSystem, IndexLayer indexLayer)
			throws StorageException {
		this.configurationId = configurationId;
		this.serverOptionIndex = serverOptionIndex;
		this.isArchiveEnabled = isArchiveEnabled;
		this.isAllDelta = isAllDelta;

		this.externalCredentialsIndex = globalStorageSystem
				.openGlobalIndex(ExternalCredentialsIndex.class);
		// An empty subPath gives the configuration root, the parent of the working, git and
		// archive directories.
		this.exportHistoryId = AbapRepositoryUtil
				.getOrCreateRepositoryIdentifier(buildRepositoryLocation(""), configurationId);

		this.sapSystemUpdateIndex = globalStorageSystem
				.openGlobalIndex(SapSystemUpdateIndex.class);
		this.indexLayer = indexLayer;
	}

	/**
	 * Updates the locally existing Git repository with the export zips present in the working directory.
	 *
	 * @param repoUpdateStatusReporter can be used to set the status of a project connector.
	 */
	public UpdateResult updateRepository(EUpdateMode updateMode,
			BiConsumer<ProjectConnectorStatus.EConnectorStatus, String> repoUpdateStatusReporter)
			throws StorageException, GitBridgeException {
		// Stays the empty result if the working directory has no zips or no zip leads to a commit.
		UpdateResult lastResult = UpdateResult.nothingUpdated();

		// Registered before any work, so the finally block always has an id to move to updating or
		// canceled.
		String updateId = registerSapSystemUpdate();

		CanonicalFile repositoryLocation = buildRepositoryLocation(GIT_DIR);

		try (AbapGitImporter abapGitImporter = createImporter(repositoryLocation)) {
			CanonicalFile workingDir = buildRepositoryLocation(WORKING_DIR);

			FileSystemUtils.ensureDirectoryExists(workingDir);

			// Zips are processed in the order returned by getSortedExportZips. Each zip leaves the
			// working directory right after its import, so a failure part way leaves only the
			// unprocessed zips behind.
			for (CanonicalFile zipFile : AbapGitImporterUtils.getSortedExportZips(workingDir)) {
				UpdateResult result = abapGitImporter.updateRepository(zipFile, repoUpdateStatusReporter);
				archiveOrDeleteZipFile(zipFile, result.isAnyCommitPerformed(),
						updateMode.archiveUnmodifiedExports);

				// The result of the latest committing zip wins. A later zip without commits does
				// not replace it, but does pass on its SAP version, if present, so the newest
				// known version is reported.
				if (result.isAnyCommitPerformed()) {
					lastResult = result;
				} else {
					if (result.getSapVersion().isPresent()) {
						lastResult = lastResult.withSapVersion(result.getSapVersion().get());
					}
				}
			}

		} catch (JGitInternalException e) {
			// A lock failure is only logged, and the method goes on with whatever lastResult holds
			// at that point. Other internal JGit errors become StorageException.
			handleJGitException(repositoryLocation, e);
		} catch (IOException e) {
			throw new GitBridgeException(e);

		} finally {
			// Runs on success and on failure, so the registered update always ends as updating,
			// when a commit was made, or canceled. Project updates thus reflect commits from zips
			// processed before an exception.
			updateSapSystemProjects(updateId, lastResult, repositoryLocation);
		}

		// Credentials are only generated when the git folder exists after the import, and
		// only if no entry with this name exists yet.
		if (repositoryLocation.exists() && !isAbapAccountCredentialsExisting()) {
			generateAccountCredentials(repositoryLocation);
		}

		return lastResult;
	}

	private void handleJGitException(CanonicalFile repositoryLocation, JGitInternalException e)
			throws StorageException {
		// A LockFailedException cause means another process holds the Git repository. The run is
		// skipped with a warning, not failed.
		if (e.getCause() instanceof LockFailedException) {
			LOGGER.warn("Can't perform update of ABAP sources for SAP system configuration " + configurationId
					+ " since the Git repository at " + repositoryLocation + " is currently locked. "
					+ "The most likely reason is a second active instance of Melnevo which is accessing the same Git repository "
					+ "location. You may consider to configure the SAP system connection only in one instance or use "
					+ "separate working directories in the two Melnevo instances.", e);
		} else {
			throw createIdentifiableException(
					"Unexpected internal JGit error when updating Git repository for ABAP sources.", e);
		}
	}

	/**
	 * Creates an {@link AbapGitImporter} to import files.
	 */
	@VisibleForTesting
	protected AbapGitImporter createImporter(CanonicalFile repositoryLocation) throws GitBridgeException {
		// Overridable so tests can inject a different importer. Callers close the returned
		// importer through try-with-resources.
		return new AbapGitImporter(repositoryLocation, "nomail.com", 180, isAllDelta);
	}



	/**
	 * Saves the new zip in the working directory for a later update.
 	 */
	public CanonicalFile saveWorkingFile(byte[] zipContent, EUpdateMode updateMode) throws StorageException {
		// The current time goes into the name. Two saves in the same mode and timestamp unit would
		// produce the same file name.
		String fileName = AbapRepositoryUtil.createZipFileName(updateMode, exportHistoryId, LocalDateTime.now());
		try {
			CanonicalFile zipFile = new CanonicalFile(buildRepositoryLocation(WORKING_DIR), fileName);
			FileSystemUtils.writeFileBinary(zipFile, zipContent);
			return zipFile;
		} catch (StorageException | IOException e) {
			throw createIdentifiableException("Unable to write temporary Zip file " + fileName, e);
		}
	}

	private String prependConfigurationId(String message) {
		return configurationId + ": " + message;
	}

	/**
	 * Creates a new exception with message having the configuration ID prepended.
	 */
	private StorageException createIdentifiableException(String message, Throwable cause) {
		return new StorageException(prependConfigurationId(message), cause);
	}

	@VisibleForTesting
	protected CanonicalFile buildRepositoryLocation(String subPath) throws StorageException {
		return AbapRepositoryUtil.buildRepositoryLocation(configurationId, subPath, serverOptionIndex);
	}

	private void archiveOrDeleteZipFile(CanonicalFile zipFile, boolean modified, boolean archiveUnmodifiedExports)
			throws StorageException {
		// Deleting takes the place of archiving, so in both branches the zip leaves the working
		// directory.
		if (shouldBeArchived(modified, archiveUnmodifiedExports)) {
			try {
				AbapGitImporterUtils.archiveAbapZip(zipFile, modified, buildRepositoryLocation(ARCHIVE_DIR));
			} catch (GitBridgeException e) {
				throw createIdentifiableException("Unable to archive processed file " + zipFile.getName(), e);
			}
		} else {
			// Delete file
			try {
				FileSystemUtils.deleteFile(zipFile);
			} catch (IOException e) {
				throw createIdentifiableException("Unable to delete processed file " + zipFile.getName(), e);
			}
		}
	}

	protected void archiveOldestZip() throws StorageException {
		try {
			// Takes the first zip by the same ordering the import loop uses. An empty working
			// directory leaves nothing to do.
			Optional<CanonicalFile> oldestZip = AbapGitImporterUtils
					.getSortedExportZips(buildRepositoryLocation(WORKING_DIR)).stream().findFirst();
			if (oldestZip.isPresent()) {
				// Passing true twice makes shouldBeArchived depend only on isArchiveEnabled, so
				// the zip is archived as modified when archiving is on and deleted otherwise.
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
		// For .../sap.abap.system/<configurationId>/git this climbs two levels to the shared
		// sap.abap.system directory. The stored URI therefore covers all configurations under one
		// fixed credentials name.
		CanonicalFile sapAbapSystemDir = repositoryLocation.getParentFile().getParentFile();
		ExternalCredentials externalCredentials = new ExternalCredentials(
				ABAP_REPOSITORY_ACCOUNT_CREDENTIALS, sapAbapSystemDir.toPath().toUri().toString());
		externalCredentialsIndex.setExternalCredentials(externalCredentials);
	}

	/**
	 * Truth table: archiving disabled gives false. Enabled with archiveUnmodifiedExports gives
	 * true. Enabled without it gives the modified flag, e.g. a zip that produced no commit is
	 * deleted.
	 */
	private boolean shouldBeArchived(boolean modified, boolean archiveUnmodifiedExports) {
		if (!isArchiveEnabled) {
			return false;
		} else {
			if (archiveUnmodifiedExports) {
				return true;
			} else {
				return modified;
			}
		}
	}

	public String getExportHistoryId() {
		return exportHistoryId;
	}

	@VisibleForTesting
	protected String registerSapSystemUpdate() throws StorageException {
		return sapSystemUpdateIndex.registerSapSystemUpdate(configurationId);
	}

	@VisibleForTesting
	protected void updateSapSystemProjects(String updateId, UpdateResult lastResult, File repositoryLocation)
			throws StorageException {
		if (lastResult.isAnyCommitPerformed()) {
			// isAnyCommitPerformed is taken to mean a commit time is present, since the Optional
			// is read without checking.
			sapSystemUpdateIndex.setStateToUpdating(configurationId, updateId, lastResult.getCommitTime().get());

			boolean anyProjectUpdated = AbapProjectUtils.updateProjects(configurationId, indexLayer);
			// Falls back to matching projects by repository location when none is linked by
			// configuration id.
			if (!anyProjectUpdated) {
				AbapProjectUtils.updateProjects(repositoryLocation, indexLayer);
			}
		} else {
			sapSystemUpdateIndex.setStateToCanceled(configurationId, updateId);
		}
	}

	public void cancelUpdates() throws StorageException {
		// Locks on the SapSystemUpdateIndex class object, shared by every updater instance in the
		// JVM. The read of the update id and the cancel therefore happen as one step against other
		// code using the same lock.
		synchronized (SapSystemUpdateIndex.class) {
			Optional<String> updateId = sapSystemUpdateIndex.getUpdateId(configurationId);
			if (updateId.isPresent()) {
				sapSystemUpdateIndex.setStateToCanceled(configurationId, updateId.get());
			}
		}
	}

}
