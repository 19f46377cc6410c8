/*
 * Polls SAP for the state of each asynchronous ABAP export recorded in a global index and acts on
 * that state. execute opens the global storage and stops at once in shadow mode. Otherwise it
 * loads the server option index, the global SAP connection option and the export index into fields
 * that every helper reads, then passes each scheduled export to processScheduledExport. An export
 * is dropped from the index when its configuration is gone, it waited too long, it aborted or it
 * returned no usable zip. A fetched zip becomes a full repository update, and a pending job is
 * left for the next run.
 */
package com.melnevo.index.repository.sap.abapsystem;

import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.repository.sap.abapsystem.rfc.AsynchronousAbapExportFetcher;
import com.melnevo.index.repository.sap.abapsystem.rfc.EScheduledJobState;

import java.time.Duration;
import java.time.Instant;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.option.ShadowModeOption;
import org.solmerio.engine.index.project.ProjectConnectorStatus.EConnectorStatus;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Runs periodically to check for terminated asynchronous export jobs, then
 * downloads their results, removes the scheduled jobs from the index trigger
 * list and schedules repository updates.
 */
public class AsynchronousAbapUpdateTrigger extends OptionScheduledTriggerBase {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * This field and the three below are set anew by each execute call, so the private helpers
     * only work after execute has filled them.
     */
    private SchemaAwareStorageSystem globalStorageSystem;

    private GlobalSapSystemConnectionOption globalSapConnectionOption;

    private ServerOptionIndex serverOptionIndex;

    private AsynchronousAbapExportIndex asynchronousAbapExportIndex;

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute() throws StorageException {
        globalStorageSystem = indexLayer.openGlobalStorageSystem();
        // In shadow mode no index is opened and no export is touched.
        if (ShadowModeOption.isShadowModeEnabled(globalStorageSystem)) {
            return;
        }

        serverOptionIndex = globalStorageSystem.openGlobalIndex(ServerOptionIndex.class);
        // Its maxAsynchronousWaitHours sets the timeout used in removeJobsWaitingForLongTime.
        globalSapConnectionOption = ServerOptionRegistry.getInstance().getServerOption(GlobalSapSystemConnectionOption.OPTION_NAME, GlobalSapSystemConnectionOption.class, serverOptionIndex);
        asynchronousAbapExportIndex = globalStorageSystem.openGlobalIndex(AsynchronousAbapExportIndex.class);

        // Only RepositoryException is caught per export; a StorageException ends this run and
        // leaves the remaining exports for the next one.
        for (AsynchronousAbapExport scheduledExport : asynchronousAbapExportIndex.getAllScheduledAbapExports()) {
            try {
                processScheduledExport(scheduledExport);
            } catch (RepositoryException e) {
                LOGGER.error("Error when fetching result for scheduled export " + scheduledExport, e);
            }
        }
    }

    /** Processes a single scheduled export. */
    private void processScheduledExport(AsynchronousAbapExport scheduledExport) throws StorageException, RepositoryException {

        // Null when no connection is configured for the id, which shouldFetchFromSapSystem treats
        // as a leftover entry.
        AbapSystemDescription abapSystemDescription = AbapSystemDescription.getInstanceFromOptionIndex(scheduledExport.configurationId, serverOptionIndex);
        if (!shouldFetchFromSapSystem(abapSystemDescription, scheduledExport)) {
            return;
        }
        AsynchronousAbapExportFetcher exportFetcher = new AsynchronousAbapExportFetcher(scheduledExport.configurationId, abapSystemDescription, globalSapConnectionOption, scheduledExport.jobUnitId, scheduledExport.isBgRfcJob);
        // The timeout check runs before the state query; even if it removes the entry, processing
        // of this export continues below.
        removeJobsWaitingForLongTime(scheduledExport);
        EScheduledJobState jobState = exportFetcher.getJobState();
        // BGRFC_NOT_FOUND has no break, so it falls through and is handled like
        // BATCH_NO_STATE_AVAILABLE.
        switch (jobState) {
            case BGRFC_NOT_FOUND:
                /*
                 * In this state the bgRFC process is no longer known, so we try to
                 * query the results in case they were saved somewhere.
                 */
            case BATCH_NO_STATE_AVAILABLE:

                updateRepositoryIfResultIsAvailable(scheduledExport, exportFetcher, abapSystemDescription);
                break;
            case BGRFC_ABORTED:
                /*
                 * The scheduled job was aborted with errors and will never finish,
                 * so we delete the scheduled export and stop querying it.
                 */
                String error = "Execution of scheduled ABAP export on SAP system aborted with errors, probably a roll back occurred";
                // The entry is removed before the status is written, so a failed status write
                // cannot keep the export polled.
                processErrorAndAbortFurtherQuerying(scheduledExport, error);
                setConnectionStatus(scheduledExport.configurationId, EConnectorStatus.ERROR, error);
                break;
            case BGRFC_PENDING:
                /*
                 * The job is still pending; nothing to do until it reaches a
                 * finished or error state.
                 */
                break;
            default:
                // Reuses the error variable declared in the BGRFC_ABORTED case, since all cases of
                // a switch share one scope.
                error = "Unknown EScheduledJobState: " + jobState;
                // The error status is recorded before CCSMAssert.fail is called.
                setConnectionStatus(scheduledExport.configurationId, EConnectorStatus.ERROR, error);
                CCSMAssert.fail(error);
        }
    }

    private void setConnectionStatus(String sapSystemName, EConnectorStatus status, String message) {
        try {
            // The message is prefixed with the simple name of AbapFullSynchronizeTrigger; a failed
            // save is only logged as a warning, so status writes never interrupt processing.
            AbapConnectorHealthStatusPersister.setConnectionStatus(indexLayer, sapSystemName, status, AbapFullSynchronizeTrigger.class.getSimpleName() + ": " + message);
        } catch (StorageException e) {
            LOGGER.warn("Could not save connection status to SAP System " + sapSystemName + ": " + e);
        }
    }

    /**
     * Returns true if {@code fetchFromSapSystem} is {@code true} in
     * {@code abapSystemDescription}.
     */
    private boolean shouldFetchFromSapSystem(AbapSystemDescription abapSystemDescription, AsynchronousAbapExport scheduledExport) throws StorageException {
        // A missing configuration removes the entry and returns false, so nothing is fetched for
        // it.
        if (abapSystemDescription == null) {
            LOGGER.error("No SAP connection configured for id " + scheduledExport.configurationId + ". Removing leftover scheduled export.");
            deleteFromIndex(scheduledExport);
            return false;
        }
        // When this is false, the entry stays in the index and is checked again on every run.
        return abapSystemDescription.fetchFromSapSystem;
    }

    /** Only downloads results and updates repository if a result is available */
    private void updateRepositoryIfResultIsAvailable(AsynchronousAbapExport scheduledExport, AsynchronousAbapExportFetcher exportFetcher, AbapSystemDescription abapSystemDescription) throws StorageException, RepositoryException {
        boolean hasResult = exportFetcher.execute();
        // Without a result the entry is kept, so the fetch is retried on the next scheduled run.
        if (!hasResult) {
            LOGGER.debug(() -> "Result fetched for export " + scheduledExport.toString() + " is not present.");
            return;
        }
        LOGGER.debug(() -> "Got result for " + scheduledExport.toString() + ".");
        updateAbapGitRepository(exportFetcher.getZipContent(), scheduledExport, abapSystemDescription);
        // Reached only if updateAbapGitRepository returns normally; if it throws, the entry stays
        // and the result is fetched again next run.
        deleteFromIndex(scheduledExport);
    }

    /**
     * Updates the local Melnevo repository with the files that were exported
     * from the SAP system prior.
     */
    private void updateAbapGitRepository(byte[] zipContent, AsynchronousAbapExport scheduledExport, AbapSystemDescription abapSystemDescription) throws StorageException {
        // A null or empty zip ends polling for this export with an error log instead of starting
        // an update.
        if (zipContent == null) {
            String warning = "returned zip content is null";
            processErrorAndAbortFurtherQuerying(scheduledExport, warning);
            return;
        } else if (zipContent.length == 0) {
            String warning = "returned zip content is empty";
            processErrorAndAbortFurtherQuerying(scheduledExport, warning);
            return;
        }

        AbapRepositoryUpdater repositoryUpdater = new AbapRepositoryUpdater(scheduledExport.configurationId, abapSystemDescription.enableArchive, abapSystemDescription.clearTestCoverage, serverOptionIndex, globalStorageSystem, indexLayer);
        // The zip is stored as the working file first, because updateRepository performs the full
        // update from it.
        repositoryUpdater.saveWorkingFile(zipContent, EUpdateMode.FULL);
        try {
            // Status changes reported by the updater are forwarded to the connection status of
            // this configuration.
            repositoryUpdater.updateRepository(EUpdateMode.FULL, (status, message) -> setConnectionStatus(scheduledExport.configurationId, status, message));
        } catch (GitBridgeException e) {
            // The error status is recorded, then a StorageException is thrown, which the loop in
            // execute does not catch.
            setConnectionStatus(scheduledExport.configurationId, EConnectorStatus.ERROR, e.getMessage());
            throw new StorageException("Unable to update Git repository", e);
        }

    }

    /** Deletes the {@link AsynchronousAbapExport} from the index. */
    private void deleteFromIndex(AsynchronousAbapExport scheduledExport) throws StorageException {
        asynchronousAbapExportIndex.removeScheduledAbapExport(scheduledExport);
    }

    /**
     * Rejects bgRFC background jobs that were scheduled for too long.
     */
    private void removeJobsWaitingForLongTime(AsynchronousAbapExport scheduledExport) throws StorageException {
        // Example: with maxAsynchronousWaitHours 24 the limit is 86400 seconds, so a job scheduled
        // 25 hours ago (90000 seconds) is removed; 3600L makes the product a long.
        long waitTimeSeconds = Duration.between(scheduledExport.scheduleTime, Instant.now()).getSeconds();
        if (waitTimeSeconds > globalSapConnectionOption.maxAsynchronousWaitHours * 3600L) {
            processErrorAndAbortFurtherQuerying(scheduledExport, "was scheduled more than " + globalSapConnectionOption.maxAsynchronousWaitHours + " hours ago");
        }
    }

    /**
     * Calls {@link #deleteFromIndex} and logs an error so that the abap job id
     * will not be queried anymore
     */
    private void processErrorAndAbortFurtherQuerying(AsynchronousAbapExport scheduledExport, String errorMessage) throws StorageException {
        // Removal comes first so the job is no longer queried, and the log line names its key for
        // lookup in the SAP system.
        deleteFromIndex(scheduledExport);
        LOGGER.error("ABAP export background job " + scheduledExport.getKey() + " " + errorMessage + " - Will not be queried anymore. Check in SAP system for errors.");
    }

}
