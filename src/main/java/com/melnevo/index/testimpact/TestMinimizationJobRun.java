/*
 * Holds the state of one background test minimization job, together with the retained test
 * coverage it reached. Instances are not changed in place. Each with method builds a new run
 * through the private constructor, copying id, user, start time, description, progress stack,
 * coverage and status, and swapping in one value.
 */
package com.melnevo.index.testimpact;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.utils.AsyncServiceJobRun;

import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Stores the state of a job that is run in the background. The unique id is {@link #getId()}. */
@ExportToTypeScript
public class TestMinimizationJobRun extends AsyncServiceJobRun {

	private static final long serialVersionUID = 1L;

	/**
	 * Serialized to JSON under the name coverage rather than the field name.
	 */
	@JsonProperty("coverage")
	private double retainedTestCoverage;

	private TestMinimizationJobRun(String id, String username, long startTimestamp, String jobDescription,
			List<ProcessProgress> progressStack, double coverage, EJobStatus jobStatus) {
		super(id, username, startTimestamp, jobDescription, progressStack, jobStatus);
		this.retainedTestCoverage = coverage;
	}

	/**
	 * A new job starts at 0.0 coverage; the rest of its state comes from the base constructor.
	 */
	public TestMinimizationJobRun(String username, long startTimestamp, String description) {
		super(username, startTimestamp, description);
		this.retainedTestCoverage = 0.0;
	}

	/** Returns the currently running process. */
	public ProcessProgress getCurrentProcess() {
		// The last element of the stack is the current process; an empty stack throws instead of
		// returning null.
		if (getProgressStack().isEmpty()) {
			throw new IllegalStateException("The process stack is empty!");
		}
		return getProgressStack().get(getProgressStack().size() - 1);
	}

	public double getRetainedTestCoverage() {
	    return retainedTestCoverage;
	}

	public TestMinimizationJobRun withDescription(String description) {
		return new TestMinimizationJobRun(getId(), getUsername(), getStartTimestamp(), description, getProgressStack(), getRetainedTestCoverage(), getStatus());
	}

	public TestMinimizationJobRun withProgressStack(List<ProcessProgress> progressStack) {
		return new TestMinimizationJobRun(getId(), getUsername(), getStartTimestamp(), getDescription(), progressStack, getRetainedTestCoverage(), getStatus());
	}

	public TestMinimizationJobRun withJobStatus(EJobStatus status) {
		return new TestMinimizationJobRun(getId(), getUsername(), getStartTimestamp(), getDescription(), getProgressStack(), getRetainedTestCoverage(), status);
	}

	public TestMinimizationJobRun withRetainedCoverage(double retainedTestCoverage) {
		return new TestMinimizationJobRun(getId(), getUsername(), getStartTimestamp(), getDescription(), getProgressStack(), retainedTestCoverage, getStatus());
	}
}
