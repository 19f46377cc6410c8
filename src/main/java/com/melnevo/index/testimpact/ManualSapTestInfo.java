package com.melnevo.index.testimpact;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import org.solmerio.engine.index.shared.tests.ETestExecutionResult;

/**
 * A manual test that a user runs in an SAP system while the system records its coverage. Kept in the
 * {@link TemporarySapTestInfoIndex} from the start of the recording until the coverage report was fetched and
 * integrated. The run time is measured with a timer that may be paused.
 */
public class ManualSapTestInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Entries older than this are removed from the index. */
	private static final long MAXIMUM_AGE_MILLIS = TimeUnit.DAYS.toMillis(1);

	/** The id of the project the test belongs to. */
	private final String projectId;

	/** The SAP user who executes the test. */
	private final String executingUser;

	/** The time the test was started. */
	private final long startTimestamp;

	/** The name of the test. */
	private String name;

	/** The result of the test, or null while unknown. */
	private ETestExecutionResult result;

	/** The output of the test, or null. */
	private String output;

	/** The run time measured before the timer was last resumed, in milliseconds. */
	private long elapsedMillis = 0;

	/** The time the timer was last resumed, or -1 while it is paused. */
	private long runningSince;

	/** Whether the test has ended, so its coverage report can be fetched. */
	private boolean ended = false;

	/** The fetched coverage report, or null before it was fetched. */
	private String report;

	/** The log messages the SAP system returned with the report. */
	private String logMessagesAfterProcessing;

	/** Creates the info of a test that starts now, with its timer running. */
	public ManualSapTestInfo(String projectId, String executingUser, String name) {
		this.projectId = projectId;
		this.executingUser = executingUser;
		this.name = name;
		this.startTimestamp = System.currentTimeMillis();
		// The timer runs from construction on. Because runningSince equals startTimestamp, the
		// first measured span starts at creation.
		this.runningSince = startTimestamp;
	}

	/** Returns the id of the project the test belongs to. */
	public String getProjectId() {
		return projectId;
	}

	/** Returns the SAP user who executes the test. */
	public String getExecutingUser() {
		return executingUser;
	}

	/** Returns the time the test was started. */
	public long getStartTimestamp() {
		return startTimestamp;
	}

	/** Returns the name of the test. */
	public String getName() {
		return name;
	}

	/** Returns the result of the test, or null while unknown. */
	public ETestExecutionResult getResult() {
		return result;
	}

	/** Returns the output of the test, or null. */
	public String getOutput() {
		return output;
	}

	/** Takes over the name, result and output of the given info, where they are set. */
	public void update(ManualSapTestInfo newMetadata) {
		// A null field in the given info means "not set". An update can therefore never clear a
		// value back to null.
		if (newMetadata.name != null) {
			name = newMetadata.name;
		}
		if (newMetadata.result != null) {
			result = newMetadata.result;
		}
		if (newMetadata.output != null) {
			output = newMetadata.output;
		}
	}

	/** Pauses the timer; does nothing if it is paused. */
	public void pauseTimer() {
		// -1 marks a paused timer, and currentTimeMillis values are never negative, so ">= 0"
		// means running.
		if (runningSince >= 0) {
			// The span since the last resume is added before pausing. For example, 60 000 ms
			// elapsed plus 2 000 ms running gives 62 000 ms.
			elapsedMillis += System.currentTimeMillis() - runningSince;
			runningSince = -1;
		}
	}

	/** Resumes the timer; does nothing if it is running or the test has ended. */
	public void resumeTimer() {
		// The ended check keeps the duration frozen after setAsEnded; without it, a resume would
		// start counting again.
		if (runningSince < 0 && !ended) {
			runningSince = System.currentTimeMillis();
		}
	}

	/** Returns the measured run time of the test, in seconds. */
	public double getDuration() {
		long millis = elapsedMillis;
		// While running, the current span is added without changing state. For example, 90 000 ms
		// elapsed plus 1 500 ms since resume returns 91.5.
		if (runningSince >= 0) {
			millis += System.currentTimeMillis() - runningSince;
		}
		return millis / 1000.0;
	}

	/** Marks the test as ended and stops its timer. */
	public void setAsEnded() {
		// Pausing first adds the last running span to elapsedMillis, so the final duration
		// includes it.
		pauseTimer();
		ended = true;
	}

	/** Returns whether the test is still running or paused. */
	public boolean isUnfinished() {
		return !ended;
	}

	/** Returns whether the test has ended and its coverage report was not fetched yet. */
	public boolean isReadyToBeFetched() {
		// A report of null means "not fetched yet". Once setReport stores a value, the test is no
		// longer offered for fetching.
		return ended && report == null;
	}

	/** Returns whether the report was fetched, or the test was started more than a day ago. */
	public boolean isOld() {
		// A fetched report makes the entry old at once, whatever its age. Otherwise it becomes old
		// after one day, for example when started 25 hours ago.
		return report != null || System.currentTimeMillis() - startTimestamp > MAXIMUM_AGE_MILLIS;
	}

	/** Sets the fetched coverage report. */
	public void setReport(String report) {
		this.report = report;
	}

	/** Sets the log messages the SAP system returned with the report. */
	public void setLogMessagesAfterProcessing(String logMessagesAfterProcessing) {
		this.logMessagesAfterProcessing = logMessagesAfterProcessing;
	}

	/** Returns the key of this info in the {@link TemporarySapTestInfoIndex}. */
	public String makeKey() {
		return TemporarySapTestInfoIndex.makeKey(this);
	}
}
