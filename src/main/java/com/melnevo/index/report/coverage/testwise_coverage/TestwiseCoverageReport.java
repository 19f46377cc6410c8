/*
 * Jackson-bound root of a testwise coverage report. parseCoverageReport reads version to choose a
 * builder, and the builders read tests, files, executableUnits and partial. Collections start
 * empty, so absent keys give nothing to iterate.
 */
package com.melnevo.index.report.coverage.testwise_coverage;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class TestwiseCoverageReport {

	/**
	 * Defaults to 1, so a report without a version key is parsed as version 1.
	 */
	@JsonProperty("version")
	public final Integer version = 1;

	@JsonProperty("partial")
	private boolean partial = false;

	@JsonProperty("creationTimestamp")
	public final Long creationTimestamp = null;

	@JsonProperty("files")
	public final List<FileInfo> files = new ArrayList<>();

	@JsonProperty("tests")
	public final List<TestInfo> tests = new ArrayList<>();

	@JsonProperty("executableUnits")
	public final List<ExecutableUnit> executableUnits = new ArrayList<>();

	public boolean isPartial() {
		return partial;
	}

	public void setPartial(boolean partial) {
		this.partial = partial;
	}
}
