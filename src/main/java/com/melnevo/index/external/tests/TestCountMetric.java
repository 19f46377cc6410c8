package com.melnevo.index.external.tests;

import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.persistence.store.StorageException;

/** Metric that counts each test (or test execution) as 1, so aggregating it gives the number of tests. */
public class TestCountMetric extends TestExecutionMetricBase<Integer> {

	/** Creates the metric for counting tests by path only. */
	public TestCountMetric() {
		// No index is given here. compute never reads it, and the cached values are written by the
		// caller.
		this(null);
	}

	/** Creates the metric. */
	public TestCountMetric(MetricsIndex testExecutionMetricsIndex) {
		super(testExecutionMetricsIndex);
	}

	/** Counts the test of the path and caches the value. */
	public void computeAndCacheResult(String uniformPath) throws StorageException {
		// Commit and execution are null; compute ignores the execution, so every path gets the
		// value 1.
		computeAndCacheResult(uniformPath, null, null);
	}

	@Override
	protected Integer compute(TestExecution testExecution) {
		return 1;
	}

	@Override
	public String getMetricPartition() {
		return "count";
	}
}
