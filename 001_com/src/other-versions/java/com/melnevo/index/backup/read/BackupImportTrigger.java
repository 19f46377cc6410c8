/*
 * Runs a backup import as a status-reporting trigger. It opens the global credential and
 * temporary-file indexes, then handles each import URI in turn: it resolves a backup target,
 * streams the target's data into the backup reader and reconciles the imported external-analysis
 * sessions of every project. A failure on one URI is recorded on the shared status, and the loop
 * moves on to the next URI. Once the import has run, whether it returned or threw, the input files
 * are deleted if the options ask for it, using the same indexes.
 */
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
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;

/**
 * Imports backups from the URIs given in the backup import options.
 */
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
			// Both indexes are kept in fields because deleteInputFiles, called from the finally
			// block, resolves the same URIs to targets again and needs them.
			externalCredentialsIndex = indexLayer.openGlobalIndex(ExternalCredentialsIndex.class);
			fileIndex = indexLayer.openGlobalIndex(TemporaryFileIndex.class);
			performImport();
		} finally {
			// Runs even when performAction throws, so input files are removed whether or not the
			// import got through; failures for single URIs are already caught inside
			// performImport.
			if (status.getBackupImportOptions().isDeleteAfterImport()) {
				deleteInputFiles();
			}
		}
	}

	private void performImport() {
		// One parameter object is shared by every URI, so each import uses the same options, index
		// layer, temp directory and lock provider.
		BackupReadingParameters parameters = new BackupReadingParameters(
				status.getBackupImportOptions(), indexLayer, tempDirectory, lockProvider);
		status.setStatusMessage("Running backup import...");
		for (String importUri : status.getBackupImportOptions().getImportUris()) {
			try {
				IBackupTarget target = BackupTargetFactory.getTargetForUri(importUri, externalCredentialsIndex, fileIndex);
				try (InputStream inputStream = target.getInputStream()) {
					BackupReader.importBackupData(inputStream, parameters, status);
					// Sessions are reconciled after each imported backup rather than once at the
					// end, so sessions from earlier backups are scheduled even if a later URI
					// fails.
					scheduleUnprocessedSessions();
				}
			} catch (Throwable t) {
				// Catching Throwable here keeps one bad backup from stopping the remaining URIs,
				// and status.finish below is still reached after such failures.
				handleFatalImportError(importUri, t);
			}
		}
		status.finish();
	}

	/**
	 * Deletes closed sessions that already have results and marks the remaining
	 * closed sessions as unscheduled, scheduling their integration if needed.
	 */
	private void scheduleUnprocessedSessions() throws StorageException {
		// Collected across all projects, so the integration trigger is scheduled at most once per
		// call, and only if some closed session lacked results.
		boolean unhandledSessions = false;
		for (String project : indexLayer.openProjectIndex().getAllKeys()) {
			SchemaAwareStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(project);
			ExternalAnalysisImportSessionIndex sessionIndex = projectStorageSystem.openProjectIndex(
					ExternalAnalysisImportSessionIndex.class, null);
			Set<String> processedIds = getProcessedSessionIds(projectStorageSystem);
			List<String> allSessionIds = sessionIndex.getAllSessionIds();
			List<String> unscheduled = new ArrayList<>();
			for (String id : allSessionIds) {
				// A session without stored info counts as closed, because the Optional falls back
				// to false; only sessions reported open are skipped untouched.
				if (sessionIndex.getSessionInfo(id)
						.map(ExternalAnalysisSessionInfo::isOpen)
						.orElse(false)) {
					continue;
				}
				if (processedIds.contains(id)) {
					sessionIndex.deleteSession(id);
					continue;
				}
				unhandledSessions = true;
				unscheduled.add(id);
			}
			// The list built for this project, possibly empty, is handed to the index. For
			// example, closed sessions a and b with only b in the results deletes b and passes
			// [a].
			sessionIndex.setUnscheduledSessionIds(unscheduled);
		}
		if (unhandledSessions) {
			SchedulerCommunicator.scheduleMaintenanceTrigger(DelayedExternalUploadIntegrationTrigger.class,
					"Schedule all unprocessed sessions from the backup", indexLayer);
		}
	}

	/**
	 * Gathers the session ids from the commit infos of the project's result index, dropping
	 * commits without a session id; the set serves the membership checks in
	 * scheduleUnprocessedSessions.
	 */
	private static Set<String> getProcessedSessionIds(SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		CommitLayeringBranchingLayer resultIndex = projectStorageSystem.openBranchingLayer(ExternalAnalysisResultIndex.class);
		List<ExternalAnalysisCommitInfo> commitInfos = ExternalAnalysisResultIndex.loadCommitInfos(resultIndex);
		return commitInfos.stream().map(ExternalAnalysisCommitInfo::getSessionId).filter(Objects::nonNull)
				.collect(Collectors.toSet());
	}

	private void deleteInputFiles() {
		// A failed delete is only logged, so the remaining URIs are still tried.
		for (String importUri : status.getBackupImportOptions().getImportUris()) {
			try {
				BackupTargetFactory.getTargetForUri(importUri, externalCredentialsIndex, fileIndex).deleteBackupFile();
			} catch (IOException | SolmeRioException e) {
				LOGGER.error("Failed to delete " + importUri, e);
			}

		}

	}

	/**
	 * Marks the whole import as FAILURE and every project progress still IN_PROGRESS as failed;
	 * progress entries that already reached another status keep it.
	 */
	private void handleFatalImportError(String importUrl, Throwable t) {
		String message = "Failed to import from URL " + importUrl + ": " + t
				.toString();
		status.error(message);
		LOGGER.error(message, t);

		status.setStatus(EBackupStatus.FAILURE);
		for (BackupImportStatus.ImportProgress progress : status.getProjectProgress()) {
			if (progress.getStatus() == EBackupStatus.IN_PROGRESS) {
				progress.setStatusMessage("Aborted due to fatal error");
				progress.setStatus(EBackupStatus.FAILURE);
			}
		}

		// A file: URI in cloud mode gets an extra hint, since the message points to a shared
		// directory or remote URLs as the way to reach the file from the nodes.
		if (importUrl.startsWith("file:") && EStartableComponent.isCloudMode()) {
			status.error("Seems like this instance uses cloud deployment. In this case, either a shared directory between the nodes must be present or remote URLs (e.g. S3) must be used. Check the user guide for details.");
		}
	}

}
