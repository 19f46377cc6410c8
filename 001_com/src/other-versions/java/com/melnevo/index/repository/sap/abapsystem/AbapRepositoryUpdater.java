package com.melnevo.index.repository.sap.abapsystem;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.gitbridge.abap.AbapGitImporter;
import com.melnevo.index.gitbridge.abap.AbapGitImporterUtils;
import com.melnevo.index.gitbridge.abap.UpdateResult;
import com.melnevo.index.repository.RepositoryUpdateUtils;
import com.melnevo.index.sap.SapSystemUpdateIndex;

import java.io.File;
import java.io.IOException;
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
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.errors.LockFailedException;

/**
 * Responsible for updating a local ABAP repository
 * based on existing zip files in the local repository.
 */
public class AbapRepositoryUpdater {

    private static final String WORKING_DIR = "working";
    private static final String GIT_DIR = "git";
    /**
     * Account name for storing ABAP credentials.
     */
    public static final String ABAP_REPOSITORY_ACCOUNT_CREDENTIALS = "ABAP Repositories";

    private static final String ARCHIVE_DIR = "archive";

    static final String FILENAME_FORMAT = "abap_export_%s_%s_%s.zip";

    private final String configurationId;
    private final ServerOptionIndex serverOptionIndex;
    private final SapSystemUpdateIndex sapSystemUpdateIndex;
    private final ExternalCredentialsIndex externalCredentialsIndex;
    private final boolean isArchiveEnabled;
    private final boolean isAllDelta;
    private static final Logger LOGGER = LogManager.getLogger();
    private final String exportHistoryId;
    private final IndexLayer indexLayer;

    public AbapRepositoryUpdater(String configurationId, boolean isArchiveEnabled, boolean isAllDelta,
                                 ServerOptionIndex serverOptionIndex,
                                 SchemaAwareStorageSystem globalStorageSystem,
                                 IndexLayer indexLayer) throws StorageException {
        this.configurationId = configurationId;
        this.serverOptionIndex = serverOptionIndex;
        this.isArchiveEnabled = isArchiveEnabled;
        this.isAllDelta = isAllDelta;
        externalCredentialsIndex = globalStorageSystem
                .openGlobalIndex(ExternalCredentialsIndex.class, null);
        exportHistoryId = AbapRepositoryUtil.getOrCreateRepositoryIdentifier(buildRepositoryLocation(""),
                configurationId);
        sapSystemUpdateIndex = globalStorageSystem.openGlobalIndex(SapSystemUpdateIndex.class, null);
        this.indexLayer = indexLayer;
    }

    /**
     * Iterates over all zip files per SAP system, zip files are sorted to ensure correctly ordered export processing.
     * An ABAP git importer is created that holds the git repository.
     * The importer is used to analyze each zip and to create the corresponding git commit.
     * At the end of the commit the file is archived or deleted.
     * The method ends when no more zip files are found in the directory.
     * The created {@link UpdateResult} is a structured update result of
     * the imported ABAP transports.
     *
     * @return UpdateResult or nothingUpdated, if the update was interrupted by a locked JGit Repository.
     */
    public UpdateResult updateRepository(EUpdateMode updateMode) throws StorageException, GitBridgeException {
        UpdateResult lastResult = UpdateResult.nothingUpdated();
        String updateId = registerSapSystemUpdate();
        CanonicalFile repositoryLocation = buildRepositoryLocation(GIT_DIR);
        boolean isNewRepository = !repositoryLocation.exists();

        // The importer is closed before the finally block runs, so project triggers only fire
        // after the Git repository is released.
        try (AbapGitImporter abapGitImporter = createImporter(repositoryLocation)) {
            CanonicalFile workingDir = buildRepositoryLocation(WORKING_DIR);
            FileSystemUtils.ensureDirectoryExists(workingDir);

            // Zips are processed oldest first; each one is removed from the working directory
            // right after import, so a failure part-way leaves only unprocessed zips behind.
            for (CanonicalFile zipFile : AbapGitImporterUtils.getSortedExportZips(workingDir)) {
                UpdateResult result = abapGitImporter.updateRepository(zipFile);
                archiveOrDeleteZipFile(zipFile, result.isAnyCommitPerformed(), updateMode.archiveUnmodifiedExports);
                // Only commit-producing results replace the last result; a later zip without
                // commits must not hide an earlier commit, although its SAP version is still
                // carried over.
                if (result.isAnyCommitPerformed()) {
                    lastResult = result;
                } else if (result.getSapVersion().isPresent()) {
                    lastResult = lastResult.withSapVersion(
                            result.getSapVersion().get());
                }
            }
        } catch (JGitInternalException e) {
            // A lock held by another process is logged and the update is skipped; lastResult then
            // reflects only zips imported before the failure.
            if (e.getCause() instanceof LockFailedException) {
                LOGGER.warn("Can't perform update of ABAP sources for SAP system configuration " + configurationId
                        + " since the Git repository at " + repositoryLocation
                        + " is currently locked. The most likely reason is a second active instance of Melnevo"
                        + " which is accessing the same Git repository location. You may consider to configure the"
                        + " SAP system connection only in one instance or use separate working directories in the two"
                        + " Melnevo instances.", e);
            } else {
                throw createIdentifiableException("Unexpected internal JGit error when updating Git repository for " +
                        "ABAP sources.", e);
            }
        } catch (IOException e) {
            throw new GitBridgeException(e);
        } finally {
            // Runs even on failure, so the update state is always moved to updating or canceled
            // and never left as initiated.
            updateSapSystemProjects(updateId, lastResult, repositoryLocation);
        }

        // Credentials are only created once, together with the first Git repository, and an
        // existing account is never overwritten.
        if (isNewRepository && !isAbapAccountCredentialsExisting()) {
            generateAccountCredentials(repositoryLocation);
        }

        return lastResult;
    }

    @VisibleForTesting
    protected AbapGitImporter createImporter(CanonicalFile repositoryLocation) throws GitBridgeException {
        // The numeric argument is passed to the importer unchanged; its meaning is defined there.
        return new AbapGitImporter(repositoryLocation, "nomail.com", 180, isAllDelta);
    }

    public CanonicalFile saveWorkingFile(byte[] zipContent, EUpdateMode updateMode) throws StorageException {
        CanonicalFile zipFile = null;
        String fileName = AbapRepositoryUtil.createZipFileName(updateMode,
                exportHistoryId, LocalDateTime.now());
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
        return AbapRepositoryUtil.buildRepositoryLocation(configurationId, subPath,
                serverOptionIndex);
    }

    private void archiveOrDeleteZipFile(CanonicalFile zipFile, boolean modified, boolean archiveUnmodifiedExports)
            throws StorageException {
        if (shouldBeArchived(modified, archiveUnmodifiedExports)) {
            try {
                AbapGitImporterUtils.archiveAbapZip(zipFile, modified,
                        buildRepositoryLocation(ARCHIVE_DIR));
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
     * Archives only the oldest zip of the working directory.
     */
    protected void archiveOldestZip() throws StorageException {
        try {
            Optional<CanonicalFile> oldestZip = AbapGitImporterUtils.getSortedExportZips(
                    buildRepositoryLocation(WORKING_DIR)).stream().findFirst();
            if (oldestZip.isPresent()) {
                // Passing true for both flags forces the zip into the archive as modified when
                // archiving is enabled; otherwise it is deleted.
                archiveOrDeleteZipFile(oldestZip.get(), true, true);
            }
        } catch (IOException e) {
            throw new StorageException("Could not archive oldest zip from working directory", e);
        }
    }

    private boolean isAbapAccountCredentialsExisting() throws StorageException {
        return externalCredentialsIndex.getExternalCredentials(ABAP_REPOSITORY_ACCOUNT_CREDENTIALS) != null;
    }

    /**
     * Generate account containing the location of the updated ABAP repository in the filesystem
     * which is used as a base for the analysis.
     *
     * @param repositoryLocation filesystem location where the updated ABAP
     *                           repository is stored after retrieving ABAP source code from the SAP system.
     */
    private void generateAccountCredentials(CanonicalFile repositoryLocation) throws StorageException {
        // The account points two levels above the Git directory, to the common parent of all
        // configuration directories, so every configuration shares one account.
        CanonicalFile sapAbapSystemDir = repositoryLocation.getParentFile().getParentFile();
        ExternalCredentials externalCredentials = new ExternalCredentials(ABAP_REPOSITORY_ACCOUNT_CREDENTIALS,
                sapAbapSystemDir.toPath().toUri().toString());
        externalCredentialsIndex.setExternalCredentials(externalCredentials);
    }

    /**
     * With archiving disabled, every processed zip is deleted; otherwise unmodified zips are kept
     * only when the update mode asks for it.
     */
    private boolean shouldBeArchived(boolean modified, boolean archiveUnmodifiedExports) {
        if (!isArchiveEnabled) {
            return false;
        } else if (archiveUnmodifiedExports) {
            return true;
        } else {
            return modified;
        }
    }

    public String getExportHistoryId() {
        return exportHistoryId;
    }

    @VisibleForTesting
    protected String registerSapSystemUpdate() throws StorageException {
        // In order to wait for a complete export (which can take a considerable amount of time if everything is
        // exported for the first time), update is triggered in steps.
        // During the first trigger, update ID is generated and stored in the index.
        // Only when there was an update during a subsequent trigger, the update ID is retrieved and
        // the corresponding projects are triggered in the updateSapSystemProjects method.

        // If the update ID is present, the connection is already in a state 'initiated' or 'updating'
        Optional<String> updateId = sapSystemUpdateIndex.getUpdateId(configurationId);
        // Reusing the stored ID keeps all triggers of one long-running export under a single
        // update.
        if (updateId.isPresent()) {
            return updateId.get();
        }

        String newUpdateId = SapSystemUpdateIndex.generateUpdateId();
        sapSystemUpdateIndex.setStateToInitiated(configurationId, newUpdateId);
        return newUpdateId;
    }

    @VisibleForTesting
    protected void updateSapSystemProjects(String updateId, UpdateResult lastResult, File repositoryLocation) throws StorageException {
        if (lastResult.isAnyCommitPerformed()) {
            // Only called with a commit, so the commit time is present.
            sapSystemUpdateIndex.setStateToUpdating(configurationId, updateId, lastResult.getCommitTime().get());
            String repositoryPath = UniformPathUtils.normalizeAllSeparators(repositoryLocation.getPath());
            // Projects may reference the repository as a plain path or as a "file" URI with zero,
            // one or two slashes, and each form is matched separately, so all four are scheduled.
            RepositoryUpdateUtils.extractAndScheduleAffectedTriggers(repositoryPath, indexLayer, null);

            // "file" repository type without slashes
            RepositoryUpdateUtils.extractAndScheduleAffectedTriggers("file:" + repositoryPath, indexLayer, null);
            // "file" repository type with one slash
            RepositoryUpdateUtils.extractAndScheduleAffectedTriggers("file:/" + repositoryPath, indexLayer, null);
            // "file" repository type with two slashes
            RepositoryUpdateUtils.extractAndScheduleAffectedTriggers("file://" + repositoryPath, indexLayer, null);
        } else {
            sapSystemUpdateIndex.setStateToCanceled(configurationId, updateId);
        }
    }

    /**
     * Cancels only an update already registered; with no stored ID nothing changes.
     */
    public void cancelUpdates() throws StorageException {
        Optional<String> updateId = sapSystemUpdateIndex.getUpdateId(configurationId);
        if (updateId.isPresent()) {
            sapSystemUpdateIndex.setStateToCanceled(configurationId, updateId.get());
        }
    }
}
