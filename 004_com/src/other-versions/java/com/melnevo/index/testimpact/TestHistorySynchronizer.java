/*
 * An analysis step that rebuilds test history entries for every test path whose test links or test
 * executions changed. It collects the changed paths from both deltas and reads the test links for
 * them. From those links it loads the referenced test implementations and the executions in each
 * linked partition. It then builds one entry per path, stores all entries at the scheduling
 * commit's timestamp, and removes the entries for test-link keys deleted in this delta. The
 * history index is the only index this step writes.
 */
package com.melnevo.index.testimpact;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.index.tests.TestHistoryEntry;
import org.solmerio.engine.index.tests.TestHistoryIndex;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** An analysis step which synchronizes the test execution history. */
public class TestHistorySynchronizer extends AnalysisStepBase {

	/**
	 * Keys of the test links index touched by this commit; its deleted keys are the only source of
	 * history removals at the end of execute.
	 */
	@DeltaSource(TestLinksIndex.class)
	private KeyDelta keyDeltaTestLinks;

	/**
	 * Test execution keys carry a partition, so they are reduced to plain uniform paths before
	 * being merged with the test-link keys.
	 */
	@DeltaSource(TestExecutionIndex.class)
	private KeyDelta keyDeltaTestExecutions;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TestLinksIndex testLinksIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TestImplementationIndex testImplementationIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TestExecutionIndex testExecutionIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestHistoryIndex testExecutionHistoryIndex;

	@Override
	public void execute() throws StorageException {

		// Changes from both deltas are merged, so a test is refreshed when its links change or
		// when a new execution arrives; for example, links {a} and executions p1:a, p2:b give the
		// paths {a, b}.
		List<String> addedOrChangedTestLinks = keyDeltaTestLinks.getAddedOrChangedKeysAsStrings();

		Set<String> addedOrChangedTestExecutions = CollectionUtils
				.mapToSet(PartitionIndexBase.getPartitionAndPaths(keyDeltaTestExecutions.getAddedOrChangedKeysAsStrings()),
						PartitionAndPath::getUniformPath);

		List<String> testLinksToRetrieve = new ArrayList<>(
				CollectionUtils.unionSet(addedOrChangedTestLinks, addedOrChangedTestExecutions));

		// Each retrieved path is expected to have test links, because the entries built below read
		// them without a null check.
		List<TestLinks> testLinksList = testLinksIndex.getValues(testLinksToRetrieve);

		Map<String, TestImplementation> testImplementationMap = loadTestImplementations(testLinksList);
		Map<String, List<TestExecutionWithPartition>> testExecutionPathToResults = loadTestExecutions(testLinksToRetrieve,
				testLinksList);

		List<TestHistoryEntry> testsEntries = new ArrayList<>();

		// Pairs each retrieved path with the test links fetched for it.
		CollectionUtils.forEach(testLinksToRetrieve, testLinksList, (changedTestPath, testLinks) -> {
			// A path with no executions in its linked partitions still gets an entry, with an
			// empty execution list.
			List<TestExecutionWithPartition> executions = testExecutionPathToResults.getOrDefault(changedTestPath,
					List.of());
			TestHistoryEntry testHistoryEntry = buildTestHistoryEntry(testImplementationMap, changedTestPath,
					testLinks, executions);
			testsEntries.add(testHistoryEntry);
		});

		// Both the store and the removal use the scheduling commit's timestamp, so this commit's
		// history reflects additions and deletions together.
		testExecutionHistoryIndex.store(getSchedulingCommit().getTimestamp(), testsEntries);
		testExecutionHistoryIndex.removeIds(getSchedulingCommit().getTimestamp(),
				keyDeltaTestLinks.getDeletedKeysAsStrings());
	}

	@NonNull
	private static TestHistoryEntry buildTestHistoryEntry(Map<String, TestImplementation> testImplementationMap,
			String changedTestPath, TestLinks testLinks, List<TestExecutionWithPartition> executions) {
		// Stays null when the links name no implementation or the implementation index has none
		// for that path.
		String codeLocation = null;
		String testName;

		if (testLinks.getTestImplementation() != null) {
			TestImplementation testImplementation = testImplementationMap
					.get(testLinks.getTestImplementation());
			if (testImplementation != null) {
				codeLocation = testImplementation.getLocation().getUniformPath();
			}
			// The implementation's own name is used only for paths with the test-implementation
			// prefix; any other path, such as a coverage unit path, gets a name derived from the
			// path itself.
			if (testImplementation != null
					&& changedTestPath.startsWith((UniformPath.EType.TEST_IMPLEMENTATION.getPrefix()))) {
				testName = testImplementation.getName();
			} else {
				testName = TestUniformPathUtils
						.convertCoverageUnitPathToTestName(changedTestPath);
			}
		} else {
			testName = TestUniformPathUtils
					.convertCoverageUnitPathToTestName(changedTestPath);
		}

		return new TestHistoryEntry(changedTestPath, testName, codeLocation, executions);
	}

	@NonNull
	private Map<String, TestImplementation> loadTestImplementations(List<TestLinks> testLinksList)
			throws StorageException {
		// Nulls are dropped because tests without an implementation need no lookup, and distinct
		// avoids repeated lookups when several paths share one implementation.
		List<String> uniformPaths = testLinksList.stream().map(TestLinks::getTestImplementation)
				.filter(Objects::nonNull).distinct().collect(Collectors.toList());

		List<TestImplementation> testImplementations = testImplementationIndex.getTestImplementations(uniformPaths);

		// Paths are paired with results by position; a path the index does not contain yields no
		// usable implementation, which buildTestHistoryEntry treats like an unlinked test.
		return CollectionUtils.zipAsMap(uniformPaths, testImplementations);
	}

	private Map<String, List<TestExecutionWithPartition>> loadTestExecutions(List<String> addedOrChangedTestLinks,
			List<TestLinks> testLinksList)
			throws StorageException {

		List<PartitionAndPath> relevantTestExecutionPartitionAndPaths = new ArrayList<>();
		// One lookup key is added for every partition in which the links record executions of that
		// path.
		CollectionUtils.forEach(addedOrChangedTestLinks, testLinksList, (testExecutionPath, testLinks) -> {
			for (String partition : testLinks.getPartitions()) {
				relevantTestExecutionPartitionAndPaths.add(new PartitionAndPath(partition, testExecutionPath));
			}
		});

		List<TestExecutionWithPartition> testExecutionsForUniformPathsAndPartitions = testExecutionIndex
				.getTestExecutionsForPartitionAndPaths(relevantTestExecutionPartitionAndPaths);

		// Grouping by the execution's uniform path gives a map keyed like the changed test paths;
		// paths with no executions are absent and fall back to an empty list.
		return testExecutionsForUniformPathsAndPartitions.stream()
				.collect(Collectors.groupingBy(t -> t.getTestExecution().getUniformPath()));
	}
}
