package com.melnevo.index.external.tests;

import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.tests.TestExecution;

/** Metric that outputs the duration of a single test. */
public class TestDurationMetric extends TestExecutionMetricBase<Double> {

	/** Create a TestDurationMetric object. */
	public TestDurationMetric(MetricsIndex testExecutionMetricsIndex) {
		super(testExecutionMetricsIndex);
	}

	@Override
	public Double compute(TestExecution testExecution) {
		// The value is in seconds, not milliseconds.
		return testExecution.getDurationSeconds();
	}

	@Override
	public String getMetricPartition() {
		// This name is the index partition key and must stay distinct from the other metrics'
		// partitions.
		return "duration";
	}

}
