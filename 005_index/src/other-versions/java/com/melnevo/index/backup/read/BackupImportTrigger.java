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
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/** Trigger that reads in and imports data into Melnevo from the backup format. */
public class BackupImportTrigger extends StatusReportingTriggerBase<BackupImportStatus, BackupImportStatusIndex> {

	private static final Logger LOGGER = LogManager.getLogger();

	private ExternalCredentialsIndex externalCredentialsIndex;
	private TemporaryFileIndex fileIndex;

	public BackupImportTrigger() {
		super(BackupImportStatusIndex.class);
	}

	@Override
	protected void performAction() throws StorageException {
		try {
			externalCredentialsIndex = indexLayer.openGlobalIndex(ExternalCredentialsIndex.class);
			fileIndex = indexLayer.openGlobalIndex(TemporaryFileIndex.class);
			performImport();
		} finally {
			// The input files are deleted even when the import threw, so a failed import with
			// delete-after-import enabled cannot be retried from the same files.
			if (status.getBackupImportOptions().isDeleteAfterImport()) {
				deleteInputFiles();
			}
		}
	}

	private void performImport() {
		BackupReadingParameters parameters = new BackupReadingParameters(status.getBackupImportOptions(), indexLayer,
				tempDirectory, lockProvider);

		status.setStatusMessage("Running backup import...");

		// Each URI is imported independently; a failure in one is recorded and the loop continues
		// with the next.
		for (String importUri : status.getBackupImportOptions().getImportUris()) {
			// No resources here apart from a single InputStream that is closed in each iteration.
			try {
				IBackupTarget target = BackupTargetFactory.getTargetForUri(importUri, externalCredentialsIndex, fileIndex);

				try (InputStream inputStream = target.getInputStream()) {
					BackupReader.importBackupData(inputStream, parameters, status);

					// Runs after every successful URI, not once at the end, so sessions restored
					// by an earlier backup are scheduled even if a later URI fails.
					scheduleUnprocessedSessions();
				}
			} catch (Throwable t) {
				// Report the error in the status instead of aborting the whole trigger.
				handleFatalImportError(importUri, t);
			}
		}

		// Reached even when some URIs failed, because every per-URI error is caught inside the
		// loop.
		status.finish();
	}

	/**
	 * Finds all closed sessions that have not been integrated yet and marks them as unscheduled in their respective
	 * session indices. Also schedules the {@link DelayedExternalUploadIntegrationTrigger} which integrates these
	 * sessions.
	 */
	private void scheduleUnprocessedSessions() throws StorageException {
		boolean unprocessedSessions = false;
		for (String project : indexLayer.openProjectIndex().getAllKeys()) {
			// The non-short-circuit |= makes sure every project is processed, since each call also
			// updates that project's session index.
			unprocessedSessions |= findUnprocessedSessionsForProject(project);
		}

		// The integration trigger is scheduled only when at least one project has a session left
		// to integrate.
		if (unprocessedSessions) {
			SchedulerCommunicator.scheduleMaintenanceTrigger(DelayedExternalUploadIntegrationTrigger.class,
					"Schedule all unprocessed sessions from the backup", indexLayer);
		}
	}

	/**
	 * Records the sessions of the project that still have to be integrated as unscheduled. Returns whether there are
	 * any.
	 */
	private boolean findUnprocessedSessionsForProject(String project) throws StorageException {
		SchemaAwareStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(project);

		ExternalAnalysisImportSessionIndex sessionIndex = projectStorageSystem
				.openProjectIndex(ExternalAnalysisImportSessionIndex.class, null);
		IStore externalAnalysisRawStore = projectStorageSystem.openStoreChecked(
				"external-analysis-results", ExternalAnalysisResultIndex.class, projectStorageSystem, true,
				null);

		// The commit metadata tells which sessions have already been integrated.
		Set<String> processedIds = getProcessedSessionIds(projectStorageSystem);

		PairList<String, ExternalAnalysisSessionInfo> sessionInfos = sessionIndex.getAllSessionInfos();

		List<String> unscheduled = new ArrayList<>();

		for (Pair<String, ExternalAnalysisSessionInfo> entry : sessionInfos) {
			String sessionId = entry.getFirst();
			ExternalAnalysisSessionInfo sessionInfo = entry.getSecond();

			// Only closed sessions with stored info are considered.
			if (sessionInfo != null && !sessionInfo.isOpen()) {
				// A session whose id appears in the committed result metadata has already been
				// integrated, so keeping it would integrate it twice.
				if (processedIds.contains(sessionId)) {
					// This session has already been integrated, it can be removed.
					sessionIndex.deleteSession(sessionId);
					continue;
				}

				CommitDescriptor latestCommitOnBranch = ExternalUploadIndexModifier
						.getLastCommitOnBranch(externalAnalysisRawStore, sessionInfo.getCommit().getBranchName());
				// Uploads on a branch must be newer than its latest stored upload; a session with
				// an equal or older timestamp is dropped rather than integrated out of order.
				if (latestCommitOnBranch != null
						&& latestCommitOnBranch.getTimestamp() >= sessionInfo.getCommit().getTimestamp()) {
					LOGGER.warn("Skipping import of session " + sessionId + "(" + sessionInfo.getCommit()
							+ ") because it is older than the newest already existing upload: " + latestCommitOnBranch);
					// Sessions that are not newer than the latest upload on their branch are discarded.
					sessionIndex.deleteSession(sessionId);
					continue;
				}

				unscheduled.add(sessionId);
			}
		}

		// Replaces the whole stored unscheduled list with this scan's result, so ids not kept here
		// (including open sessions) are no longer listed as unscheduled.
		sessionIndex.setUnscheduledSessionIds(unscheduled);

		return !unscheduled.isEmpty();
	}

	/** @return a set of all session ids for which an entry in the external analysis result index exists. */
	private static Set<String> getProcessedSessionIds(SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		CommitLayeringBranchingLayer resultIndex = projectStorageSystem
				.openBranchingLayer(ExternalAnalysisResultIndex.class);

		List<ExternalAnalysisCommitInfo> commitInfos = ExternalAnalysisResultIndex.loadCommitInfos(resultIndex);
		// Commit infos without a session id are left out, so the set holds only real session ids.
		return commitInfos.stream().map(ExternalAnalysisCommitInfo::getSessionId).filter(Objects::nonNull)
				.collect(Collectors.toSet());
	}

	/** Deletes all input files (the backup files) that have been processed. */
	private void deleteInputFiles() {
		for (String importUri : status.getBackupImportOptions().getImportUris()) {
			try {
				// Delete failures are logged per URI and do not stop deletion of the remaining
				// files.
				BackupTargetFactory.getTargetForUri(importUri, externalCredentialsIndex, fileIndex).deleteBackupFile();
			} catch (IOException | SolmeRioException e) {
				LOGGER.error("Failed to delete " + importUri, e);
			}
		}
	}

	private void handleFatalImportError(String importUrl, Throwable t) {
		String message = "Failed to import from URL " + importUrl + ": " + t.toString();

		status.error(message);
		LOGGER.error(message, t);

		status.setStatus(EBackupStatus.FAILURE);

		for (BackupImportStatus.ImportProgress progress : status.getProjectProgress()) {
			if (progress.getStatus() == EBackupStatus.IN_PROGRESS) {
				progress.setStatusMessage("Aborted due to fatal error");
				progress.setStatus(EBackupStatus.FAILURE);
			}
		}

		// A file URI that failed in cloud mode likely points to a path not visible on this node,
		// so an extra hint is added to the status.
		if (importUrl.startsWith("file:") && EStartableComponent.isCloudMode()) {
			status.error(
					"Seems like this instance uses cloud deployment. In this case, either a shared directory "
							+ "between the nodes must be present or remote URLs (e.g. S3) must be used. Check the user guide for details.");
		}
	}
}
