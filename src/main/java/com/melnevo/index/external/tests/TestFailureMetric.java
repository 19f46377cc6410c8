/*
 * Turns one test execution into a 0/1 failure flag, which the base class caches per test path and
 * hands over under the "failed" partition.
 */
package com.melnevo.index.external.tests;

import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;

/** Metric that outputs 1 if the test execution failed, otherwise 0. */
public class TestFailureMetric extends TestExecutionMetricBase<Integer> {

	/** Create a TestFailureMetric object. */
	public TestFailureMetric(MetricsIndex testExecutionMetricsIndex) {
		super(testExecutionMetricsIndex);
	}

	@Override
	public Integer compute(TestExecution testExecution) {
		// FAILURE and ERROR both count, so an erroring test yields 1, while PASSED or SKIPPED
		// yields 0.
		return hasTestResultCategory(testExecution.getResult(), ETestExecutionResult.FAILURE,
				ETestExecutionResult.ERROR);
	}

	@Override
	public String getMetricPartition() {
		return "failed";
	}
}
