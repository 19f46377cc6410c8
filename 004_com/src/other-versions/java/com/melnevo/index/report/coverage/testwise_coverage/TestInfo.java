package com.melnevo.index.report.coverage.testwise_coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Info about a single test and the coverage it produced. */
public class TestInfo {

	private static final String UNIFORM_PATH_PROPERTY = "uniformPath";
	private static final String CONTENT_PROPERTY = "content";
	private static final String DURATION_PROPERTY = "duration";
	private static final String RESULT_PROPERTY = "result";
	private static final String MESSAGE_PROPERTY = "message";
	private static final String READABLE_NAME_PROPERTY = "readableName";
	private static final String HASH_PROPERTY = "hash";
	private static final String COVERAGE_PROPERTY = "coverage";
	private static final String PROPERTIES_PROPERTY = "properties";
	private static final String EXTERNAL_LINK_PROPERTY = "externalLink";

	/** Uniform path identifying the test. */
	@JsonProperty(UNIFORM_PATH_PROPERTY)
	public final String uniformPath;

	/** String that reflects the content of the test (e.g. its code). */
	@JsonProperty(CONTENT_PROPERTY)
	public final @Nullable String content;

	/** The duration of the test in seconds. */
	@JsonProperty(DURATION_PROPERTY)
	public final Double duration;

	/** The result of the test. */
	@JsonProperty(RESULT_PROPERTY)
	public final ETestExecutionResult result;

	/** A message associated with this test, e.g. why it failed or a custom user message. */
	@JsonProperty(MESSAGE_PROPERTY)
	public final @Nullable String message;

	/** List of all modules and covered lines this test hit. */
	@JsonProperty("paths")
	public @Nullable List<PathCoverage> paths;

	/** An optional readable name for this test. This can be a path in some other schema from uniformPath. */
	@JsonProperty(READABLE_NAME_PROPERTY)
	public final @Nullable String readableName;

	/** A hash of the test's source code that was reported along with this test's results. */
	@JsonProperty(HASH_PROPERTY)
	public final @Nullable String hash;

	/**
	 * A map from test execution unit paths to the coverage gathered during this test's execution.
	 */
	@JsonProperty(COVERAGE_PROPERTY)
	public final @Nullable Map<String, String> coverage;

	/**
	 * Not read or written by any code in this class except the constructors.
	 */
	@JsonProperty(PROPERTIES_PROPERTY)
	public final @Nullable Map<String, String> properties;

	@JsonProperty(EXTERNAL_LINK_PROPERTY)
	public final @Nullable String externalLink;


	/**
	 * Creates a test that holds only its path; isEmpty returns true unless paths is set later.
	 */
	public TestInfo(String uniformPath) {
		this.uniformPath = uniformPath;
		content = null;
		duration = null;
		result = null;
		message = null;
		readableName = null;
		hash = null;
		coverage = null;
		properties = null;
		externalLink = null;
	}

	@JsonCreator
	public TestInfo(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
					@JsonProperty(CONTENT_PROPERTY) @Nullable String content,
					@JsonProperty(DURATION_PROPERTY) Double duration,
					@JsonProperty(RESULT_PROPERTY) ETestExecutionResult result,
					@JsonProperty(MESSAGE_PROPERTY) @Nullable String message,
					@JsonProperty(READABLE_NAME_PROPERTY) @Nullable String readableName,
					@JsonProperty(HASH_PROPERTY) @Nullable String hash,
					@JsonProperty(COVERAGE_PROPERTY) @Nullable Map<String, String> coverage,
					@JsonProperty(PROPERTIES_PROPERTY) @Nullable Map<String, String> properties,
					@JsonProperty(EXTERNAL_LINK_PROPERTY) @Nullable String externalLink) {
		this.uniformPath = uniformPath;
		this.content = content;
		this.duration = duration;
		this.result = result;
		this.message = message;
		this.readableName = readableName;
		this.hash = hash;
		this.coverage = coverage;
		this.properties = properties;
		this.externalLink = externalLink;
	}

	/** Returns whether this test has neither content, duration, result nor covered paths. */
	public boolean isEmpty() {
		// message, hash and the other metadata are ignored here; an empty paths list counts the
		// same as null.
		return content == null && duration == null && result == null && CollectionUtils.isNullOrEmpty(paths);
	}
}
