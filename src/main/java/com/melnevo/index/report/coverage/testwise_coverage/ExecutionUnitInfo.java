package com.melnevo.index.report.coverage.testwise_coverage;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;

/**
 * Jackson-mapped description of one execution unit and the tests it ran.
 */
public class ExecutionUnitInfo {

	@JsonProperty("uniformPath")
	private String uniformPath;
	@JsonProperty("result")
	private @Nullable ETestExecutionResult result;
	@JsonProperty("hash")
	private @Nullable String hash;
	@JsonProperty("duration")
	private @Nullable Double durationSeconds;
	@JsonProperty("coverage")
	private Map<String, String> coverage;
	/**
	 * Final and pre-initialised, so this list is never null; deserialised tests are added to it.
	 */
	@JsonProperty("tests")
	private final List<TestInfo> tests = new ArrayList<>();
	@JsonProperty("externalLink")
	private @Nullable String externalLink;

	public String getUniformPath() {
		return uniformPath;
	}

	public void setUniformPath(String uniformPath) {
		this.uniformPath = uniformPath;
	}

	@Nullable
	public ETestExecutionResult getResult() {
		return result;
	}

	public void setResult(@Nullable ETestExecutionResult result) {
		this.result = result;
	}

	/** Hash of this test's reported source code or null if none could be obtained. */
	@Nullable
	public String getHash() {
		return hash;
	}

	/** Set hash of this test's reported source code or null if none could be obtained. */
	public void setHash(@Nullable String hash) {
		this.hash = hash;
	}

	/** A duration in fractional seconds. */
	@Nullable
	public Double getDurationSeconds() {
		return durationSeconds;
	}

	/** Set duration in fractional seconds. */
	public void setDurationSeconds(@Nullable Double durationSeconds) {
		this.durationSeconds = durationSeconds;
	}

	/**
	 * May return null, since the field is not initialised and setCoverage accepts null.
	 */
	public Map<String, String> getCoverage() {
		return coverage;
	}

	public void setCoverage(@Nullable Map<String, String> coverage) {
		this.coverage = coverage;
	}

	public List<TestInfo> getTests() {
		return tests;
	}

	/**
	 * With an external link one can associate coverage information with an external resource, e.g., a wiki, a
	 * ticket-system etc.
	 */
	@Nullable
	public String getExternalLink() {
		return externalLink;
	}

	/**
	 * With an external link one can associate coverage information with an external resource, e.g., a wiki, a
	 * ticket-system etc.
	 */
	public void setExternalLink(@Nullable String externalLink) {
		this.externalLink = externalLink;
	}
}
