package com.melnevo.index.backup.read;

import com.melnevo.index.backup.BackupTargetFactory;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.IBackupTarget;
import com.melnevo.index.backup.StatusReportingTriggerBase;
import com.melnevo.index.backup.TemporaryFileIndex;
import com.melnevo.index.external.DelayedExternalUploadIntegrationTrigger;
import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.tools.ExternalUploadIndexModifier;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.EStartableComponent;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Import triggers read backup data from an external source ("source URI") based on the parameters persisted in the
 * import status.
 */
public class BackupImportTrigger extends StatusReportingTriggerBase<BackupImportStatus, BackupImportStatusIndex> {

	private static final Logger LOGGER = LogManager.getLogger();

	private ExternalCredentialsIndex externalCredentialsIndex;

	private TemporaryFileIndex fileIndex;

	/**
	 * Constructor.
	 */
	public BackupImportTrigger() {
		super(BackupImportStatusIndex.class);
	}

	@Override
	protected void performAction() throws StorageException {
		try {
			// Both indexes are opened before the import so that the cleanup in the finally block
			// can resolve the import URIs even if the import fails.
			externalCredentialsIndex = indexLayer.openGlobalIndex(ExternalCredentialsIndex.class);
			fileIndex = indexLayer.openGlobalIndex(TemporaryFileIndex.class);
			performImport();
		} finally {
			// delete the input files in any case, if requested
			if (status.getBackupImportOptions().isDeleteAfterImport()) {
				// Runs after both success and failure; if opening the indexes failed, the targets
				// are resolved with whichever indexes were already opened.
				deleteInputFiles();
			}
		}
	}

	/**
	 * Performs the import. Possible errors during the import are logged and the final status of the import is stored
	 * in the status object.
	 */
	private void performImport() {
		BackupReadingParameters parameters = new BackupReadingParameters(status.getBackupImportOptions(), indexLayer,
				tempDirectory, lockProvider, instanceConfiguration);

		status.setStatusMessage("Running backup import...");

		// Each URI is imported independently: a failure on one is recorded and the loop continues
		// with the next, so the final status can be FAILURE even if later URIs succeed.
		for (String importUri : status.getBackupImportOptions().getImportUris()) {
			try {
				IBackupTarget target = BackupTargetFactory.getReadTarget(importUri, externalCredentialsIndex, fileIndex);
				try (InputStream inputStream = target.getInputStream()) {
					BackupReader.importBackupData(inputStream, parameters, status);
					// Runs after every URI, not once at the end, so sessions from an earlier
					// backup are scheduled even if a later URI fails.
					scheduleUnprocessedSessions();
				}
			} catch (Throwable t) {
				handleFatalImportError(importUri, t);
			}
		}

		status.finish();
	}

	/**
	 * Schedules all unprocessed sessions from the backup.
	 */
	private void scheduleUnprocessedSessions() throws StorageException {
		boolean unprocessedSessions = false;
		for (InternalProjectId project : indexLayer.openProjectIndex().getAllInternalProjectIds()) {
			// Non-short-circuiting OR so that every project is scanned and its unscheduled session
			// list updated, even after one project already returned true.
			unprocessedSessions |= findUnprocessedSessionsForProject(project);
		}
		if (unprocessedSessions) {
			SchedulerCommunicator.scheduleMaintenanceTrigger(DelayedExternalUploadIntegrationTrigger.class,
					"Schedule all unprocessed sessions from the backup", indexLayer);
		}
	}

	/** Finds unprocessed externally uploaded session and adds them to the respective index. Returns
	 * {@code true} if there are unprocessed sessions. */
	private boolean findUnprocessedSessionsForProject(InternalProjectId project) throws StorageException {
		SchemaAwareStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(project);
		ExternalAnalysisImportSessionIndex sessionIndex = projectStorageSystem
				.openProjectIndex(ExternalAnalysisImportSessionIndex.class, null);
		IStore externalAnalysisRawStore = projectStorageSystem.openStoreChecked("external-analysis-results",
				ExternalAnalysisResultIndex.class, projectStorageSystem, true, null);
		Set<String> processedIds = getProcessedSessionIds(projectStorageSystem);
		PairList<String, ExternalAnalysisSessionInfo> sessionInfos = sessionIndex.getAllSessionInfos();
		List<String> unscheduled = new ArrayList<>();
		for (Pair<String, ExternalAnalysisSessionInfo> entry : sessionInfos) {
			String sessionId = entry.getFirst();
			ExternalAnalysisSessionInfo sessionInfo = entry.getSecond();
			// Open sessions and entries without info are left untouched and neither deleted nor
			// scheduled.
			if (sessionInfo != null && !sessionInfo.isOpen()) {
				if (processedIds.contains(sessionId)) {
					// This session has already been processed and can be deleted from the import index.
					sessionIndex.deleteSession(sessionId);
					continue;
				}
				CommitDescriptor latestCommitOnBranch = ExternalUploadIndexModifier
						.getLastCommitOnBranch(externalAnalysisRawStore, sessionInfo.getCommit().getBranchName());
				// The comparison is inclusive: a session with the same timestamp as the latest
				// upload on its branch is also dropped. Example: latest upload at 1000 and session
				// at 1000 means skipped; session at 1001 means scheduled.
				if (latestCommitOnBranch != null
						&& latestCommitOnBranch.getTimestamp() >= sessionInfo.getCommit().getTimestamp()) {
					// This session was not processed yet, but is not newer than the newest existing upload
					// on its branch, so it is skipped and deleted.
					LOGGER.warn("Skipping import of session " + sessionId + "(" + sessionInfo.getCommit()
							+ ") because it is older than the newest already existing upload: " + latestCommitOnBranch);
					sessionIndex.deleteSession(sessionId);
					continue;
				}
				unscheduled.add(sessionId);
			}
		}
		// Overwrites the previous list, so sessions not found in this pass are no longer
		// considered unscheduled.
		sessionIndex.setUnscheduledSessionIds(unscheduled);
		return !unscheduled.isEmpty();
	}

	/** Returns the session IDs of already imported sessions. */
	private static Set<String> getProcessedSessionIds(SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		CommitLayeringBranchingLayer resultIndex = projectStorageSystem
				.openBranchingLayer(ExternalAnalysisResultIndex.class);
		List<ExternalAnalysisCommitInfo> commitInfos = ExternalAnalysisResultIndex.loadCommitInfos(resultIndex);
		// Commit infos without a session ID are ignored, so they never mark a session as
		// processed.
		return commitInfos.stream()
				.map(ExternalAnalysisCommitInfo::getSessionId)
				.filter(Objects::nonNull)
				.collect(Collectors.toSet());
	}

	/** Deletes all input files of this import. */
	private void deleteInputFiles() {
		for (String importUri : status.getBackupImportOptions().getImportUris()) {
			try {
				BackupTargetFactory.getReadTarget(importUri, externalCredentialsIndex, fileIndex).deleteBackupFile();
			} catch (IOException | SolmeRioException e) {
				LOGGER.error("Failed to delete " + importUri, e);
			}
		}
	}

	/**
	 * Handles a fatal error occurring during the import: the root cause is added as an error log to the main status,
	 * the main status is set to {@link EBackupStatus#FAILURE}, and all project progress entries with
	 * {@link EBackupStatus#IN_PROGRESS} are set to {@link EBackupStatus#FAILURE} as well.
	 */
	private void handleFatalImportError(String importUrl, Throwable t) {
		String message = "Failed to import from URL " + importUrl + ": " + t.toString();
		status.error(message);
		LOGGER.error(message, t);

		status.setStatus(EBackupStatus.FAILURE);
		// Projects that already finished with SUCCESS or FAILURE keep their status; only the ones
		// still running are marked as aborted.
		for (BackupImportStatus.ImportProgress progress : status.getProjectProgress()) {
			if (progress.getStatus() == EBackupStatus.IN_PROGRESS) {
				progress.setStatusMessage("Aborted due to fatal error");
				progress.setStatus(EBackupStatus.FAILURE);
			}
		}

		// The hint is added only for file URIs in cloud mode, where a local path may not exist on
		// the node that runs the import.
		if (importUrl.startsWith("file:") && EStartableComponent.isCloudMode()) {
			status.error(
					"Seems like this instance uses cloud deployment. In this case, either a shared directory between " +
							"the nodes must be present or remote URLs (e.g. S3) must be used. Check the user guide for " +
							"details.");
		}
	}

}
