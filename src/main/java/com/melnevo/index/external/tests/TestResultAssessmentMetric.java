/*
 * Stores the assessment that each test execution creates, cached per test path and written under
 * the "result" partition.
 */
package com.melnevo.index.external.tests;

import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.lib.commons.assessment.Assessment;

/** Metric that outputs the assessment of a test execution. */
public class TestResultAssessmentMetric extends TestExecutionMetricBase<Assessment> {

	/** Create a TestResultAssessmentMetric object. */
	public TestResultAssessmentMetric(MetricsIndex testExecutionMetricsIndex) {
		super(testExecutionMetricsIndex);
	}

	@Override
	public Assessment compute(TestExecution testExecution) {
		// Unlike the sibling metrics, the stored value is an Assessment object rather than a
		// number.
		return testExecution.createAssessment();
	}

	@Override
	public String getMetricPartition() {
		return "result";
	}

}
