package com.melnevo.index.testimpact;

import com.melnevo.index.external.tests.TestMetricsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.core.trigger.EAnalysisStepParameter;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.index.tests.TestImplementationPathToExecutionPathIndex;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * An analysis step that calculates test metrics for test implementations and test executions and stores them in the
 * test execution metrics index.
 * <p>
 * Paths are calculated the following way:
 * - Test implementation count metrics are stored below the "-implementation-" partition
 * - Test execution metrics linked to a test implementation are stored below the execution's partition, under the
 * test implementation path followed by the test execution path
 * - Test execution metrics are also stored below the execution's partition under the test execution path
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class TestMetricsSynchronizer extends AnalysisStepBase {

	/**
	 * Logs link inconsistencies; the affected metric paths are skipped, not failed.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Constant partition segment for implementation count metrics, so they stay apart from the
	 * metrics of real execution partitions.
	 */
	public static final String IMPLEMENTATION_PARTITION = "-implementation-";

	/**
	 * Both managers write into this one index, each under its own paths.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "test-execution-metrics")
	private MetricsIndex testExecutionMetricsIndex;

	@DeltaSource(TestImplementationIndex.class)
	private KeyDelta keyDeltaTestImplementations;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY)
	private TestExecutionIndex testExecutionIndex;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY)
	private TestLinksIndex testLinksIndex;

	/**
	 * Deletions are resolved against the previous revision, because the current link indices no
	 * longer hold the deleted entries.
	 */
	@IndexAccess(value = EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private TestLinksIndex previousTestLinksIndex;

	@IndexAccess(value = EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private TestImplementationPathToExecutionPathIndex previousTestImplementationPathToExecutionPathIndex;

	@DeltaSource(TestExecutionIndex.class)
	private KeyDelta keyDeltaTestExecutions;

	private TestMetricsManager testMetricsManager;
	/**
	 * A second manager over the same index covers metrics stored directly under the execution
	 * paths.
	 */
	private TestMetricsManager testExecutionMetricsManager;

	private List<PartitionAndPath> testExecutionsUpdated;

	private List<PartitionAndPath> deletedTestExecutionPartitionAndPaths;

	@Override
	public void execute() throws StorageException {
		testMetricsManager = new TestMetricsManager(testExecutionMetricsIndex);
		testExecutionMetricsManager = new TestMetricsManager(testExecutionMetricsIndex);

		// Both lists are computed once before processing so that addition and deletion handling
		// use the same delta snapshot.
		testExecutionsUpdated = PartitionIndexBase.getPartitionAndPaths(keyDeltaTestExecutions.getAddedOrChangedKeysAsStrings());
		deletedTestExecutionPartitionAndPaths = PartitionIndexBase.getPartitionAndPaths(keyDeltaTestExecutions.getDeletedKeysAsStrings());
		processAdditionsAndChanges();
		processDeletions();
	}

	/**
	 * Processes added or changed delta inputs.
	 * <p>
	 * Implementation metrics are calculated based on the added or changed test implementation.
	 * Test case and test implementation metrics are calculated based on the test case facts stored in the
	 * {@link TestExecutionIndex}.
	 */
	private void processAdditionsAndChanges() throws StorageException {
		// Each delta is only processed when it is non-empty, which avoids index reads when nothing
		// changed.
		if (!keyDeltaTestImplementations.isEmpty()) {
			calculateAndStoreTestCountMetric();
		}

		if (!keyDeltaTestExecutions.isEmpty()) {
			calculateAndStoreTestExecutionMetrics();
		}
	}

	/**
	 * Calculates and stores the test count metric for the added or changed test implementations.
	 */
	private void calculateAndStoreTestCountMetric() throws StorageException {
		List<String> addedOrChangedTests = keyDeltaTestImplementations.getAddedOrChangedKeysAsStrings();
		// We add a constant partition to all paths.
		List<String> testImplementationEntries =
				CollectionUtils.map(addedOrChangedTests, test -> getPartitionedPath(IMPLEMENTATION_PARTITION, test));
		testMetricsManager.calculateAndStoreTestCountMetric(testImplementationEntries);
	}

	/**
	 * Calculates the test execution metrics for the added or changed test cases, both below their linked test
	 * implementation (based on the {@link TestLinksIndex}) and below the test execution path itself.
	 */
	private void calculateAndStoreTestExecutionMetrics() throws StorageException {
		// get test executions from DB for the added or changed partition and paths
		List<TestExecutionWithPartition> addedOrChangedTestExecutions =
				testExecutionIndex.getTestExecutionsForPartitionAndPaths(testExecutionsUpdated);
		Set<String> testExecutionsPaths =
				CollectionUtils.mapToSet(testExecutionsUpdated, PartitionAndPath::getUniformPath);
		Map<String, TestLinks> testExecutionPathsToImplementationLinks =
				getTestLinks(testExecutionsPaths, testLinksIndex);

		PairList<String, TestExecution> testImplementationPathsAndExecutions =
				buildTestImplementationMetricPaths(addedOrChangedTestExecutions, testExecutionPathsToImplementationLinks);
		PairList<String, TestExecution> testExecutionPathsAndExecutions =
				buildTestExecutionMetricPaths(addedOrChangedTestExecutions);

		// Execution metrics are only written under implementation paths where a link exists;
		// unlinked executions get only their plain execution path metrics.
		testMetricsManager.calculateAndStoreTestExecutionMetrics(getSchedulingCommit(),
				testImplementationPathsAndExecutions);
		// Every execution also gets a count metric under its own partitioned path, whether or not
		// it is linked.
		testExecutionMetricsManager.calculateAndStoreTestCountMetric(testExecutionPathsAndExecutions.getFirstList());
		testExecutionMetricsManager.calculateAndStoreTestExecutionMetrics(getSchedulingCommit(),
				testExecutionPathsAndExecutions);
	}

	private static Map<String, TestLinks> getTestLinks(Set<String> testExecutionsPaths,
													   TestLinksIndex testLinksIndex) throws StorageException {
		// The set is copied into a list to fix an order, because getValues returns values aligned
		// with the keys it is given, which zipAsMap relies on.
		ArrayList<String> testExecutionsPathsList = new ArrayList<>(testExecutionsPaths);
		List<TestLinks> testLinksForAddedOrChangedExecutions = testLinksIndex.getValues(testExecutionsPathsList);
		return CollectionUtils.zipAsMap(testExecutionsPathsList, testLinksForAddedOrChangedExecutions);
	}

	private static @NonNull PairList<String, TestExecution> buildTestImplementationMetricPaths(List<TestExecutionWithPartition> addedOrChangedTestExecutions,
																							   Map<String, TestLinks> testExecutionPathsToImplementationLinks) {
		PairList<String, TestExecution> testImplementationPathsAndExecutions = new PairList<>();
		for (TestExecutionWithPartition testExecution : addedOrChangedTestExecutions) {
			String testMetricPath = calculateTestMetricPath(testExecutionPathsToImplementationLinks, testExecution.getPartition(),
					testExecution.getTestExecution().getUniformPath());
			if (testMetricPath != null) {
				testImplementationPathsAndExecutions.add(testMetricPath, testExecution.getTestExecution());
			}
		}
		return testImplementationPathsAndExecutions;
	}

	private static @NonNull PairList<String, TestExecution> buildTestExecutionMetricPaths(List<TestExecutionWithPartition> addedOrChangedTestExecutions) {
		PairList<String, TestExecution> testExecutionPathsAndExecutions = new PairList<>();
		for (TestExecutionWithPartition testExecution : addedOrChangedTestExecutions) {
			String testExecutionMetricPath = getPartitionedPath(testExecution.getPartitionAndPath());
			testExecutionPathsAndExecutions.add(testExecutionMetricPath, testExecution.getTestExecution());
		}
		return testExecutionPathsAndExecutions;
	}

	/**
	 * Uses the partition and uniform path of the entry as separate inputs.
	 */
	private static @NonNull String getPartitionedPath(PartitionAndPath partitionAndPath) {
		return getPartitionedPath(partitionAndPath.getPartition(), partitionAndPath.getUniformPath());
	}

	/**
	 * For example, partition "p" and path "type/a/b" give "type/p/a/b". A path with no separator,
	 * "type", gives "type/p"; the trailing separator is stripped.
	 */
	public static @NonNull String getPartitionedPath(String partition, String path) {
		// Inserts the escaped partition as segment after the first (type) segment of the path
		String type = StringUtils.getFirstPart(path, UniformPathUtils.SEPARATOR);
		// The prefix is stripped before the separator, so only the first type segment is removed,
		// even if the same text appears later.
		String pathWithoutType = StringUtils.stripPrefix(StringUtils.stripPrefix(path, type), UniformPathUtils.SEPARATOR);
		String prefix = type + UniformPathUtils.SEPARATOR + UniformPath.escapeSegment(partition);
		return StringUtils.stripSuffix(prefix + UniformPathUtils.SEPARATOR + pathWithoutType, UniformPathUtils.SEPARATOR);
	}

	/**
	 * Calculates the metric path of a test execution below its linked test implementation path.
	 * <p>
	 * Returns null, if no test links or no linked test implementation are found.
	 */
	private static String calculateTestMetricPath(Map<String, TestLinks> testExecutionPathsToImplementationLinks,
												  String partition, String uniformPath) {
		// Every updated execution is expected to have a link because TestLinksSynchronizer writes
		// one for each added or changed execution.
		TestLinks testLinks = testExecutionPathsToImplementationLinks.get(uniformPath);
		if (testLinks == null) {
			LOGGER.error(String.format("No test links found for %s! This should never happen!", uniformPath));
			return null;
		}

		String testImplementationPath = testLinks.getTestImplementation();
		if (testImplementationPath != null) {
			// The execution path is appended under the implementation path before the partition is
			// inserted, so the partition lands after the implementation's type segment.
			return getPartitionedPath(partition, testImplementationPath + UniformPathUtils.SEPARATOR + uniformPath);
		}
		return null;
	}

	/**
	 * Processes deleted delta inputs.
	 * <p>
	 * The test implementation metrics are deleted based on the deleted test implementations.
	 * The test case and test implementation metrics are deleted based on the links to the removed test implementations
	 * and the deleted test cases.
	 */
	private void processDeletions() throws StorageException {

		List<String> deletedTestImplementations = keyDeltaTestImplementations.getDeletedKeysAsStrings();
		// The executions of deleted implementations come from the previous revision; in the
		// current one they were already removed.
		Set<String> executionPathsForDeletedImplementations =
				previousTestImplementationPathToExecutionPathIndex.getExecutionPathsForImplementationPathsFlat(deletedTestImplementations);
		Set<String> testExecutionsPaths =
				CollectionUtils.mapToSet(deletedTestExecutionPartitionAndPaths, PartitionAndPath::getUniformPath);
		// Links are looked up for explicitly deleted executions and for executions of deleted
		// implementations, which are needed to find all their partitions.
		Map<String, TestLinks> testLinksMap = getTestLinks(
				CollectionUtils.unionSet(testExecutionsPaths, executionPathsForDeletedImplementations),
				previousTestLinksIndex);

		// Collect the executions of deleted implementations in all their partitions
		List<PartitionAndPath> testPartitionAndPathsToRemove =
				getAllPartitionAndPaths(executionPathsForDeletedImplementations, testLinksMap);

		// The union removes duplicates when an execution was deleted and its implementation was
		// deleted too; executions without an implementation link yield no path.
		List<String> testImplementationWithExecutionPaths =
				CollectionUtils.unionSet(deletedTestExecutionPartitionAndPaths, testPartitionAndPathsToRemove).stream()
						.map(testExecutionPartitionAndPath -> calculateTestMetricPath(testLinksMap,
								testExecutionPartitionAndPath.getPartition(), testExecutionPartitionAndPath.getUniformPath())).filter(Objects::nonNull).collect(Collectors.toList());

		// Delete test metrics
		testMetricsManager.deleteMetricsForDeletedKeys(CollectionUtils.map(deletedTestImplementations,
				test -> getPartitionedPath(IMPLEMENTATION_PARTITION, test)));
		// Both calls take the combined implementation and execution paths, while the
		// implementation count metrics above use the separate implementation partition.
		testMetricsManager.deleteMetricsForDeletedExecutions(testImplementationWithExecutionPaths);

		List<String> testExecutions = CollectionUtils.map(deletedTestExecutionPartitionAndPaths, TestMetricsSynchronizer::getPartitionedPath);
		testExecutionMetricsManager.deleteMetricsForDeletedKeys(testExecutions);
		// Execution-level metrics are removed both as keys and as executions, mirroring how they
		// were stored as count and execution metrics.
		testExecutionMetricsManager.deleteMetricsForDeletedExecutions(testExecutions);
	}

	private static @NonNull List<PartitionAndPath> getAllPartitionAndPaths(Set<String> executionPathsForDeletedImplementations, Map<String, TestLinks> testLinksMap) {
		List<PartitionAndPath> testPartitionAndPathsToRemove = new ArrayList<>();
		for (String executionPathsForDeletedImplementation : executionPathsForDeletedImplementations) {
			TestLinks testLinks = testLinksMap.get(executionPathsForDeletedImplementation);
			if (testLinks == null) {
				LOGGER.error(
						String.format("No test links found for %s! This should never happen! TS-30050.", executionPathsForDeletedImplementation));
				continue;
			}

			// One execution path can exist in several partitions; each needs its own removal
			// entry.
			for (String partition : testLinks.getPartitions()) {
				testPartitionAndPathsToRemove.add(new PartitionAndPath(partition, executionPathsForDeletedImplementation));
			}
		}
		return testPartitionAndPathsToRemove;
	}
}
