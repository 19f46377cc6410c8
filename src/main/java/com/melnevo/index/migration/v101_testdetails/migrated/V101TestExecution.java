package com.melnevo.index.migration.v101_testdetails.migrated;

import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48ETestExecutionResult;
import com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated.V66TestExecution;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Represents a test execution paired with some outcome.
 */
public class V101TestExecution implements Serializable {

	/** Serialization version UID */
	private static final long serialVersionUID = 1L;

	/** The uniform path of the test element */
	private String uniformPath;

	/** The test case execution duration in seconds. */
	private final double durationSeconds;

	/** The test case execution result. */
	private final V48ETestExecutionResult result;

	/** The test case execution result message. */
	private final String message;

	/**
	 * The stored hash of the test. May be null.
	 */
	protected @Nullable String hash;

	/** Constructor. */
	public V101TestExecution(V66TestExecution oldTestExecution, @Nullable String hash) {
		// Each value is copied field by field from the V66 form, which lets the stored class
		// change without changing the values.
		this.uniformPath = oldTestExecution.getUniformPath();
		this.durationSeconds = oldTestExecution.getDurationSeconds();
		this.result = oldTestExecution.getResult();
		this.message = oldTestExecution.getMessage();
		// The hash is new in this form and has no V66 counterpart, so the caller supplies it and
		// may pass null.
		this.hash = hash;
	}

}
