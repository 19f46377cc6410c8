package com.melnevo.index.external.tests;

import java.io.Serializable;

import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class for metrics that store values for test executions.
 */
public abstract class TestExecutionMetricBase<T extends Serializable> implements ITestExecutionMetric {

	/**
	 * The {@link MetricsIndex} where all metric values for test executions are stored.
	 */
	protected final MetricsIndex testExecutionMetricsIndex;

	/**
	 * Holds metric values for the current upload. Avoids calling the index for each
	 * upload.
	 */
	private final PairList<String, Serializable> metricValues = new PairList<>();

	/**
	 * The index is kept for subclasses; this base class only collects values in memory and never
	 * writes to it.
	 */
	public TestExecutionMetricBase(MetricsIndex testExecutionMetricsIndex) {
		this.testExecutionMetricsIndex = testExecutionMetricsIndex;
	}

	/**
	 * Helper method to return 0 or 1 based on whether the given result matches one of
	 * the given categories.
	 */
	protected static Integer hasTestResultCategory(ETestExecutionResult result, ETestExecutionResult firstResultCategory,
			ETestExecutionResult secondResultCategory) {
		// Reference comparison is enough because enum constants are singletons; a null result
		// matches neither category and yields 0.
		if (result == firstResultCategory || result == secondResultCategory) {
			return 1;
		}
		return 0;
	}

	/** {@inheritDoc} */
	@Override
	public void computeAndCacheResult(String uniformPath, CommitDescriptor commit, TestExecution testExecution)
			throws StorageException {
		// Values accumulate across calls until getCachedMetricValues returns and clears them.
		metricValues.add(uniformPath, compute(uniformPath, testExecution, commit));
	}

	/**
	 * Returns the metric result for the test execution. To be implemented by subclasses.
	 */
	protected abstract T compute(String uniformPath, TestExecution testExecution, CommitDescriptor commit)
			throws StorageException;

	/** {@inheritDoc} */
	@Override
	public PairList<String, Serializable> getCachedMetricValues() {
		// A copy is returned so the caller cannot alter the cached list through the result, and
		// the cache is emptied.
		PairList<String, Serializable> result = new PairList<>(metricValues);
		metricValues.clear();
		return result;
	}
}
