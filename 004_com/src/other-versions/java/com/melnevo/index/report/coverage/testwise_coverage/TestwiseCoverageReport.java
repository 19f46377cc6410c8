package com.melnevo.index.report.coverage.testwise_coverage;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class TestwiseCoverageReport {

	/** The version of the testwise coverage report. */
	@JsonProperty("version")
	public final Integer version = 1;

	/** If this report is partial or not */
	@JsonProperty("partial")
	private boolean partial = false;

	/**
	 * A timestamp, when the coverage data was generated.
	 */
	@JsonProperty("creationTimestamp")
	public final Long creationTimestamp = null;

	/**
	 * Files, on which coverage was measured during the test
	 */
	@JsonProperty("files")
	public final List<FileInfo> files = new ArrayList<>();

	/**
	 * Tests without an execution unit; each may carry its own coverage.
	 */
	@JsonProperty("tests")
	public final List<TestInfo> tests = new ArrayList<>();

	/**
	 * Execution units carry the coverage for the tests listed inside them.
	 */
	@JsonProperty("executionUnits")
	public final List<ExecutionUnitInfo> executionUnits = new ArrayList<>();

	public boolean isPartial() {
		return partial;
	}

	public void setPartial(boolean partial) {
		this.partial = partial;
	}
}
