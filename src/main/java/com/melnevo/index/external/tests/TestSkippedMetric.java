package com.melnevo.index.external.tests;

import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;

/** Metric that outputs 1 if the test execution was skipped or ignored, otherwise 0. */
public class TestSkippedMetric extends TestExecutionMetricBase<Integer> {

	/** Create a TestSkippedMetric object. */
	public TestSkippedMetric(MetricsIndex testExecutionMetricsIndex) {
		super(testExecutionMetricsIndex);
	}

	@Override
	public Integer compute(TestExecution testExecution) {
		// SKIPPED and IGNORED both count as skipped; every other result gives 0.
		return hasTestResultCategory(testExecution.getResult(), ETestExecutionResult.SKIPPED,
				ETestExecutionResult.IGNORED);
	}

	@Override
	public String getMetricPartition() {
		// Index partition key for this metric.
		return "skipped";
	}
}
