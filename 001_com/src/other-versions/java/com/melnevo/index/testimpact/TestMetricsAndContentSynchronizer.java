package com.melnevo.index.testimpact;

import com.melnevo.index.external.tests.TestExecutionMetricsManager;
import com.melnevo.index.external.update.TokenElementIndexesUpdater;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Analysis step that is responsible for calculating and persisting test execution metrics and updating the test
 * execution content index.
 */
public class TestMetricsAndContentSynchronizer extends AnalysisStepBase {

	/**
	 * Index containing all the commit history of all partitions and paths.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ElementHistoryIndex elementHistoryIndex;

	/**
	 * Index containing the metrics for each test execution.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "test-execution-metrics")
	private MetricsIndex testExecutionMetricsIndex;

	/**
	 * Index containing the contents of the test executions.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "test-executions-content")
	private TokenElementIndex testExecutionContentIndex;

	/**
	 * Index containing all the test details.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TestDetailsIndex testDetailsIndex;

	/**
	 * Index containing all the test executions of the current revision.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TestExecutionIndex testExecutionIndex;

	/**
	 * A delta (to the parent index) between the test executions index of the current revision and the test executions
	 * index of the parent revision.
	 */
	@DeltaSource(TestExecutionIndex.class)
	private KeyDelta keyDelta;

	@Override
	public void execute() throws StorageException {
		// Deletions run first so that additions of the same path are kept; deleted keys are removed from metrics
		// in processDeletions and again by key in processAdditionsAndChanges.
		processDeletions();
		processAdditionsAndChanges();
	}

	/**
	 * Process additions and changes of test executions by adding them to the metrics and the content index. Test
	 * details serve as a basis for the metrics calculation and as content representation of test executions without
	 * an extracted execution.
	 */
	private void processAdditionsAndChanges() throws StorageException {
		PairList<UniformPath, TokenElementInfo> testExecutionTokenElementInfos =
				calculateAndStoreTestExecutionMetrics();

		// Update History Index and Content Index
		new TokenElementIndexesUpdater(testExecutionContentIndex, elementHistoryIndex)
				.calculateAndStoreAddedOrChangedHistory(getSchedulingCommit(),
						UniformPathCompatibilityUtil.convertPairList(testExecutionTokenElementInfos));
	}

	/**
	 * Calculate and store the metrics for test executions added or changed in the current commit. Also, this calls
	 * calculation and storing for incomplete test executions that have a test detail but no execution.
	 *
	 * @return the collected token-element-infos to conveniently update the history and the content index
	 */
	private PairList<UniformPath, TokenElementInfo> calculateAndStoreTestExecutionMetrics() throws StorageException {
		List<PartitionAndPath> addedOrChangedTestKeys =
				PartitionIndexBase.getPartitionAndPaths(keyDelta.getAddedOrChangedKeysAsStrings());
		List<TestExecutionWithPartition> addedOrChangedTestExecutions =
				testExecutionIndex.getTestExecutionsForPartitionAndPaths(addedOrChangedTestKeys);
		TestExecutionMetricsManager testExecutionMetricsManager = new TestExecutionMetricsManager(testExecutionMetricsIndex);

		// Remove deleted test executions from the metrics index.
		testExecutionMetricsManager
				.deleteMetricsForDeletedKeys(PartitionIndexBase.getPartitionAndPaths(keyDelta.getDeletedKeysAsStrings()));

		PairList<UniformPath, TokenElementInfo> testExecutionTokenElementInfos = testExecutionMetricsManager
				.calculateAndStoreTestExecutionMetrics(getSchedulingCommit(),
						getPathsAndTestExecutionsWithPartition(addedOrChangedTestKeys, addedOrChangedTestExecutions));
		// Calculate artificial token-element-infos for test details that have no associated test execution
		PairList<UniformPath, TokenElementInfo> artificialTestExecutionTokenElementInfos =
				toArtificialTestDetailsEntries(
						getTestKeysWithoutTestExecution(addedOrChangedTestKeys, addedOrChangedTestExecutions));
		// Add artificial test details to calculated test executions
		testExecutionTokenElementInfos.addAll(artificialTestExecutionTokenElementInfos);
		return testExecutionTokenElementInfos;
	}

	/**
	 * Zip the paths and test executions to a {@link PairList}.
	 */
	private static PairList<UniformPath, TestExecutionWithPartition> getPathsAndTestExecutionsWithPartition(
			List<PartitionAndPath> addedOrChangedTestKeys, List<TestExecutionWithPartition> testExecutions) {
		PairList<UniformPath, TestExecutionWithPartition> pathsAndTestExecutionsWithPartition =
				new PairList<>(addedOrChangedTestKeys.size());
		// Pairs keys and executions by position; null executions are passed through unchanged.
		CollectionUtils.forEach(addedOrChangedTestKeys, testExecutions,
				(partitionAndPath, testExecution) -> pathsAndTestExecutionsWithPartition.add(
						UniformPathCompatibilityUtil.convert(partitionAndPath.getUniformPath()), testExecution));
		return pathsAndTestExecutionsWithPartition;
	}

	/**
	 * Consider given keys as changed entities, whose content should be added to the content index by constructing an
	 * artificial test execution, i.e. where the test-execution only consists of the test details file content.
	 */
	private PairList<UniformPath, TokenElementInfo> toArtificialTestDetailsEntries(
			List<PartitionAndPath> testsWithoutTestExecution) throws StorageException {
		// Only tests whose key changed but that have no execution get artificial content.
		List<TestDetails> testDetails = testDetailsIndex.getTestDetails(testsWithoutTestExecution);
		// We use the uniform path of the test (via toUniformPath) as content to replace the test execution content.
		// This is necessary to generate an indexable artificial test execution when only the test details exists, but
		// not the test execution content.
		PairList<UniformPath, TokenElementInfo> testExecutionTokenElementInfos = new PairList<>(testDetails.size());
		for (TestDetails testDetailInfo : testDetails) {
			UniformPath uniformPath = testDetailInfo.toUniformPath();
			testExecutionTokenElementInfos.add(uniformPath,
					TokenElementInfo.createWithLocalPreprocessing(uniformPath.toString(), ELanguage.TEXT,
							uniformPath.toString()));
		}
		return testExecutionTokenElementInfos;
	}

	/**
	 * Return keys of tests that do not have an associated test execution.
	 */
	private static List<PartitionAndPath> getTestKeysWithoutTestExecution(
			List<PartitionAndPath> addedOrChangedTestKeys, List<TestExecutionWithPartition> testExecutions) {
		List<PartitionAndPath> testsWithoutTestExecution = new ArrayList<>();
		CollectionUtils.forEach(addedOrChangedTestKeys, testExecutions,
				(testPartitionAndPath, testExecution) -> {
					// A null execution marks a key whose test details exist without an extracted
					// execution.
					if (testExecution == null) {
						testsWithoutTestExecution.add(testPartitionAndPath);
					}
				});
		return testsWithoutTestExecution;
	}

	/**
	 * Removes deleted test executions from the history, the content and the metrics index.
	 */
	private void processDeletions() throws StorageException {
		List<String> deletedTestPaths =
				PartitionIndexBase.getPartitionAndPaths(keyDelta.getDeletedKeysAsStrings()).stream()
						.map(PartitionAndPath::getUniformPath).distinct().collect(Collectors.toList());
		// Remove deleted test executions from the history and the content index.
		elementHistoryIndex.removeValues(deletedTestPaths);
		testExecutionContentIndex.removeValues(deletedTestPaths);
		// Metrics are removed by full key string, which keeps the partition, unlike the path-only
		// removals above.
		testExecutionMetricsIndex.removeKeys(keyDelta.getDeletedKeysAsStrings());
	}

}
