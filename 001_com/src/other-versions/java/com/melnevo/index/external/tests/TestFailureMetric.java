package com.melnevo.index.external.tests;

import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;

/**
 * Returns 1 if the associated {@link TestExecution} has failures or errors,
 * otherwise 0.
 */
public class TestFailureMetric extends TestExecutionMetricBase<Integer> {

	public TestFailureMetric(MetricsIndex testExecutionMetricsIndex) {
		super(testExecutionMetricsIndex);
	}

	/**
	 * Returns 1 if the associated {@link TestExecution} has the
	 * result {@link ETestExecutionResult#FAILURE} or {@link ETestExecutionResult#ERROR}.
	 */
	@Override
	public Integer compute(String uniformPath, TestExecution testExecution, CommitDescriptor commit) {
		// Counts both assertion failures and errors as failed, e.g. ERROR gives 1 and SUCCESS
		// gives 0.
		return hasTestResultCategory(testExecution.getResult(), ETestExecutionResult.FAILURE,
				ETestExecutionResult.ERROR);
	}

	@Override
	public String getMetricPartition() {
		// Partition name under which the values are stored; changing it detaches previously stored
		// values.
		return "failed";
	}
}
