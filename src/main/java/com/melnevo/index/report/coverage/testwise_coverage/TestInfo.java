package com.melnevo.index.report.coverage.testwise_coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;

/**
 * Argument constructor class for a {@link TestInfo}.
 */
public class TestInfo {

	/**
	 * These constants are shared by field annotations and creator parameters so both always name
	 * the same JSON key.
	 */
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

	/** The test uniform path */
	@JsonProperty(UNIFORM_PATH_PROPERTY)
	public final String uniformPath;

	/**
	 * The test content. Is null for coverage-only reports that don't contain any
	 * metadata like duration etc. for individual test cases.
	 */
	@JsonProperty(CONTENT_PROPERTY)
	public final @Nullable String content;

	/**
	 * The test duration in seconds. Is null for coverage-only reports that don't
	 * contain any metadata like duration etc. for individual test cases.
	 */
	@JsonProperty(DURATION_PROPERTY)
	public final Double duration;

	/**
	 * The test result. Is null for coverage-only reports that don't contain any
	 * metadata like test results for individual test cases.
	 */
	@JsonProperty(RESULT_PROPERTY)
	public final ETestExecutionResult result;

	/** A possible message in case of a test failure. */
	@JsonProperty(MESSAGE_PROPERTY)
	public final @Nullable String message;

	/** The covered paths of the test. */
	@JsonProperty("paths")
	public List<PathCoverage> paths = new ArrayList<>();

	/** The readable name */
	@JsonProperty(READABLE_NAME_PROPERTY)
	public final @Nullable String readableName;

	/** The hash */
	@JsonProperty(HASH_PROPERTY)
	public final @Nullable String hash;

	/** The coverage files */
	@JsonProperty(COVERAGE_PROPERTY)
	public final @Nullable Map<String, String> coverage;

	/** The properties */
	@JsonProperty(PROPERTIES_PROPERTY)
	public final @Nullable Map<String, String> properties;

	/** The external link */
	@JsonProperty(EXTERNAL_LINK_PROPERTY)
	public final @Nullable String externalLink;

	/**
	 * Builds a test with only a path; every metadata field stays null, as for coverage-only
	 * reports.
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

	/**
	 * Jackson creator: any key missing from the JSON arrives as null, including the unannotated
	 * duration and result.
	 */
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
}
