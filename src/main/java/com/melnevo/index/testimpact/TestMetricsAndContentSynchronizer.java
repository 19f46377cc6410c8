/*
 * Keeps test metrics, test content, test execution history and element history in step with one
 * commit's changes to the test index and the test execution index. execute first builds the
 * metrics manager and the merged list of updated test uniform paths, both kept in fields. It then
 * runs the steps in a fixed order: metrics for additions and changes, metric removal for
 * deletions, execution history, content index, and element history. Every later step reads those
 * two fields, so none of them may run before execute has set them.
 */
package com.melnevo.index.testimpact;

import com.melnevo.index.external.tests.TestMetricsManager;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.index.tests.TestDetailPathToExecutionPathIndex;
import org.solmerio.engine.index.tests.TestExecutionHistoryIndex;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.index.tests.TestHistoryEntry;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.TwoDimHashMap;

/**
 * Updates test metrics, test content, test execution history and element
 * history according to the changes in the test and test execution indexes.
 */
public class TestMetricsAndContentSynchronizer extends AnalysisStepBase {

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ElementHistoryIndex elementHistoryIndex;

	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "test-execution-metrics")
	private MetricsIndex testExecutionMetricsIndex;

	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "test-executions-content")
	private TokenElementIndex testContentIndex;

	/**
	 * Previous revision of the test index; a test path missing there is recorded as an ADD in
	 * updateElementHistory.
	 */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private TestIndex previousTestIndex;

	@DeltaSource(TestIndex.class)
	private KeyDelta keyDeltaTests;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TestExecutionIndex testExecutionIndex;

	/**
	 * Previous revision of the execution index, used for old results when detecting result changes
	 * and for the data of deleted executions.
	 */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private TestExecutionIndex previousTestExecutionIndex;

	@DeltaSource(TestExecutionIndex.class)
	private KeyDelta keyDeltaTestExecutions;

	/**
	 * Created anew on each execute over testExecutionMetricsIndex; shared by the metric and
	 * deletion steps.
	 */
	private TestMetricsManager testExecutionMetricsManager;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestExecutionHistoryIndex testExecutionHistoryIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestDetailPathToExecutionPathIndex testDetailPathToExecutionPathIndex;

	/**
	 * Uniform paths touched by either delta, without duplicates; for example, executions of path p
	 * in partitions A and B plus a test change for p give the single entry p.
	 */
	private List<String> testsUpdated;

	@Override
	public void execute() throws StorageException {
		testExecutionMetricsManager = new TestMetricsManager(testExecutionMetricsIndex);

		// Execution delta keys carry a partition, so mapping them to uniform paths merges all
		// partitions of one test before the test delta keys are added.
		Set<String> testsUpdatedSet = CollectionUtils.mapToSet(
				PartitionIndexBase.getPartitionAndPaths(keyDeltaTestExecutions.getAddedOrChangedKeysAsStrings()),
				PartitionAndPath::getUniformPath);
		testsUpdatedSet.addAll(keyDeltaTests.getAddedOrChangedKeysAsStrings());
		testsUpdated = new ArrayList<>(testsUpdatedSet);

		processAdditionsAndChanges();

		processDeletions();

		updateTestExecutionHistoryIndex();

		updateContentIndex();

		updateElementHistory();
	}

	private void updateTestExecutionHistoryIndex() throws StorageException {
		// Deleted tests are removed under the scheduling commit's timestamp before the new entries
		// for that same timestamp are stored.
		testExecutionHistoryIndex.removeIds(getSchedulingCommit().getTimestamp(),
				keyDeltaTests.getDeletedKeysAsStrings());

		PairList<Long, TestHistoryEntry> testsByTimestamp = new PairList<>();

		// A single bulk lookup over every partition and every updated path, instead of one lookup
		// per test.
		TwoDimHashMap<String, String, TestExecutionWithPartition> testExecutionsForUniformPathsAndPartitions = testExecutionIndex
				.getTestExecutionsForUniformPathsAndPartitions(testExecutionIndex.getPartitions(), testsUpdated);

		for (String changedTest : testsUpdated) {
			// Collects the executions of one path across all partitions, so each updated test gets
			// exactly one history entry.
			Collection<TestExecutionWithPartition> executions = testExecutionsForUniformPathsAndPartitions
					.getValuesBySecondKey(changedTest);
			TestHistoryEntry testHistoryEntry = new TestHistoryEntry(changedTest, executions);
			testsByTimestamp.add(getSchedulingCommit().getTimestamp(), testHistoryEntry);
		}

		testExecutionHistoryIndex.store(testsByTimestamp);
	}

	private void updateElementHistory() throws StorageException {
		PairList<String, ElementHistoryEntry> historyEntries = new PairList<>();

		// The result list lines up with testsUpdated, and a null marks a path that the previous
		// revision did not have.
		List<TestDetails> existingTests = previousTestIndex.getTestDetails(testsUpdated);
		CollectionUtils.forEach(testsUpdated, existingTests, (testUniformPath, testDetails) -> {
			if (testDetails == null) {
				// not in the previous test details index, so the test was added
				historyEntries.add(testUniformPath,
						new ElementHistoryEntry(ERepositoryChangeType.ADD, getSchedulingCommit()));
			}
		});

		for (String deletedTest : keyDeltaTests.getDeletedKeysAsStrings()) {
			historyEntries.add(deletedTest,
					new ElementHistoryEntry(ERepositoryChangeType.DELETE, getSchedulingCommit()));
		}

		List<PartitionAndPath> addedOrChangedTestPartitionAndPaths = PartitionIndexBase
				.getPartitionAndPaths(keyDeltaTestExecutions.getAddedOrChangedKeysAsStrings());

		// Old and new lookups use the same key list, so index i refers to the same partition and
		// path in both lists.
		List<TestExecutionWithPartition> oldTestExecutions = previousTestExecutionIndex
				.getTestExecutionsForPartitionAndPaths(addedOrChangedTestPartitionAndPaths);
		List<TestExecutionWithPartition> newTestExecutions = testExecutionIndex
				.getTestExecutionsForPartitionAndPaths(addedOrChangedTestPartitionAndPaths);

		// covers changed results (e.g. passed -> failed)
		for (int i = 0; i < addedOrChangedTestPartitionAndPaths.size(); i++) {
			// A newly added execution has no old value and yields no EDIT here; only a result that
			// differs from the stored one does.
			if (oldTestExecutions.get(i) != null && oldTestExecutions.get(i).getTestExecution().getResult()
					!= newTestExecutions.get(i).getTestExecution().getResult()) {
				historyEntries.add(addedOrChangedTestPartitionAndPaths.get(i).getUniformPath(),
						new ElementHistoryEntry(ERepositoryChangeType.EDIT, getSchedulingCommit()));
			}
		}

		// One path can get several entries here, for example an ADD from the test delta and an
		// EDIT from an execution result change.
		elementHistoryIndex.setValues(historyEntries);
	}

	private void updateContentIndex() throws StorageException {
		PairList<String, TokenElementInfo> tokenElementInfos = new PairList<>();
		for (String test : keyDeltaTests.getAddedOrChangedKeysAsStrings()) {
			// Each added or changed test gets a content entry built from empty text with the TEXT
			// language.
			tokenElementInfos.add(test,
					TokenElementInfo.createWithLocalPreprocessing(test, ELanguage.TEXT, ""));
		}

		testContentIndex.setValues(tokenElementInfos);
		// Values are set before deleted keys are removed, within the same commit.
		testContentIndex.removeValues(keyDeltaTests.getDeletedKeysAsStrings());
	}

	private void processAdditionsAndChanges() throws StorageException {
		// Each metric calculation runs only when its own delta has keys.
		if (!keyDeltaTests.isEmpty()) {
			calculateAndStoreTestCountMetric();
		}
		if (!keyDeltaTestExecutions.isEmpty()) {
			calculateAndStoreTestExecutionMetrics();
		}
	}

	private void calculateAndStoreTestCountMetric() throws StorageException {
		List<String> addedOrChangedTests = keyDeltaTests.getAddedOrChangedKeysAsStrings();
		testExecutionMetricsManager.calculateAndStoreTestCountMetric(addedOrChangedTests);
	}

	private static String convertToEmptyParameterSubPath(String path) {
		// Appends a "[]" parameter segment, so a parameterized test's container gets its own
		// pseudo sub-test path that can carry a count.
		return TestUniformPathUtils.escapeAndConvertToTestUniformPath(path, new String[]{"[]"}).toString();
	}

	private void addCountForParameterizedTestExecutionContainers(
			List<TestExecutionWithPartition> testExecutionsWithPartitions) throws StorageException {
		// Several parameterized executions of one test detail path map to the same pseudo path, so
		// distinct keeps one count entry per container.
		List<String> emptyParameterTestDetailPaths =
				testExecutionsWithPartitions.stream()
						.filter(testExecutionWithPartition -> testExecutionWithPartition
								.getTestExecution()
								.isParameterizedTest())
						// map to a pseudo sub test path, so that we get an entry for the test container
						.map(testExecutionWithPartition -> convertToEmptyParameterSubPath(
								testExecutionWithPartition.getTestExecution().getTestDetailPath()))
						.distinct()
						.collect(Collectors.toList());
		testExecutionMetricsManager.calculateAndStoreTestCountMetric(emptyParameterTestDetailPaths);
	}

	private void calculateAndStoreTestExecutionMetrics() throws StorageException {
		List<PartitionAndPath> addedOrChangedTestPartitionAndPaths = PartitionIndexBase
				.getPartitionAndPaths(keyDeltaTestExecutions.getAddedOrChangedKeysAsStrings());

		// The bulk lookup keeps the order of the key list; the zip with testPaths below depends on
		// that alignment.
		List<TestExecutionWithPartition> addedOrChangedTestExecutions = testExecutionIndex
				.getTestExecutionsForPartitionAndPaths(addedOrChangedTestPartitionAndPaths);

		addCountForParameterizedTestExecutionContainers(addedOrChangedTestExecutions);

		// Store the execution paths of parameterized tests,
		// so that we can map from test detail paths to their execution paths later
		List<TestExecutionWithPartition> parameterizedExecutions = CollectionUtils.filter(addedOrChangedTestExecutions,
				testExecutionWithPartition -> testExecutionWithPartition.getTestExecution().isParameterizedTest());
		// These stored paths are what processDeletions later passes to deleteTestExecutionPaths to
		// find the affected containers.
		testDetailPathToExecutionPathIndex.addTestExecutionPaths(parameterizedExecutions);

		List<String> testPaths = CollectionUtils.map(addedOrChangedTestPartitionAndPaths,
				PartitionAndPath::getUniformPath);
		testExecutionMetricsManager.calculateAndStoreTestExecutionMetrics(getSchedulingCommit(),
				PairList.zip(testPaths, addedOrChangedTestExecutions));
	}

	private void processDeletions() throws StorageException {
		List<PartitionAndPath> deletedTestPartitionAndPaths = PartitionIndexBase
				.getPartitionAndPaths(keyDeltaTestExecutions.getDeletedKeysAsStrings());
		// Deleted executions are read from the previous revision, so their partition and
		// parameterized flag are still known.
		List<TestExecutionWithPartition> deletedTestExecutions = previousTestExecutionIndex
				.getTestExecutionsForPartitionAndPaths(deletedTestPartitionAndPaths);

		testExecutionMetricsManager.deleteMetricsForDeletedExecutions(deletedTestExecutions);
		testExecutionMetricsManager.deleteMetricsForDeletedKeys(keyDeltaTests.getDeletedKeysAsStrings());

		// Pseudo test execution paths are not being deleted when deleting metrics for keys,
		// so we need to delete them explicitly
		List<TestExecutionWithPartition> deletedParameterizedTestExecutions = CollectionUtils.filter(
				deletedTestExecutions,
				testExecutionWithPartition -> testExecutionWithPartition.getTestExecution().isParameterizedTest());

		// Each path returned by the deletion is mapped to the same "[]" pseudo path used when
		// counting, so the container count entries are removed as well.
		List<String> emptiedParameterizedTestExecutionContainers = CollectionUtils.map(
				testDetailPathToExecutionPathIndex.deleteTestExecutionPaths(deletedParameterizedTestExecutions),
				partitionAndPath -> convertToEmptyParameterSubPath(partitionAndPath.getUniformPath()));
		testExecutionMetricsManager.deleteMetricsForDeletedKeys(emptiedParameterizedTestExecutionContainers);
	}

}
