/*
 * Schedules background integration of uploaded external analysis sessions, project by project. For
 * each project it reads the unscheduled session IDs from the project's session index. Then, while
 * holding a lock named after IntegrateImportedAnalysisResultsTrigger, it handles each session
 * against the project's persisted job queue. Sessions that are missing or still open are logged
 * and skipped. Any other session is marked as scheduled, and an integration job for its commit is
 * submitted unless the queue already holds a job with the same trigger name and commit. The public
 * static check reads the same queue for callers outside this trigger.
 */
package com.melnevo.index.external;

import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.input.IntegrateImportedAnalysisResultsTrigger;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import org.solmerio.engine.index.run.scheduling.JobQueue;
import org.solmerio.engine.index.run.scheduling.ScheduledJob;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.collections.DurableSet;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** Scheduled trigger for processing already uploaded commits in the background */
public class DelayedExternalUploadIntegrationTrigger extends OptionScheduledTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void execute() throws StorageException {
		// Projects are processed one after another, and a StorageException from any project ends
		// the run for all the projects after it.
		for (InternalProjectId project : getAllProjects()) {
			SchemaAwareStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(project);
			ExternalAnalysisImportSessionIndex sessionIndex = openSessionIndex(projectStorageSystem);

			List<String> allSessionIds = sessionIndex.getAllUnscheduledSessionIds();
			// Logging only non-empty lists avoids one line per idle project on every scheduled
			// run.
			if (!allSessionIds.isEmpty()) {
				LOGGER.info("Processing sessions " + allSessionIds + " for project " + project);
			}

			// The lock is keyed by the integration trigger's class name and held across reading
			// the queue and submitting jobs. This keeps the duplicate check and the submission
			// together for code that locks the same name. It is taken even when the session list
			// is empty.
			Lock lock = lockProvider.obtainLock(IntegrateImportedAnalysisResultsTrigger.class.getName());
			lock.lock();
			try {
				// The queue set is opened once per project and reused for the duplicate check of
				// every session in that project.
				DurableSet<ScheduledJob> jobQueue = getScheduledJobs(indexLayer, project);
				for (String sessionId : allSessionIds) {
					scheduleIntegrationJob(project, sessionIndex, sessionId, jobQueue);
				}
			} finally {
				lock.unlock();
			}
		}
	}

	private List<InternalProjectId> getAllProjects() throws StorageException {
		return indexLayer.openProjectIndex().getAllInternalProjectIds();
	}

	private static ExternalAnalysisImportSessionIndex openSessionIndex(SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		return projectStorageSystem.openProjectIndex(ExternalAnalysisImportSessionIndex.class, null);
	}

	private void scheduleIntegrationJob(InternalProjectId internalProjectId,
			ExternalAnalysisImportSessionIndex sessionIndex,
			String sessionId, DurableSet<ScheduledJob> jobQueue) throws StorageException {

		Optional<ExternalAnalysisSessionInfo> session = sessionIndex.getSessionInfo(sessionId);
		// A session ID with no stored info is skipped, and the remaining sessions of the project
		// are still handled.
		if (session.isEmpty()) {
			LOGGER.warn("Session with ID " + sessionId + " not found in session index");
			return;
		}
		PublicProjectId publicProjectId = indexLayer.resolveToPrimaryPublicProjectId(internalProjectId);
		// An open session is returned from before it is marked, so it keeps its unscheduled state.
		if (session.get().isOpen()) {
			LOGGER.error("Integration of open external upload session in project " + publicProjectId + " " +
					"with ID " + sessionId + " skipped. Please commit session to enable integration of uploaded data.");
			return;
		}

		LOGGER.info("Scheduling integration job for delayed external upload: " + session);
		// A job is considered only when marking returns true. Marking happens before the duplicate
		// check, so a session whose commit already has a queued job ends up marked without a new
		// job. For example, two closed sessions on the same commit: the first is submitted, and
		// the second is marked but skipped if that job is already in the queue.
		if (sessionIndex.markSessionAsScheduled(session.get())) {
			CommitDescriptor schedulingCommit = getSchedulingCommit(session.get());
			if (isIntegrateTriggerAlreadyScheduled(schedulingCommit, jobQueue)) {
				return;
			}
			JobDescriptor integrationJob = new JobDescriptor(internalProjectId, publicProjectId,
					IntegrateImportedAnalysisResultsTrigger.class, schedulingCommit,
					"Scheduled to integrate external data for session " + session.get());
			SchedulerCommunicator.scheduleExternalJob(indexLayer, integrationJob);
		}
	}

	private static DurableSet<ScheduledJob> getScheduledJobs(IndexLayer indexLayer, InternalProjectId project)
			throws StorageException {
		ProjectAnalysisProgressIndex projectProgressIndex =
				indexLayer.openNonHistorizedProjectIndex(
						ProjectAnalysisProgressIndex.class, indexLayer.resolveProject(project));
		return projectProgressIndex.createLocalDurableSet(JobQueue.class.getSimpleName());
	}

	/**
	 * @return whether a {@link IntegrateImportedAnalysisResultsTrigger} is already scheduled for the given commit.
	 */
	public static boolean isIntegrateTriggerAlreadyScheduled(CommitDescriptor schedulingCommit, IndexLayer indexLayer,
			InternalProjectId project) throws StorageException {

		// This public variant opens the queue itself instead of reusing one obtained under the
		// lock.
		return getScheduledJobs(indexLayer, project).stream()
				.anyMatch(job -> isIntegrateTriggerWithCommit(job, schedulingCommit));

	}

	private static boolean isIntegrateTriggerAlreadyScheduled(CommitDescriptor schedulingCommit,
			DurableSet<ScheduledJob> jobQueue) {
		return jobQueue.stream().anyMatch(job -> isIntegrateTriggerWithCommit(job, schedulingCommit));
	}

	private static boolean isIntegrateTriggerWithCommit(ScheduledJob job, CommitDescriptor schedulingCommit) {
		// A job matches only if both its trigger name equals this class name and its scheduling
		// commit equals the given commit. A queued job of another trigger on the same commit does
		// not block scheduling.
		return IntegrateImportedAnalysisResultsTrigger.class.getName()
				.equals(job.getTriggerName()) && job.getSchedulingCommit().equals(schedulingCommit);
	}

	private static CommitDescriptor getSchedulingCommit(ExternalAnalysisSessionInfo session) {
		return session.getCommit();
	}
}
