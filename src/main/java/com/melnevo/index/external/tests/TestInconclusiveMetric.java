/*
 * Yields 1 for each test execution whose result is inconclusive and 0 otherwise. The base class
 * caches these values per uniform path until they are stored under the "inconclusive" partition.
 */
package com.melnevo.index.external.tests;

import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;

/** Calculates the metric for a test whose result is inconclusive. */
public class TestInconclusiveMetric extends TestExecutionMetricBase<Integer> {

	public TestInconclusiveMetric(MetricsIndex testExecutionMetricsIndex) {
		super(testExecutionMetricsIndex);
	}

	@Override
	public Integer compute(TestExecution testExecution) {
		// A null second category leaves INCONCLUSIVE as the only result that counts.
		return hasTestResultCategory(testExecution.getResult(), ETestExecutionResult.INCONCLUSIVE, null);
	}

	@Override
	public String getMetricPartition() {
		return "inconclusive";
	}
}
