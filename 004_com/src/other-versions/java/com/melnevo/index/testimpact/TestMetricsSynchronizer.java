/*
 * Keeps two sets of entries in one metrics index in step with each revision's test changes. One
 * set is per implementation: test counts and execution metrics keyed under the linked test
 * implementation. The other is per execution, keyed by the execution's own partitioned path.
 * execute first turns the test-execution key delta into partition-and-path lists held in fields,
 * then runs additions and changes, then deletions, and both steps read those lists. Additions read
 * current-revision indexes, while deletions read the previous-revision link and
 * implementation-to-execution indexes, so deleted keys are resolved where they still existed.
 */
package com.melnevo.index.testimpact;

import com.melnevo.index.external.tests.TestMetricsManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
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
 * Finds changed/added and deleted tests and updates the test execution/implementation metrics accordingly.
 */
public class TestMetricsSynchronizer extends AnalysisStepBase {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Pseudo-partition for keying test implementation entries, so implementation keys get the same
	 * partitioned layout as execution keys.
	 */
	public static final String IMPLEMENTATION_PARTITION = "-implementation-";

	/**
	 * This is the only index written here; both metrics managers created in execute wrap it.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "test-execution-metrics")
	private MetricsIndex testExecutionMetricsIndex;

	/**
	 * Added, changed and deleted test implementation keys; they gate the test count work and drive
	 * the implementation deletions.
	 */
	@DeltaSource(TestImplementationIndex.class)
	private KeyDelta keyDeltaTestImplementations;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TestExecutionIndex testExecutionIndex;
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TestLinksIndex testLinksIndex;
	/**
	 * These previous-revision views are used only in processDeletions, to resolve links of tests
	 * that no longer exist in the current revision.
	 */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private TestLinksIndex previousTestLinksIndex;
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private TestImplementationPathToExecutionPathIndex previousTestImplementationPathToExecutionPathIndex;

	/**
	 * Keys are partition-encoded strings, decoded into PartitionAndPath in execute.
	 */
	@DeltaSource(TestExecutionIndex.class)
	private KeyDelta keyDeltaTestExecutions;

	/**
	 * Writes implementation-scoped keys.
	 */
	private TestMetricsManager testMetricsManager;
	/**
	 * Writes execution-scoped keys.
	 */
	private TestMetricsManager testExecutionMetricsManager;
	/**
	 * Set in execute and read by later steps, so execute must fill them before
	 * processAdditionsAndChanges and processDeletions run.
	 */
	private List<PartitionAndPath> testExecutionsUpdated;
	private List<PartitionAndPath> deletedTestExecutionPartitionAndPaths;

	@Override
	public void execute() throws StorageException {
		testMetricsManager = new TestMetricsManager(testExecutionMetricsIndex);
		testExecutionMetricsManager = new TestMetricsManager(testExecutionMetricsIndex);
		this.testExecutionsUpdated = PartitionIndexBase.getPartitionAndPaths(
				keyDeltaTestExecutions.getAddedOrChangedKeysAsStrings());
		this.deletedTestExecutionPartitionAndPaths = PartitionIndexBase.getPartitionAndPaths(
				keyDeltaTestExecutions.getDeletedKeysAsStrings());

		processAdditionsAndChanges();
		processDeletions();
	}

	private void processAdditionsAndChanges() throws StorageException {
		// Each part is skipped when its delta is empty, so a revision with no implementation
		// changes writes no test counts here.
		if (!keyDeltaTestImplementations.isEmpty()) {
			calculateAndStoreTestCountMetric();
		}
		if (!keyDeltaTestExecutions.isEmpty()) {
			calculateAndStoreTestExecutionMetrics();
		}
	}

	/**
	 * Calculates the test count metric for added or changed test implementations
	 * and stores result in the metrics index
	 */
	private void calculateAndStoreTestCountMetric() throws StorageException {
		List<String> addedOrChangedTests = keyDeltaTestImplementations.getAddedOrChangedKeysAsStrings();

		// Implementation keys carry no partition of their own, so each one is placed under
		// IMPLEMENTATION_PARTITION.
		List<String> testImplementationEntries = CollectionUtils.map(addedOrChangedTests,
				test -> getPartitionedPath(IMPLEMENTATION_PARTITION, test));

		testMetricsManager.calculateAndStoreTestCountMetric(testImplementationEntries);
	}

	/**
	 * Calculates the test implementation metrics for added or changed test executions
	 * and stores result in the metrics index
	 */
	private void calculateAndStoreTestExecutionMetrics() throws StorageException {
		List<TestExecutionWithPartition> addedOrChangedTestExecutions = testExecutionIndex
				.getTestExecutionsForPartitionAndPaths(testExecutionsUpdated);
		// Links are looked up by uniform path alone, so an execution present in several partitions
		// shares one lookup entry.
		Set<String> testExecutionsPaths = CollectionUtils
				.mapToSet(testExecutionsUpdated, PartitionAndPath::getUniformPath);
		Map<String, TestLinks> testExecutionPathsToImplementationLinks = getTestLinks(testExecutionsPaths,
				testLinksIndex);
		// Executions without links, or without a linked implementation, are left out of this list
		// but still appear in the execution-scoped list built next.
		PairList<String, TestExecution> testImplementationPathsAndExecutions = buildTestImplementationMetricPaths(
				addedOrChangedTestExecutions, testExecutionPathsToImplementationLinks);
		PairList<String, TestExecution> testExecutionPathsAndExecutions = buildTestExecutionMetricPaths(
				addedOrChangedTestExecutions);
		testMetricsManager.calculateAndStoreTestExecutionMetrics(getSchedulingCommit(),
				testImplementationPathsAndExecutions);
		// The test count for execution entries needs only the keys, so only the first column of
		// the pair list is passed.
		testExecutionMetricsManager.calculateAndStoreTestCountMetric(testExecutionPathsAndExecutions.getFirstList());
		testExecutionMetricsManager.calculateAndStoreTestExecutionMetrics(getSchedulingCommit(),
				testExecutionPathsAndExecutions);
	}

	private static Map<String, TestLinks> getTestLinks(Set<String> testExecutionsPaths, TestLinksIndex testLinksIndex)
			throws StorageException {
		// Copying the set into a list fixes one order, so zipAsMap can pair each path with the
		// value at the same position of getValues' result.
		ArrayList<String> testExecutionsPathsList = new ArrayList<>(testExecutionsPaths);
		List<TestLinks> testLinksForAddedOrChangedExecutions = testLinksIndex.getValues(testExecutionsPathsList);
		return CollectionUtils.zipAsMap(testExecutionsPathsList, testLinksForAddedOrChangedExecutions);
	}

	private static @NonNull PairList<String, TestExecution> buildTestImplementationMetricPaths(
			List<TestExecutionWithPartition> addedOrChangedTestExecutions,
			Map<String, TestLinks> testExecutionPathsToImplementationLinks) {
		PairList<String, TestExecution> testImplementationPathsAndExecutions = new PairList<>();

		for (TestExecutionWithPartition testExecution : addedOrChangedTestExecutions) {
			// The key joins the implementation path and the execution path, then inserts the
			// partition; a null result drops the execution.
			String testMetricPath = calculateTestMetricPath(testExecutionPathsToImplementationLinks, testExecution
							.getPartition(),
					testExecution.getTestExecution()
							.getUniformPath());

			if (testMetricPath != null) {
				testImplementationPathsAndExecutions.add(testMetricPath, testExecution.getTestExecution());
			}
		}
		return testImplementationPathsAndExecutions;
	}

	private static @NonNull PairList<String, TestExecution> buildTestExecutionMetricPaths(
			List<TestExecutionWithPartition> addedOrChangedTestExecutions) {
		PairList<String, TestExecution> testExecutionPathsAndExecutions = new PairList<>();
		for (TestExecutionWithPartition testExecution : addedOrChangedTestExecutions) {
			String testExecutionMetricPath = getPartitionedPath(testExecution.getPartitionAndPath());
			testExecutionPathsAndExecutions.add(testExecutionMetricPath, testExecution.getTestExecution());
		}
		return testExecutionPathsAndExecutions;
	}

	private static @NonNull String getPartitionedPath(PartitionAndPath partitionAndPath) {
		return getPartitionedPath(partitionAndPath.getPartition(), partitionAndPath.getUniformPath());
	}

	/**
	 * Writing / for the separator: path "T/a/b" with partition "p" gives type "T" and rest "a/b",
	 * so the result is "T/p/a/b". Path "T" alone leaves an empty rest, so "T/p/" has its trailing
	 * separator stripped to "T/p". Only the partition goes through escapeSegment; the path
	 * segments are used as given.
	 */
	public static @NonNull String getPartitionedPath(String partition, String path) {
		String type = StringUtils.getFirstPart(path, UniformPathUtils.SEPARATOR);
		String pathWithoutType = StringUtils.stripPrefix(StringUtils.stripPrefix(path, type),
				UniformPathUtils.SEPARATOR);
		String prefix = type + UniformPathUtils.SEPARATOR + UniformPath.escapeSegment(partition);
		return StringUtils.stripSuffix(
				prefix + UniformPathUtils.SEPARATOR + pathWithoutType,
				UniformPathUtils.SEPARATOR);
	}

	private static String calculateTestMetricPath(Map<String, TestLinks> testExecutionPathsToImplementationLinks,
			String partition, String uniformPath) {
		TestLinks testLinks = testExecutionPathsToImplementationLinks.get(uniformPath);

		// A missing link is logged and handled like a missing implementation, so callers skip that
		// execution.
		if (testLinks == null) {
			LOGGER.error("No test links found for " + uniformPath + "! This should never happen!");
			return null;
		}

		String testImplementationPath = testLinks.getTestImplementation();

		if (testImplementationPath != null) {
			// Writing / for the separator, implementation "I/t", execution "E/x" and partition "p"
			// (one that escaping leaves unchanged) join to "I/t/E/x" and become "I/p/t/E/x".
			return getPartitionedPath(partition, testImplementationPath + UniformPathUtils.SEPARATOR + uniformPath);
		}

		return null;
	}

	/**
	 * Resets test count for deleted test implementations, calculates test count for other test implementations
	 * related to this test execution and stores result in the metrics index. Completely removes test execution
	 * metrics for deleted test executions.
	 */
	private void processDeletions() throws StorageException {
		List<String> deletedTestImplementations = keyDeltaTestImplementations.getDeletedKeysAsStrings();
		// Implementations deleted now are looked up in the previous revision to find the
		// executions that belonged to them.
		Set<String> executionPathsForDeletedImplementations = previousTestImplementationPathToExecutionPathIndex
				.getExecutionPathsForImplementationPathsFlat(deletedTestImplementations);
		Set<String> testExecutionsPaths = CollectionUtils
				.mapToSet(deletedTestExecutionPartitionAndPaths, PartitionAndPath::getUniformPath);
		// A single previous-revision link map covers both sets of paths and serves both the
		// partition expansion and the metric path mapping below.
		Map<String, TestLinks> testLinksMap = getTestLinks(
				CollectionUtils.unionSet(testExecutionsPaths, executionPathsForDeletedImplementations),
				previousTestLinksIndex);
		// Executions of deleted implementations are expanded into one entry per partition listed
		// in their previous links.
		List<PartitionAndPath> testPartitionAndPathsToRemove = getAllPartitionAndPaths(
				executionPathsForDeletedImplementations, testLinksMap);
		// The union removes duplicates when an execution was deleted itself and also belonged to a
		// deleted implementation; entries with no implementation path are filtered out.
		List<String> testImplementationWithExecutionPaths =
				CollectionUtils
						.unionSet(deletedTestExecutionPartitionAndPaths, testPartitionAndPathsToRemove)
						.stream().map(testExecutionPartitionAndPath -> calculateTestMetricPath(testLinksMap,
								testExecutionPartitionAndPath.getPartition(),
								testExecutionPartitionAndPath.getUniformPath())
						)
						.filter(Objects::nonNull).collect(
								Collectors.toList());
		// Implementation test counts are removed under IMPLEMENTATION_PARTITION keys, built the
		// same way as in calculateAndStoreTestCountMetric.
		testMetricsManager.deleteMetricsForDeletedKeys(
				CollectionUtils.map(deletedTestImplementations, test -> getPartitionedPath(IMPLEMENTATION_PARTITION,
						test)));

		testMetricsManager.deleteMetricsForDeletedExecutions(testImplementationWithExecutionPaths);
		List<String> testExecutions = CollectionUtils.map(deletedTestExecutionPartitionAndPaths,
				TestMetricsSynchronizer::getPartitionedPath);

		// The same execution-scoped key list is removed both as keys and as executions.
		testExecutionMetricsManager.deleteMetricsForDeletedKeys(testExecutions);
		testExecutionMetricsManager.deleteMetricsForDeletedExecutions(testExecutions);
	}

	/**
	 * Creates single partition and path keys for the given implementation.
	 */
	private static @NonNull List<PartitionAndPath> getAllPartitionAndPaths(
			Set<String> executionPathsForDeletedImplementations, Map<String, TestLinks> testLinksMap) {
		List<PartitionAndPath> testPartitionAndPathsToRemove = new ArrayList<>();
		// These paths were part of the union the link map was built from in processDeletions.
		for (String executionPathsForDeletedImplementation : executionPathsForDeletedImplementations) {
			TestLinks testLinks = testLinksMap.get(executionPathsForDeletedImplementation);
			for (String partition : testLinks.getPartitions()) {
				testPartitionAndPathsToRemove.add(new PartitionAndPath(partition,
						executionPathsForDeletedImplementation));
			}
		}
		return testPartitionAndPathsToRemove;
	}
}
