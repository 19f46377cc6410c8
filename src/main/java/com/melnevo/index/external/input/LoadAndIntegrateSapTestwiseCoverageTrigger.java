/*
 * For each SAP test queued in a global index, fetches its testwise coverage report and log from
 * the SAP server and stores them on the test entry. It then registers the report as a committed,
 * scheduled import session and schedules an integration job for it. When the server answers that
 * the report is not yet generated, the trigger registers itself to run every minute. Once the
 * queue is empty after a run, it removes that registration. Fetch failures are counted per test
 * key in a static counter, and a test is dropped from the queue at the tenth failure. Each run
 * ends by cleaning old and integrated reports from the index.
 */
package com.melnevo.index.external.input;

import com.melnevo.index.report.coverage.testwise_coverage.TestwiseCoverageReport;
import com.melnevo.index.repository.sap.abapsystem.SapTestwiseCoverageCommunicator;
import com.melnevo.index.testimpact.ManualSapTestInfo;
import com.melnevo.index.testimpact.TemporarySapTestInfoIndex;

import java.util.Collections;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.run.scheduling.PeriodicMaintenanceJobRegistry;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoReport;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Loads testwise coverage from the SAP server and starts their integration as
 * an external upload.
 */
public class LoadAndIntegrateSapTestwiseCoverageTrigger extends PrivilegedTriggerBase {

	/**
	 * Executes every minute
	 */
	private static final String MINUTELY_SCHEDULING_CRON_EXPRESSION = "* * * * *";
	/**
	 * Together with the master branch and the test's start timestamp, this partition defines the
	 * commit and partition of the import session.
	 */
	private static final String TARGET_PARTITION_FOR_COVERAGE_UPLOAD = "sap-coverage";
	private static final String TARGET_BRANCH_FOR_COVERAGE_UPLOAD = "master";
	/**
	 * Static and in memory only, so counts carry over between executions within one JVM but are
	 * not stored in the index. Keys are the tests' makeKey values.
	 */
	private static final CounterSet<String> RETRIES_COUNTER = new CounterSet<>();
	/**
	 * Counts 1 to 9 leave the test queued. The tenth failure fails the check 10 < 10, so the test
	 * is removed.
	 */
	private static final int MAX_NUMBER_OF_FAILED_RETRIES = 10;
	private static final String MESSAGE_OF_COVERAGE_UPLOAD = "Upload of testwise SAP coverage";

	@Override
	public void execute() throws SolmeRioException {
		TemporarySapTestInfoIndex sapTestIndex = indexLayer.openGlobalIndex(TemporarySapTestInfoIndex.class);

		// Errors from the fetch call are caught per test. Errors from later steps, such as reading
		// or integrating the report, propagate and end the loop for the remaining tests.
		for (ManualSapTestInfo testInfo : sapTestIndex.getTestsToBeFetched()) {
			fetchReportAndTriggerCoverageIntegration(testInfo, sapTestIndex);
		}
		// Called after the loop so the queue is read again: the minutely registration is kept as
		// long as any test is still waiting to be fetched.
		unschedulePeriodicalRetry(sapTestIndex);
		sapTestIndex.removeOldAndIntegratedReports();
	}

	private void fetchReportAndTriggerCoverageIntegration(ManualSapTestInfo sapTestInfo,
			TemporarySapTestInfoIndex sapTestIndex) throws SolmeRioException {
		SapTestwiseCoverageCommunicator sapTiaCommunicatior = new SapTestwiseCoverageCommunicator(
				sapTestInfo.getProjectId(), sapTestInfo.getExecutingUser(), indexLayer);

		Pair<String, String> reportAndLogFromSapServer;
		try {
			// In the returned pair, the first value holds either the report or a status text, and
			// the second holds the server log.
			reportAndLogFromSapServer = sapTiaCommunicatior.getCoverageReportWithLog(sapTestInfo.makeKey());
		} catch (SolmeRioException e) {
			// The return skips this test for this run only. It stays queued until the retry limit
			// is reached.
			removeFromQueueIfRetriesExceeded(sapTestInfo.makeKey(), sapTestIndex, e);
			return;
		}

		String returnedReportOrStatusMessage = reportAndLogFromSapServer.getFirst();

		// Exact match on this status text. Any other first value, even text that is not JSON, is
		// treated as a finished report.
		if (returnedReportOrStatusMessage.equals("Coverage report not yet generated.")) {
			schedulePeriodicalRetry();
		} else {
			String returnedLog = reportAndLogFromSapServer.getSecond();
			String report = returnedReportOrStatusMessage;

			LogManager.getLogger().info(returnedLog);

			if (JsonUtils.isValidJson(returnedReportOrStatusMessage)) {
				// Only valid JSON is deserialized and re-serialized. Invalid text is logged and
				// then stored and integrated unchanged.
				report = addPartialFlagToReport(returnedReportOrStatusMessage);
			} else {
				LogManager.getLogger().error("Invalid JSON in testwise coverage report.");
			}

			sapTestInfo.setReport(report);
			sapTestInfo.setLogMessagesAfterProcessing(returnedLog);
			// The entry is written back under the same key with its report and log before
			// integration starts.
			sapTestIndex.setValue(sapTestInfo.makeKey(), sapTestInfo);
			integrateCoverageReport(sapTestInfo, report);
		}
	}

	/**
	 * Always adds the information about partial coverage reports to the
	 * received coverage report (regardless of what the server says).
	 */
	private static String addPartialFlagToReport(String report) throws SolmeRioException {
		TestwiseCoverageReport testwiseCoverage = JsonUtils.deserializeFromJson(report, TestwiseCoverageReport.class);
		// Overwrites whatever partial value the server sent.
		testwiseCoverage.setPartial(true);
		return JsonUtils.serializeToJSON(testwiseCoverage);
	}

	private void integrateCoverageReport(ManualSapTestInfo sapTestInfo, String report) throws StorageException {
		InternalProjectId projectId = new InternalProjectId(sapTestInfo.getProjectId());
		ExternalAnalysisImportSessionIndex sessionIndex = indexLayer
				.openProjectIndex(projectId, ExternalAnalysisImportSessionIndex.class, null);
		ExternalAnalysisSessionInfo session = sessionIndex.createSessionInfoForCommit(
				new CommitDescriptor(TARGET_BRANCH_FOR_COVERAGE_UPLOAD, sapTestInfo.getStartTimestamp()),
				sapTestInfo.getExecutingUser(), MESSAGE_OF_COVERAGE_UPLOAD, TARGET_PARTITION_FOR_COVERAGE_UPLOAD,
				false);

		ExternalAnalysisImportInfoReport.Builder builder = new ExternalAnalysisImportInfoReport.Builder(null,
				EReportFormat.TESTWISE_COVERAGE);
		builder.addReport("SAP-Testwise-Coverage", report);
		// A single import info holding the report under the name SAP-Testwise-Coverage.
		sessionIndex.insertImportInfos(session, Collections.singletonList(builder.build()));

		session.setCommitted();
		// The committed flag is only set on the local object, so it must be written back under the
		// session id before the session is marked as scheduled.
		sessionIndex.setSessionInfo(session.getSessionId(), session);

		// If marking fails, the assertion throws and no integration job is scheduled.
		CCSMAssert.isTrue(sessionIndex.markSessionAsScheduled(session),
				"Could not mark session as scheduled.");

		// The job runs IntegrateImportedAnalysisResultsTrigger on the session's commit for the
		// internal project and its primary public project id.
		JobDescriptor integrationJob = new JobDescriptor(projectId,
				indexLayer.resolveToPrimaryPublicProjectId(projectId),
				IntegrateImportedAnalysisResultsTrigger.class, session.getCommit(),
				"External testwise SAP coverage was downloaded.");

		SchedulerCommunicator.scheduleExternalJob(indexLayer, integrationJob);
	}

	private void schedulePeriodicalRetry() {
		PeriodicMaintenanceJobRegistry jobRegistry = PeriodicMaintenanceJobRegistry.getInstance();

		// Looks one minute ahead, for example now plus 60000 ms, and checks whether any job due by
		// then already has this class's name. If one does, no second minutely registration is
		// added.
		long timestampNextMinute = System.currentTimeMillis() + 60000;
		boolean periodicTrialAlreadyScheduled = jobRegistry.getScheduledJobs(timestampNextMinute).stream()
				.anyMatch(job -> job.getTriggerName().equals(getClass().getName()));

		if (!periodicTrialAlreadyScheduled) {
			jobRegistry.addScheduledTrigger(MINUTELY_SCHEDULING_CRON_EXPRESSION, getClass());
		}
	}

	private void unschedulePeriodicalRetry(TemporarySapTestInfoIndex sapTestIndex) throws StorageException {
		if (sapTestIndex.getTestsToBeFetched().isEmpty()) {
			// Removes only the first registration for this class.
			PeriodicMaintenanceJobRegistry.getInstance().removeFirstScheduledTriggerByClass(getClass());
		}
	}

	private static void removeFromQueueIfRetriesExceeded(String testKey, TemporarySapTestInfoIndex sapTestIndex,
			SolmeRioException e) throws StorageException {
		RETRIES_COUNTER.inc(testKey);
		// Logged on every failure, including those below the limit. For example, the third failure
		// reports retry #3.
		LogManager.getLogger()
				.error("Failed executing remote function call (RFC) on SAP Server. " +
						"This was retry #" + RETRIES_COUNTER.getValue(testKey) + ". " +
						"Will unschedule integration of " +
						testKey + " after unsuccessful " + MAX_NUMBER_OF_FAILED_RETRIES + " retries. " +
						"Coverage data will be lost.", e);

		if (RETRIES_COUNTER.getValue(testKey) < MAX_NUMBER_OF_FAILED_RETRIES) {
			return;
		}
		// The counter is reset and the test is removed from the queue, so its coverage is not
		// fetched again.
		RETRIES_COUNTER.remove(testKey);
		sapTestIndex.removeValue(testKey);
	}

}
