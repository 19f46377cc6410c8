package com.melnevo.index.external.tests;

import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;

/**
 * Returns 1 if the associated {@link TestExecution} is skipped or ignored, otherwise
 * 0.
 */
public class TestSkippedMetric extends TestExecutionMetricBase<Integer> {

	public TestSkippedMetric(MetricsIndex testExecutionMetricsIndex) {
		super(testExecutionMetricsIndex);
	}

	/**
	 * Returns 1 if the associated {@link TestExecution} is skipped or ignored,
	 * otherwise 0.
	 */
	@Override
	public Integer compute(String uniformPath, TestExecution testExecution, CommitDescriptor commit) {
		// Both SKIPPED and IGNORED give 1; any other result gives 0.
		return hasTestResultCategory(testExecution.getResult(), ETestExecutionResult.SKIPPED,
				ETestExecutionResult.IGNORED);
	}

	@Override
	public String getMetricPartition() {
		// Partition name under which the values are stored; changing it detaches previously stored
		// values.
		return "skipped";
	}
}
