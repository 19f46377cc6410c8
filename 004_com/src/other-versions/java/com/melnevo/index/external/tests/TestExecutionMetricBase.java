package com.melnevo.index.external.tests;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** Base class for all test execution metrics */
public abstract class TestExecutionMetricBase<T extends Serializable> implements ITestExecutionMetric {

	protected final MetricsIndex testExecutionMetricsIndex;

	/**
	 * Values accumulate across computeAndCacheResult calls until getCachedMetricValues returns and
	 * clears them.
	 */
	private final PairList<String, Serializable> metricValues = new PairList<>();

	public TestExecutionMetricBase(MetricsIndex testExecutionMetricsIndex) {
		this.testExecutionMetricsIndex = testExecutionMetricsIndex;
	}

	/**
	 * Returns {@code 1} if the given {@link ETestExecutionResult} is one of the given result
	 * categories and {@code 0} otherwise
	 */
	protected static Integer hasTestResultCategory(ETestExecutionResult result,
			ETestExecutionResult firstResultCategory, @Nullable ETestExecutionResult secondResultCategory) {
		// With a null second category, only an exact match of the first category yields 1, since a
		// non-null result never equals null.
		if (result != firstResultCategory && result != secondResultCategory) {
			return 0;
		}
		return 1;
	}

	@Override
	public void computeAndCacheResult(String uniformPath, CommitDescriptor commit,
			TestExecution testExecution) throws StorageException {
		// A path seen twice is added twice rather than replaced, so duplicate paths produce
		// duplicate pairs.
		metricValues.add(uniformPath, compute(testExecution));
	}

	/** Computes the metric for the given {@link TestExecution} */
	protected abstract T compute(TestExecution testExecution) throws StorageException;

	@Override
	public PairList<String, Serializable> getCachedMetricValues() {
		// Returns a copy so callers cannot change the internal cache, and empties the cache.
		PairList<String, Serializable> result = new PairList<>(metricValues);
		metricValues.clear();
		return result;
	}
}
