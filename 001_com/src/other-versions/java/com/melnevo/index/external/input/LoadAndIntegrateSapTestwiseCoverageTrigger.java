/*
 * Polls SAP systems for the testwise coverage of manually run tests and feeds each finished report
 * into the project's external-analysis import pipeline. execute walks the tests queued in a global
 * index and asks the SAP communicator for each one's report and log. If the report is not yet
 * ready, a minutely re-run of this trigger is registered. A real report is padded with the test
 * paths already known in the coverage partition, stored back on the queue entry, wrapped in a
 * committed import session and handed to an integration job. Failed remote calls are counted per
 * test key in a static counter that lives across runs.
 */
package com.melnevo.index.external.input;

import com.melnevo.index.report.coverage.testwise_coverage.TestInfo;
import com.melnevo.index.report.coverage.testwise_coverage.TestwiseCoverageReport;
import com.melnevo.index.repository.sap.abapsystem.SapTestwiseCoverageCommunicator;
import com.melnevo.index.testimpact.ManualSapTestInfo;
import com.melnevo.index.testimpact.TemporarySapTestInfoIndex;

import java.util.Collections;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.run.scheduling.PeriodicMaintenanceJobRegistry;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoReport;
import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Periodically triggers fetching of manually associated testwise coverage data from SAP ABAP Systems.
 */
public class LoadAndIntegrateSapTestwiseCoverageTrigger extends PrivilegedTriggerBase {

	/**
	 * Standard five-field cron pattern that fires every minute; it re-runs this trigger while
	 * reports are still pending.
	 */
	private static final String MINUTELY_SCHEDULING_CRON_EXPRESSION = "* * * * *";

	/**
	 * This partition and the branch below are used both to read the prior test paths and to commit
	 * the upload session, so both sides work on the same data.
	 */
	private static final String TARGET_PARTITION_FOR_COVERAGE_UPLOAD = "sap-coverage";
	private static final String TARGET_BRANCH_FOR_COVERAGE_UPLOAD = "master";

	/** Track the number of retries for each test to give up after a certain threshold */
	private static final CounterSet<String> RETRIES_COUNTER = new CounterSet<>();

	/** Maximum number of retries for executing RFCs on SAP */
	private static final int MAX_NUMBER_OF_FAILED_RETRIES = 10;

	/** Message of the coverage upload session */
	private static final String MESSAGE_OF_COVERAGE_UPLOAD = "Upload of testwise SAP coverage";

	/** Path prefix of manually executed SAP tests. */
	private static final String PATH_PREFIX_OF_MANUAL_SAP_TEST_EXECUTION = "Manual SAP Test/";

	/**
	 * Fetches every queued test first, then decides whether to keep the minutely re-run, then
	 * purges old entries; the queue check in between sees the removals and updates made by this
	 * run.
	 */
	@Override
	public void execute() throws SolmeRioException {
		// The cast relies on openGlobalIndex returning an instance of the requested index class.
		TemporarySapTestInfoIndex sapTestIndex = (TemporarySapTestInfoIndex) indexLayer
				.openGlobalIndex(TemporarySapTestInfoIndex.class);
		for (ManualSapTestInfo testInfo : sapTestIndex.getTestsToBeFetched()) {
			fetchReportAndTriggerCoverageIntegration(testInfo, sapTestIndex);
		}
		unschedulePeriodicalRetry(sapTestIndex);
		sapTestIndex.removeOldAndIntegratedReports();
	}

	/**
	 * Handles one queued test: it fetches the report, and then either registers a retry or stores
	 * the report and integrates it.
	 */
	private void fetchReportAndTriggerCoverageIntegration(ManualSapTestInfo sapTestInfo,
			TemporarySapTestInfoIndex sapTestIndex) throws SolmeRioException {
		// A new communicator is built for each test, bound to that test's project and executing
		// user.
		SapTestwiseCoverageCommunicator sapTiaCommunicatior = new SapTestwiseCoverageCommunicator(
				sapTestInfo.getProjectId(), sapTestInfo.getExecutingUser(), indexLayer);
		Pair<String, String> reportAndLogFromSapServer;
		try {
			// On a failed call the retry counter for this key is bumped and the method returns. No
			// re-run is registered here, so the next attempt relies on a schedule that already
			// exists.
			reportAndLogFromSapServer = sapTiaCommunicatior.getCoverageReportWithLog(sapTestInfo.makeKey());
		} catch (SolmeRioException e) {
			removeFromQueueIfRetriesExceeded(sapTestInfo.makeKey(), sapTestIndex, e);
			return;
		}
		String returnedReportOrStatusMessage = reportAndLogFromSapServer.getFirst();
		// Only this exact status text counts as "pending"; any other first value, including text
		// that is not JSON, is handled as a finished report.
		if (returnedReportOrStatusMessage.equals("Coverage report not yet generated.")) {
			schedulePeriodicalRetry();
		} else {
			String returnedLog = reportAndLogFromSapServer.getSecond();
			String report = returnedReportOrStatusMessage;
			LogManager.getLogger().info(returnedLog);
			// Only valid JSON is padded with prior test paths; invalid text is still stored and
			// integrated unchanged after the error is logged.
			if (JsonUtils.isValidJson(returnedReportOrStatusMessage)) {
				report = addUniformPathsOfPriorManualSapTestExecutions(sapTestInfo.getProjectId(),
						sapTestInfo.getName(), returnedReportOrStatusMessage);
			} else {
				LogManager.getLogger().error("Invalid JSON in testwise coverage report.");
			}
			sapTestInfo.setReport(report);
			sapTestInfo.setLogMessagesAfterProcessing(returnedLog);
			// Writing the entry back under its own key persists the report and log before
			// integration starts.
			sapTestIndex.setValue(sapTestInfo.makeKey(), sapTestInfo);
			integrateCoverageReport(sapTestInfo, report);
		}
	}

	/**
	 * Adds all test paths already present in the SAP coverage partition (except the newly integrated test) to the
	 * given testwise coverage report as tests without coverage and with a zero duration. Returns the serialized
	 * report.
	 */
	private String addUniformPathsOfPriorManualSapTestExecutions(String projectId, String testName, String report)
			throws SolmeRioException {
		// Reads the head of the target branch in the project's test execution index.
		TestExecutionIndex index = (TestExecutionIndex) indexLayer.openProjectIndex(projectId, TestExecutionIndex.class,
				HistoryAccessOption.readHead(TARGET_BRANCH_FOR_COVERAGE_UPLOAD));
		Set<String> testPaths = index.getAllTestPathsInPartition(TARGET_PARTITION_FOR_COVERAGE_UPLOAD);
		// For a test named Checkout, the path derived from "Manual SAP Test/Checkout" is removed,
		// so the new test is not also added as an empty entry beside its real coverage.
		String uniformPathOfNewTestToIntegrate = TestUniformPathUtils
				.convertToUniformPath(PATH_PREFIX_OF_MANUAL_SAP_TEST_EXECUTION + testName).toString();
		testPaths.remove(uniformPathOfNewTestToIntegrate);
		TestwiseCoverageReport testwiseCoverage = JsonUtils.deserializeFromJson(report, TestwiseCoverageReport.class);
		// Each prior path becomes a test id with null fields and duration 0. The uploaded report
		// then lists every test already in the partition alongside the new one.
		testPaths
				.forEach(testPath -> testwiseCoverage.tests.add(
						new TestInfo(TestUniformPathUtils.convertToTestId(testPath), null, null, 0, null, null)));
		return JsonUtils.serializeToJSON(testwiseCoverage);
	}

	/**
	 * The session is created, filled with the single report, committed, stored and marked as
	 * scheduled, in that order, before the integration job for its commit is queued.
	 */
	private void integrateCoverageReport(ManualSapTestInfo sapTestInfo, String report) throws StorageException {
		ExternalAnalysisImportSessionIndex sessionIndex = (ExternalAnalysisImportSessionIndex) indexLayer
				.openProjectIndex(sapTestInfo.getProjectId(), ExternalAnalysisImportSessionIndex.class, null);
		// The commit is placed on the target branch at the test's start timestamp and uses the
		// fixed upload message and partition.
		ExternalAnalysisSessionInfo session = sessionIndex.createSessionInfoForCommit(
				new CommitDescriptor(TARGET_BRANCH_FOR_COVERAGE_UPLOAD, sapTestInfo.getStartTimestamp()),
				sapTestInfo.getExecutingUser(), MESSAGE_OF_COVERAGE_UPLOAD, TARGET_PARTITION_FOR_COVERAGE_UPLOAD,
				false);
		ExternalAnalysisImportInfoReport.Builder builder = new ExternalAnalysisImportInfoReport.Builder(null,
				EReportFormat.TESTWISE_COVERAGE);
		builder.addReport(report);
		sessionIndex.insertImportInfos(session, Collections.singletonList(new ExternalAnalysisImportInfos(builder.build())));
		session.setCommitted();
		sessionIndex.setSessionInfo(session.getSessionId(), session);
		// If the session cannot be marked as scheduled, the assertion fails and no integration job
		// is queued.
		CCSMAssert.isTrue(sessionIndex.markSessionAsScheduled(session), "Could not mark session as scheduled.");

		JobDescriptor integrationJob = new JobDescriptor(sapTestInfo.getProjectId(),
				IntegrateImportedAnalysisResultsTrigger.class,
				session.getCommit(),
				"External testwise SAP coverage was downloaded.");
		SchedulerCommunicator.scheduleExternalJob(indexLayer, integrationJob);
	}

	/**
	 * Checks the jobs the registry reports for one minute ahead and adds the minutely trigger only
	 * if none of them belongs to this class. Several pending tests in one run therefore register
	 * it only once.
	 */
	private void schedulePeriodicalRetry() {
		PeriodicMaintenanceJobRegistry jobRegistry = PeriodicMaintenanceJobRegistry.getInstance();
		long timestampNextMinute = System.currentTimeMillis() + 60000L;
		boolean periodicTrialAlreadyScheduled = jobRegistry.getScheduledJobs(timestampNextMinute).stream()
				.anyMatch(job -> job.getTriggerName().equals(getClass().getName()));
		if (!periodicTrialAlreadyScheduled) {
			jobRegistry.addScheduledTrigger(MINUTELY_SCHEDULING_CRON_EXPRESSION, getClass());
		}
	}

	/**
	 * The minutely trigger is removed only when nothing is left to fetch; only the first
	 * registered trigger of this class is removed.
	 */
	private void unschedulePeriodicalRetry(TemporarySapTestInfoIndex sapTestIndex) throws StorageException {
		if (sapTestIndex.getTestsToBeFetched().isEmpty()) {
			PeriodicMaintenanceJobRegistry.getInstance().removeFirstScheduledTriggerByClass(getClass());
		}
	}

	/**
	 * Example: the first failure sets the count to 1, which is below 10, so the method returns.
	 * The tenth failure reaches 10, which clears the counter and drops the queue entry, so its
	 * coverage is never fetched.
	 */
	private static void removeFromQueueIfRetriesExceeded(String testKey, TemporarySapTestInfoIndex sapTestIndex,
			SolmeRioException e) throws StorageException {
		RETRIES_COUNTER.inc(testKey);
		LogManager.getLogger().error("Failed executing remote function call (RFC) on SAP Server. This was retry #" +
				RETRIES_COUNTER.getValue(testKey) + ". Will unschedule integration of " + testKey +
				" after unsuccessful " + MAX_NUMBER_OF_FAILED_RETRIES + " retries. Coverage data will be lost.", e);
		if (RETRIES_COUNTER.getValue(testKey) < MAX_NUMBER_OF_FAILED_RETRIES) {
			return;
		}
		// Clearing the count means a later entry with the same key starts again from zero.
		RETRIES_COUNTER.remove(testKey);
		sapTestIndex.removeValue(testKey);
	}
}
