/*
 * Computes per-test metrics from test executions and writes them into one metrics index, with one
 * partition per metric. For each batch, every registered metric first caches a value per derived
 * test path, and then each metric's cache is drained into the index under its own partition, so
 * the two loops must run in that order. The same path derivation is reused when deleting
 * executions, so deleted keys match the stored ones. The test count metric is kept apart from the
 * execution metrics but shares the index and the partition list used for deletions.
 */
package com.melnevo.index.external.tests;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/** Manages all metrics that can be calculated from test executions, removal of tests and the test count per commit. */
public class TestMetricsManager {

	private final MetricsIndex testMetricsIndex;
	private final TestCountMetric testCountMetric = new TestCountMetric();
	private final List<ITestExecutionMetric> testExecutionMetrics = new ArrayList<>();

	/** Creates a new TestMetricsManager instance. */
	public TestMetricsManager(MetricsIndex testMetricsIndex) {
		this.testMetricsIndex = testMetricsIndex;
		// Registration order sets the order in which metrics compute and write, and the order of
		// partitions returned by getPartitions.
		testExecutionMetrics.add(new TestFailureMetric(testMetricsIndex));
		testExecutionMetrics.add(new TestSuccessMetric(testMetricsIndex));
		testExecutionMetrics.add(new TestSkippedMetric(testMetricsIndex));
		testExecutionMetrics.add(new TestResultAssessmentMetric(testMetricsIndex));
		testExecutionMetrics.add(new TestDurationMetric(testMetricsIndex));

	}

	/**
	 * Builds the index key for one execution from the test uniform path converted from the
	 * execution's uniform path; for a parameterized test the converted test detail path and the
	 * separator are prefixed, so each parameter variant gets its own key.
	 */
	private String calculateTestExecutionMetricPath(TestExecutionWithPartition testExecutionWithPartition) {
		String testPathString = TestUniformPathUtils.convertToTestUniformPath(
				testExecutionWithPartition.getTestExecution().getUniformPath()).toString();
		String testExecutionMetricPath;
		if (testExecutionWithPartition.getTestExecution().isParameterizedTest()) {
			String testDetailPathString = TestUniformPathUtils.convertToTestUniformPath(
					testExecutionWithPartition.getTestExecution().getTestDetailPath()).toString();
			testExecutionMetricPath = testDetailPathString + UniformPathUtils.SEPARATOR + testPathString;
		} else {
			testExecutionMetricPath = testPathString;
		}
		return testExecutionMetricPath;
	}

	/** Calculates and stores the test metrics for the provided commit and test executions. */
	public void calculateAndStoreTestExecutionMetrics(CommitDescriptor commit,
			PairList<String, TestExecutionWithPartition> testExecutions) throws StorageException {
		// The String key of each pair is ignored; the metric path is derived from the execution
		// itself.
		for (Pair<String, TestExecutionWithPartition> pathAndExecution : testExecutions) {
			String testMetricPath = calculateTestExecutionMetricPath(pathAndExecution.getSecond());
			TestExecution testExecution = pathAndExecution.getSecond().getTestExecution();
			for (ITestExecutionMetric metricComputation : testExecutionMetrics) {
				metricComputation.computeAndCacheResult(testMetricPath, commit, testExecution);
			}
		}
		// Runs only after all executions are cached, and reading a metric's cache empties it, so
		// each value is written exactly once.
		for (ITestExecutionMetric testExecutionMetric : testExecutionMetrics) {
			testMetricsIndex.setValues(testExecutionMetric.getCachedMetricValues(),
					testExecutionMetric.getMetricPartition());
		}
	}

	/** Calculates and stores the test count metric for the provided tests. */
	public void calculateAndStoreTestCountMetric(List<String> tests) throws StorageException {
		for (String test : tests) {
			testCountMetric.computeAndCacheResult(test);
		}
		testMetricsIndex.setValues(testCountMetric.getCachedMetricValues(), testCountMetric.getMetricPartition());
	}

	/** Returns a list of all partitions used. */
	public List<String> getPartitions() {
		List<String> partitions = CollectionUtils.map(testExecutionMetrics, ITestExecutionMetric::getMetricPartition);
		// The count partition is appended last so that deletions also clear test count entries.
		partitions.add(testCountMetric.getMetricPartition());
		return partitions;
	}

	/** Removes all test metrics for the given deleted keys. */
	public void deleteMetricsForDeletedKeys(List<String> deletedUniformPaths) throws StorageException {
		// Each deleted path is removed from every partition, including the count partition.
		testMetricsIndex.removeEntries(deletedUniformPaths, getPartitions());
	}

	/** Deletes the provided test executions also from the metric index. */
	public void deleteMetricsForDeletedExecutions(List<TestExecutionWithPartition> testExecutions)
			throws StorageException {
		List<String> entriesToDelete = new ArrayList<>();

		for (TestExecutionWithPartition pathAndExecution : testExecutions) {
			// Uses the same key derivation as storing, so a parameterized execution is removed
			// under its detail-path-prefixed key.
			String testMetricPath = calculateTestExecutionMetricPath(pathAndExecution);
			entriesToDelete.add(testMetricPath);
		}
		testMetricsIndex.removeEntries(entriesToDelete, getPartitions());
	}

}
