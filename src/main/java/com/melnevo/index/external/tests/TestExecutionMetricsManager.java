package com.melnevo.index.external.tests;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Calculates test execution metrics for one or more test sessions. */
public class TestExecutionMetricsManager {

	/** List with all metric calculations that the calculator will execute. */
	private final List<ITestExecutionMetric> testExecutionMetrics = new ArrayList<>();

	/**
	 * The {@link MetricsIndex} where all metric values for test executions are stored.
	 */
	private final MetricsIndex testExecutionMetricsIndex;

	/**
	 * Creates a new Test Execution Metrics Calculator.
	 */
	public TestExecutionMetricsManager(MetricsIndex testExecutionMetricsIndex) {
		this.testExecutionMetricsIndex = testExecutionMetricsIndex;
		// Each metric owns one partition of the shared index, so the order of adding only sets the
		// order in which partitions are written.
		testExecutionMetrics.add(new TestCountMetric(testExecutionMetricsIndex));
		testExecutionMetrics.add(new TestFailureMetric(testExecutionMetricsIndex));
		testExecutionMetrics.add(new TestSuccessMetric(testExecutionMetricsIndex));
		testExecutionMetrics.add(new TestSkippedMetric(testExecutionMetricsIndex));
		testExecutionMetrics.add(new TestResultAssessmentMetric(testExecutionMetricsIndex));
		testExecutionMetrics.add(new TestDurationMetric(testExecutionMetricsIndex));
	}

	/**
	 * Calculates the metrics for the given test executions and writes them to the
	 * metrics index.
	 * 
	 * @param commit
	 *            The commit for which the test executions should be recorded.
	 * @param testExecutions
	 *            A list with a unique path (i.e. external artifact id) and a
	 *            corresponding test execution.
	 * @return The unique paths each with a {@link TokenElementInfo} that holds the
	 *         formatted result of the test execution.
	 */
	public PairList<UniformPath, TokenElementInfo> calculateAndStoreTestExecutionMetrics(CommitDescriptor commit,
			PairList<UniformPath, TestExecutionWithPartition> testExecutions) throws StorageException {
		// Presized to the input because exactly one entry is added per test execution.
		PairList<UniformPath, TokenElementInfo> tokenElementInfos = new PairList<>(
				testExecutions.size());
		for (Pair<UniformPath, TestExecutionWithPartition> pathAndExecution : testExecutions) {
			UniformPath uniformPath = pathAndExecution.getFirst();
			TestExecution testExecution = pathAndExecution.getSecond().getTestExecution();

			// The display text uses the message when present and otherwise the result name, e.g. a
			// FAILURE without message shows "FAILURE".
			tokenElementInfos.add(uniformPath,
					TokenElementInfo.createWithLocalPreprocessing(uniformPath.toString(),
							ELanguage.TEXT,
							formatResult(testExecution.getResult(), Optional.ofNullable(testExecution.getMessage()))));
			// Every metric is fed every execution before anything is stored, so all metrics see
			// the same set of paths.
			for (ITestExecutionMetric metricComputation : testExecutionMetrics) {
				metricComputation.computeAndCacheResult(uniformPath.toString(), commit, testExecution);
			}
		}
		// Writes happen once per metric after the loop, giving one bulk write per partition
		// instead of one per execution.
		for (ITestExecutionMetric testExecutionMetric : testExecutionMetrics) {
			testExecutionMetricsIndex.setValues(
					testExecutionMetric.getCachedMetricValues(),
					testExecutionMetric.getMetricPartition());
		}
		return tokenElementInfos;
	}

	/** Formats the result for a test execution. */
	private static String formatResult(ETestExecutionResult result, Optional<String> message) {
		// Line breaks are normalized so the text is stored with a single line separator style.
		return StringUtils.replaceLineBreaks(message.orElse(result.name()), "\n");
	}

	/** Returns the list of partitions for the selected metrics. */
	public List<String> getPartitions() {
		return CollectionUtils.map(testExecutionMetrics, ITestExecutionMetric::getMetricPartition);
	}

	/** Removes metric information for deleted test executions from the metrics index. */
	public void deleteMetricsForDeletedKeys(List<PartitionAndPath> deletedKeys) throws StorageException {
		List<String> deletedUniformPaths = CollectionUtils.map(deletedKeys, PartitionAndPath::getUniformPath);
		// Entries are removed from every metric partition, since each deleted path may have a
		// value in each of them.
		List<String> metricPartitions = CollectionUtils.map(testExecutionMetrics, ITestExecutionMetric::getMetricPartition);
		testExecutionMetricsIndex.removeEntries(deletedUniformPaths, metricPartitions);
	}

}
