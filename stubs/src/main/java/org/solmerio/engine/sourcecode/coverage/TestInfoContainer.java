// Stand-in for the host engine's org.solmerio.engine.sourcecode.coverage.TestInfoContainer (not part of this program): only the members this program calls.
package org.solmerio.engine.sourcecode.coverage;

import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** What a test-wise coverage report tells about one test: its coverage, its execution and its details. */
public class TestInfoContainer {

	/** The coverage of the test. */
	public final MultiFileRangeCoverageInfo coverageInfo = new MultiFileRangeCoverageInfo();

	/** The uniform path of the test execution. */
	private final String testExecutionPath;

	/** The uniform path of the test's details. */
	private final String testDetailPath;

	/** The details of the test. */
	private final TestDetails testDetails = new TestDetails((String) null);

	private @Nullable String readableName;
	private @Nullable String externalLink;
	private @Nullable Double durationSeconds;
	private @Nullable ETestExecutionResult result;
	private @Nullable String message;
	private boolean partOfPartialReport;

	/** Creates the container for the test with the given execution and details paths. */
	public TestInfoContainer(String testExecutionPath, String testDetailPath) {
		this.testExecutionPath = testExecutionPath;
		this.testDetailPath = testDetailPath;
	}

	/** Sets the readable name of the test. */
	public void setReadableName(@Nullable String readableName) {
		this.readableName = readableName;
	}

	/** Sets the link to the test in an external tool. */
	public void setExternalLink(@Nullable String externalLink) {
		this.externalLink = externalLink;
	}

	/** Sets the reported content (e.g. a hash) of the test. */
	public void setContent(@Nullable String content) {
		testDetails.setContent(content);
	}

	/** Sets the further properties of the test. */
	public void setProperties(@Nullable Map<String, String> properties) {
		testDetails.setProperties(properties);
	}

	/** Sets the duration of the execution in seconds. */
	public void setDurationSeconds(@Nullable Double durationSeconds) {
		this.durationSeconds = durationSeconds;
	}

	/** Sets the result of the execution. */
	public void setResult(@Nullable ETestExecutionResult result) {
		this.result = result;
	}

	/** Sets the message of the execution. */
	public void setMessage(@Nullable String message) {
		this.message = message;
	}

	/** Sets whether the test is part of a partial report. */
	public void setPartOfPartialReport(boolean partOfPartialReport) {
		this.partOfPartialReport = partOfPartialReport;
	}

	/** Returns whether the test is part of a partial report. */
	public boolean isPartOfPartialReport() {
		return partOfPartialReport;
	}

	/** Returns whether the report tells how the test ran (it gives a result). */
	public boolean hasTestExecution() {
		return result != null;
	}

	/** Returns whether the report gives coverage of the test. */
	public boolean hasCoverage() {
		return !coverageInfo.getCoverage().isEmpty();
	}

	/** Returns the details of the test. */
	public TestDetails getTestDetails() {
		return testDetails;
	}

	/** Returns the execution of the test (only if {@link #hasTestExecution()}). */
	public TestExecution getTestExecution() {
		TestExecution.Builder builder = TestExecution.Builder
				.fromPath(UniformPathCompatibilityUtil.convert(testExecutionPath).getSubPath(0).toString());
		builder.setTestDetailPath(UniformPathCompatibilityUtil.convert(testDetailPath).getSubPath(0));
		builder.setResult(result);
		builder.setFailureMessage(message);
		if (durationSeconds != null) {
			builder.setDurationInSeconds(durationSeconds);
		}
		return builder.build();
	}
}
