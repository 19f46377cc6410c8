// Stand-in for the host engine's org.solmerio.engine.index.shared.tests.TestExecution (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared.tests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.uniformpath.RelativeUniformPath;

/** The execution of a test: its path (below the test root), result, duration and message. */
public class TestExecution implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The path of the test execution below the test root. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** The path of the test's details below the test root (the same for all runs of a parameterized test). */
	@JsonProperty("testDetailPath")
	private final String testDetailPath;

	/** The duration of the execution in seconds. */
	@JsonProperty("durationSeconds")
	private final double durationSeconds;

	/** The result. */
	@JsonProperty("result")
	private final ETestExecutionResult result;

	/** The message (e.g. of a failure), may be {@code null}. */
	@JsonProperty("message")
	private final @Nullable String message;

	@JsonCreator
	private TestExecution(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty("testDetailPath") String testDetailPath, @JsonProperty("durationSeconds") double durationSeconds,
			@JsonProperty("result") ETestExecutionResult result, @JsonProperty("message") @Nullable String message) {
		this.uniformPath = uniformPath;
		this.testDetailPath = testDetailPath == null ? uniformPath : testDetailPath;
		this.durationSeconds = durationSeconds;
		this.result = result;
		this.message = message;
	}

	/** Returns the path of the test execution below the test root. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the path of the test's details below the test root. */
	public String getTestDetailPath() {
		return testDetailPath;
	}

	/** Returns whether this is a run of a parameterized test (its details are shared with other runs). */
	public boolean isParameterizedTest() {
		return !uniformPath.equals(testDetailPath);
	}

	/** Returns the duration in seconds. */
	public double getDurationSeconds() {
		return durationSeconds;
	}

	/** Returns the result. */
	public ETestExecutionResult getResult() {
		return result;
	}

	/** Returns the message, may be {@code null}. */
	public @Nullable String getMessage() {
		return message;
	}

	/** Returns the result as an assessment: passed is green, failure and error red, anything else yellow. */
	public Assessment createAssessment() {
		Assessment assessment = new Assessment();
		switch (result) {
		case PASSED:
			assessment.add(ETrafficLightColor.GREEN, 1);
			break;
		case FAILURE:
		case ERROR:
			assessment.add(ETrafficLightColor.RED, 1);
			break;
		default:
			assessment.add(ETrafficLightColor.YELLOW, 1);
		}
		return assessment;
	}

	/** Builds a {@link TestExecution} while a report is read. */
	public static class Builder {

		/** The longest test name that is kept as it is. */
		private static final int MAX_TEST_NAME_LENGTH = 400;

		/** The length of a truncated name's start that is kept. */
		private static final int TRUNCATED_NAME_START_LENGTH = 347;

		private final List<String> segments;
		private @Nullable String testDetailPath;
		private double durationSeconds;
		private ETestExecutionResult result = ETestExecutionResult.PASSED;
		private @Nullable String message;

		private Builder(List<String> segments) {
			this.segments = segments;
		}

		/** Creates the builder for a test given by its (dot separated) class name and its name. */
		public static Builder fromClassAndName(String className, String name) {
			List<String> segments = new ArrayList<>(Arrays.asList(className.split("\\.")));
			segments.add(truncateIfNeeded(name));
			return new Builder(segments);
		}

		/** Creates the builder for a test given by its path (below the test root, segments separated by '/'). */
		public static Builder fromPath(String path) {
			List<String> segments = new ArrayList<>(Arrays.asList(path.split("/")));
			segments.set(segments.size() - 1, truncateIfNeeded(segments.get(segments.size() - 1)));
			return new Builder(segments);
		}

		/** Returns a builder with the values of this one for the test at the path. */
		public Builder fromBuilder(RelativeUniformPath path) {
			Builder builder = new Builder(new ArrayList<>(path.getSegments()));
			builder.testDetailPath = testDetailPath;
			builder.durationSeconds = durationSeconds;
			builder.result = result;
			builder.message = message;
			return builder;
		}

		/** Returns the path of the test below the test root. */
		public RelativeUniformPath getAbsolutePath() {
			return RelativeUniformPath.of(segments.toArray(new String[0]));
		}

		/** Sets the path of the test's details below the test root. */
		public void setTestDetailPath(RelativeUniformPath testDetailPath) {
			this.testDetailPath = testDetailPath.toString();
		}

		/** Sets the duration in seconds. */
		public void setDurationInSeconds(double durationSeconds) {
			this.durationSeconds = durationSeconds;
		}

		/** Sets the result. */
		public void setResult(ETestExecutionResult result) {
			this.result = result;
		}

		/** Sets the message of a failure. */
		public void setFailureMessage(@Nullable String message) {
			this.message = message;
		}

		/** Builds the execution. */
		public TestExecution build() {
			String path = getAbsolutePath().toString();
			return new TestExecution(path, testDetailPath == null ? path : testDetailPath, durationSeconds, result,
					message);
		}

		/**
		 * Shortens a test name that is too long: its start is kept and a hash of the whole name is added, so
		 * different long names stay apart.
		 */
		public static String truncateIfNeeded(String testName) {
			if (testName == null || testName.length() <= MAX_TEST_NAME_LENGTH) {
				return testName;
			}
			return testName.substring(0, TRUNCATED_NAME_START_LENGTH) + "..." + Digester.createMD5Digest(testName);
		}

		/**
		 * Builds the shortened name of a parameterized test from its start (name and parameter types) and the rest
		 * (the parameter values), which is replaced by its hash.
		 */
		public static String buildTruncatedTestName(String testStart, String rest) {
			return testStart + "[" + Digester.createMD5Digest(rest) + "]";
		}
	}
}
