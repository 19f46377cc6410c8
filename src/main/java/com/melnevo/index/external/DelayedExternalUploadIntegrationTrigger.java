/*
 * Scans every project's import-session index for sessions that have not been scheduled yet and
 * schedules one integration job for each committed one. The job runs
 * IntegrateImportedAnalysisResultsTrigger at the commit stored in the session. A session is marked
 * as scheduled before its job is created, so repeated runs do not create a second job. Sessions
 * that are still open are not marked, so they are checked again on every later run until they are
 * committed.
 */
package com.melnevo.index.external;

import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.input.IntegrateImportedAnalysisResultsTrigger;

import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Trigger to create integration jobs for delayed integration of external uploads.
 */
public class DelayedExternalUploadIntegrationTrigger extends OptionScheduledTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Opens each project's storage system in turn. Projects with no unscheduled sessions only cost
	 * a lookup and produce no log line.
	 */
	@Override
	public void execute() throws StorageException {
		for (String project : getAllProjects()) {
			SchemaAwareStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(project);
			ExternalAnalysisImportSessionIndex sessionIndex = openSessionIndex(projectStorageSystem);

			List<String> allSessionIds = sessionIndex.getAllUnscheduledSessionIds();
			if (!allSessionIds.isEmpty()) {
				LOGGER.info("Processing sessions " + allSessionIds + " for project " + project);
			}
			for (String sessionId : allSessionIds) {
				scheduleIntegrationJob(project, sessionIndex, sessionId);
			}
		}
	}

	private List<String> getAllProjects() throws StorageException {
		// Project names are the keys of the global project index.
		return indexLayer.openProjectIndex().getAllKeys();
	}

	private static ExternalAnalysisImportSessionIndex openSessionIndex(
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		return projectStorageSystem
				.openProjectIndex(ExternalAnalysisImportSessionIndex.class, null);
	}

	private void scheduleIntegrationJob(String project, ExternalAnalysisImportSessionIndex sessionIndex,
			String sessionId) throws StorageException {
		// A session ID without a stored session info is only warned about. It is not marked, so it
		// may show up again on the next run.
		Optional<ExternalAnalysisSessionInfo> session = sessionIndex.getSessionInfo(sessionId);
		if (session.isEmpty()) {
			LOGGER.warn("Session with ID " + sessionId + " not found in session index");
			return;
		}

		// Open sessions are skipped with an error log and stay unscheduled until the user commits
		// them.
		if (session.get().isOpen()) {
			LOGGER.error("Integration of open external upload session in project " + project + " with ID "
					+ sessionId + " skipped. Please commit session to enable integration of uploaded data.");
			return;
		}

		LOGGER.info("Scheduling integration job for delayed external upload: " + session);

		// Make sure that we only schedule the job once
		if (sessionIndex.markSessionAsScheduled(session.get())) {
			// Reached only when marking succeeded. If marking returns false, the session is
			// treated as already handled and nothing is scheduled.
			JobDescriptor integrationJob = new JobDescriptor(project,
					IntegrateImportedAnalysisResultsTrigger.class, getSchedulingCommit(session.get()),
					"Scheduled to integrate external data for session " + session.get().toString());
			// The job is handed to the scheduler through the index layer rather than run here.
			SchedulerCommunicator.scheduleExternalJob(indexLayer, integrationJob);
		}
	}

	/**
	 * The integration commit is the commit stored with the session itself.
	 */
	private static CommitDescriptor getSchedulingCommit(ExternalAnalysisSessionInfo session) {
		return session.getCommit();
	}
}
