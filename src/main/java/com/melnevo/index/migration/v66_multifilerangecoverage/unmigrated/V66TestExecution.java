package com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated;

import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48ETestExecutionResult;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Represents a test execution.
 */
public class V66TestExecution implements Serializable {

	/** Serialization version UID */
	private static final long serialVersionUID = 1L;

	/** The uniform path or fully qualified name of the test element */
	private String uniformPath;

	/**
	 * The path to the test implementation as a clean test path without
	 * parameters.
	 */
	private final @Nullable String testImplementationPath = null;

	/** The test case execution duration in seconds. */
	private double durationSeconds;

	/** The test case execution result. */
	private V48ETestExecutionResult result;

	/** The test case execution result message. */
	private String message;

	/** The uniform path or fully qualified name of the test element */
	public String getUniformPath() {
		// This may return a fully qualified name instead of a uniform path, depending on how the
		// value was stored.
		return uniformPath;
	}

	/** The uniform path or fully qualified name of the test element */
	public void setUniformPath(String uniformPath) {
		// This is the only mutator. The V54 migration rewrites uniform paths at the key and
		// serialized-entity level, not through this setter.
		this.uniformPath = uniformPath;
	}

	/** The test case execution duration in seconds. */
	public double getDurationSeconds() {
		// The duration is in seconds. It is 0 for an instance built with the constructor rather
		// than deserialized.
		return durationSeconds;
	}

	/** The test case execution result. */
	public V48ETestExecutionResult getResult() {
		return result;
	}

	/** The test case execution result message. */
	public String getMessage() {
		return message;
	}

}
