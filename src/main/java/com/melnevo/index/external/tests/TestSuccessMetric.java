/*
 * Turns a test execution into a 0/1 success flag, cached per test path under the "successful"
 * partition.
 */
package com.melnevo.index.external.tests;

import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;

/** Metric that outputs 1 if the test execution was successful, otherwise 0. */
public class TestSuccessMetric extends TestExecutionMetricBase<Integer> {

	/** Create a TestSuccessMetric object. */
	public TestSuccessMetric(MetricsIndex testExecutionMetricsIndex) {
		super(testExecutionMetricsIndex);
	}

	@Override
	public Integer compute(TestExecution testExecution) {
		ETestExecutionResult result = testExecution.getResult();
		// Only PASSED yields 1; any other result, including skipped, ignored or erroring runs,
		// yields 0.
		if (result == ETestExecutionResult.PASSED) {
			return 1;
		}
		return 0;
	}

	@Override
	public String getMetricPartition() {
		return "successful";
	}

}
