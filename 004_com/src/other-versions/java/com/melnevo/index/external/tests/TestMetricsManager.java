package com.melnevo.index.external.tests;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/** Calculator and stores test execution metrics on the {@link MetricsIndex} */
public class TestMetricsManager {

	private final MetricsIndex testMetricsIndex;

	private final TestCountMetric testCountMetric;

	/**
	 * The order of this list decides the order in which partitions are computed, stored and listed
	 * by getPartitions.
	 */
	private final List<ITestExecutionMetric> testExecutionMetrics;

	public TestMetricsManager(MetricsIndex testMetricsIndex) {
		this.testCountMetric = new TestCountMetric();
		this.testExecutionMetrics = new ArrayList<>();
		this.testMetricsIndex = testMetricsIndex;

		testExecutionMetrics.add(new TestFailureMetric(testMetricsIndex));
		testExecutionMetrics.add(new TestSuccessMetric(testMetricsIndex));
		testExecutionMetrics.add(new TestSkippedMetric(testMetricsIndex));
		testExecutionMetrics.add(new TestResultAssessmentMetric(testMetricsIndex));
		testExecutionMetrics.add(new TestDurationMetric(testMetricsIndex));
		testExecutionMetrics.add(new TestInconclusiveMetric(testMetricsIndex));
	}

	/** Takes a {@link PairList} of uniform paths denoting the test resources and the test executions performed on the test paths and
	 * calculates metrics for each test execution. The computed metrics are stored on the index via the
	 * {@link ITestExecutionMetric#getMetricPartition()}.
	 */
	public void calculateAndStoreTestExecutionMetrics(CommitDescriptor commit, PairList<String,
			TestExecution> testExecutionsAndMetricPath) throws StorageException {

		// Every metric caches a value for each path first; the index is written only after all
		// executions have been processed.
		for (Iterator<Pair<String, TestExecution>> iterator = testExecutionsAndMetricPath.iterator(); iterator.hasNext(); ) {
			Pair<String, TestExecution> pathAndExecution = iterator.next();
			String testMetricPath = pathAndExecution.getFirst();
			TestExecution testExecution = pathAndExecution.getSecond();

			for (ITestExecutionMetric metricComputation : testExecutionMetrics) {
				metricComputation.computeAndCacheResult(testMetricPath, commit, testExecution);
			}
		}

		for (ITestExecutionMetric testExecutionMetric : testExecutionMetrics) {
			testMetricsIndex.setValues(testExecutionMetric.getCachedMetricValues(), testExecutionMetric.getMetricPartition());
		}
	}

	/** Calculates a test count metric for each of the given tests and stores it on the index in the
	 * {@link TestCountMetric#getMetricPartition()}
	 */
	public void calculateAndStoreTestCountMetric(List<String> tests) throws StorageException {
		for (String test : tests) {
			testCountMetric.computeAndCacheResult(test);
		}

		testMetricsIndex.setValues(testCountMetric.getCachedMetricValues(), testCountMetric.getMetricPartition());
	}

	/** Returns the metric partitions which contain test execution metrics for both the executions and test resources */
	public List<String> getPartitions() {
		// The test count partition is appended last, so the list always covers all execution
		// partitions plus the count partition.
		List<String> partitions = CollectionUtils.map(testExecutionMetrics, ITestExecutionMetric::getMetricPartition);
		partitions.add(testCountMetric.getMetricPartition());
		return partitions;
	}

	/** Removes the value for the given keys in each partition */
	public void deleteMetricsForDeletedKeys(List<String> deletedUniformPaths) throws StorageException {
		// Removes the given keys from every partition, including the count partition.
		testMetricsIndex.removeEntries(deletedUniformPaths, getPartitions());
	}

	/** Removes all metrics values for the test results in {@code testExecutions} form the metric index. */
	public void deleteMetricsForDeletedExecutions(List<String> testExecutions) throws StorageException {
		// Uses the same partitions as deleteMetricsForDeletedKeys; only the meaning of the keys
		// differs.
		testMetricsIndex.removeEntries(testExecutions, getPartitions());
	}
}
