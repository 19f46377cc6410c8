package com.melnevo.index.external.tests;

import java.io.Serializable;

import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class for {@link ITestExecutionMetric} implementations. Provides caching of test execution metrics.
 */
public abstract class TestExecutionMetricBase<T extends Serializable> implements ITestExecutionMetric {

	/** Index to which metrics will be cached */
	protected final MetricsIndex testExecutionMetricsIndex;

	/** Cache for computed metrics */
	private final PairList<String, Serializable> metricValues = new PairList<>();

	public TestExecutionMetricBase(MetricsIndex testExecutionMetricsIndex) {
		this.testExecutionMetricsIndex = testExecutionMetricsIndex;
	}

	/**
	 * Returns 1 if the given {@link ETestExecutionResult} is one of the provided categories, otherwise 0.
	 */
	protected static Integer hasTestResultCategory(ETestExecutionResult result,
			ETestExecutionResult firstResultCategory, ETestExecutionResult secondResultCategory) {
		if (result == firstResultCategory || result == secondResultCategory) {
			return 1;
		}
		return 0;
	}

	@Override
	public void computeAndCacheResult(String uniformPath, CommitDescriptor commit, TestExecution testExecution)
			throws StorageException {
		// Results are appended here; the cache is cleared when its values are retrieved via
		// getCachedMetricValues().
		metricValues.add(uniformPath, compute(testExecution));
	}

	/**
	 * T must be Serializable because the value is stored in the metric index.
	 */
	protected abstract T compute(TestExecution testExecution) throws StorageException;

	@Override
	public PairList<String, Serializable> getCachedMetricValues() {
		// A copy is returned so callers cannot change the cache, and the cache itself is
		// emptied.
		PairList<String, Serializable> result = new PairList<>(this.metricValues);
		this.metricValues.clear();
		return result;
	}
}
