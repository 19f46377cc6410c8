/*
 * Jackson-bound holder for one executable unit of a testwise coverage report. Every field is
 * public, final and starts as null or an empty list, so values only arrive through Jackson's field
 * binding. TestInfoContainerBuilderV2 reads only the tests list and builds each entry like a
 * top-level test.
 */
package com.melnevo.index.report.coverage.testwise_coverage;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;

/**
 * Argument constructor class for an {@link ExecutableUnit}.
 */
public class ExecutableUnit {

	@JsonProperty("uniformPath")
	public final String uniformPath = null;

	@JsonProperty("result")
	public final @Nullable ETestExecutionResult result = null;

	@JsonProperty("hash")
	public final @Nullable String hash = null;

	@JsonProperty("duration")
	public final @Nullable Double durationSeconds = null;

	@JsonProperty("coverage")
	public final @Nullable Map<String, String> coverage = null;

	/**
	 * Starts empty, so a unit whose JSON has no tests key adds nothing to the V2 build loop.
	 */
	@JsonProperty("tests")
	public final List<TestInfo> tests = new ArrayList<>();

	@JsonProperty("externalLink")
	public final @Nullable String externalLink = null;
}
