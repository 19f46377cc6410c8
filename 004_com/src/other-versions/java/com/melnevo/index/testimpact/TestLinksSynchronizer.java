/*
 * Links test executions to the test implementations they run, after test executions or
 * implementations were added, changed or deleted. execute sets a preloaded path lookup and then
 * uses it to re-resolve two groups: executions in the delta, and executions that were mapped to
 * deleted implementations. It stores the inverted implementation-to-executions mapping and updates
 * the links index. Last, it drops deleted implementations from the mapping index.
 * resolveTestImplementationPath reads the shared lookup field, so it only works after execute has
 * set it.
 */
package com.melnevo.index.testimpact;

import com.google.common.base.Preconditions;
import com.melnevo.index.tests.extractor.TestPathLookupIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.path_lookup.IMatchingPathsLookup;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.index.tests.TestImplementationPathToExecutionPathIndex;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.RelativeUniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** Propagates key deltas of test executions and test implementations to test links */
public class TestLinksSynchronizer extends AnalysisStepBase {

	/**
	 * Deleted keys make their executions be re-resolved and are removed from both indices; added
	 * or changed keys may get entries without executions.
	 */
	@DeltaSource(TestImplementationIndex.class)
	private KeyDelta keyDeltaTestImplementations;
	/**
	 * Added or changed keys are re-resolved and merged into the links index; deleted keys have
	 * their partitions removed there.
	 */
	@DeltaSource(TestExecutionIndex.class)
	private KeyDelta keyDeltaTestExecutions;
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TestPathLookupIndex testPathLookupIndex;
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestImplementationPathToExecutionPathIndex testImplementationPathToExecutionPathIndex;
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestLinksIndex testLinksIndex;

	/**
	 * Null until execute assigns it; read by resolveTestImplementationPath for every execution
	 * resolved in this run.
	 */
	private IMatchingPathsLookup testMatchingPathsLookup;

	@Override
	public void execute() throws StorageException {
		testMatchingPathsLookup = testPathLookupIndex.createPreloadedLookup();

		Set<String> executionsForDeletedTestImplementations = testImplementationPathToExecutionPathIndex
				.getExecutionPathsForImplementationPathsFlat(
				keyDeltaTestImplementations.getDeletedKeysAsStrings());

		// link the test executions to their test implementations
		PairList<UniformPath, TestLinks> testExecutionsWithTestLinks = calculateLinksFromTestExecutionsToTestImplementations(
				executionsForDeletedTestImplementations, keyDeltaTestExecutions.getAddedOrChangedKeysAsStrings());

		// connect the test implementations with the test executions
		Map<String, HashSet<String>> testImplementationsToExecutions = buildTestImplementationToExecutionsMapping(
				testExecutionsWithTestLinks);
		// Done before updateTestLinksIndex, so an implementation linked in this run has a non-null
		// execution set in updateTestsWithoutExecutions and is not stored as execution-less.
		testImplementationPathToExecutionPathIndex.addTestExecutionPaths(testImplementationsToExecutions);

		updateTestLinksIndex(testExecutionsWithTestLinks);
		testImplementationPathToExecutionPathIndex
				.deleteTestImplementationPaths(keyDeltaTestImplementations.getDeletedKeysAsStrings());
	}

	/**
	 * Inverts from test execution -> test implementation to
	 * test implementation -> Set(test executions)
	 */
	@NonNull
	private static Map<String, HashSet<String>> buildTestImplementationToExecutionsMapping(
			PairList<UniformPath, TestLinks> testExecutionsWithTestLinks) {
		Map<String, HashSet<String>> testImplementationsToExecutions = new HashMap<>();
		for (Pair<UniformPath, TestLinks> testExecutionWithTestLink : testExecutionsWithTestLinks) {
			UniformPath key = testExecutionWithTestLink.getFirst();
			if (!key.isTestExecutionPath()) {
				continue;
			}

			TestLinks testLinks = testExecutionWithTestLink.getSecond();
			String testImplementation = testLinks.getTestImplementation();
			// An execution whose implementation lookup failed adds nothing to the mapping, though
			// it still goes into the links index.
			if (testImplementation == null) {
				continue;
			}
			// Executions that resolve to the same implementation share one set: T.java/x[1] and
			// T.java/x[2] both land under the entry for x.
			testImplementationsToExecutions.computeIfAbsent(testImplementation, k -> new HashSet<>())
					.add(key.toString());
		}
		return testImplementationsToExecutions;
	}

	/**
	 * Order matters: executions are merged in, then deleted partitions are dropped, then
	 * execution-less implementations are added. Finally, entries keyed by deleted implementations
	 * or by any implementation resolved in this run are removed.
	 */
	private void updateTestLinksIndex(PairList<UniformPath, TestLinks> testExecutionsWithTestLinks)
			throws StorageException {
		// Existing entries are combined with the new data through TestLinks.merge instead of being
		// overwritten.
		testLinksIndex.addTestExecutions(testExecutionsWithTestLinks); // Add test executions with links to implementations

		// Remove deleted test executions from all indices
		List<PartitionAndPath> deletedTestExecutionPartitionAndPaths = PartitionIndexBase
				.getPartitionAndPaths(keyDeltaTestExecutions.getDeletedKeysAsStrings());
		// Contains only executions whose last partition was deleted and that had an
		// implementation; those pairs are also removed from the mapping index.
		PairList<String, String> removedTestExecutionPathsAndImplementation = testLinksIndex
				.removeTestExecutions(deletedTestExecutionPartitionAndPaths);
		testImplementationPathToExecutionPathIndex.deleteTestExecutionPaths(removedTestExecutionPathsAndImplementation);

		// Runs after the mapping index was updated by this run's additions and removals, so its
		// null check sees the current state.
		updateTestsWithoutExecutions();
		// Remove deleted test implementations from test links index
		testLinksIndex.removeTestImplementations(CollectionUtils.unionSet(keyDeltaTestImplementations.getDeletedKeysAsStrings(),
				CollectionUtils.filterAndMap(testExecutionsWithTestLinks.extractSecondList(),
						links -> links.getTestImplementation() != null, TestLinks::getTestImplementation)
		));
	}

	private void updateTestsWithoutExecutions() throws StorageException {
		// Only implementations in the added or changed delta are considered; an implementation
		// untouched in this run never gets an execution-less entry here.
		List<String> changedTestImplementations = keyDeltaTestImplementations.getAddedOrChangedKeysAsStrings();
		List<String> updatedTestImplementationPathsWithoutTestExecutions = new ArrayList<>();

		List<HashSet<String>> executionsForImplementationPaths = testImplementationPathToExecutionPathIndex.
				getExecutionPathsForImplementationPaths(changedTestImplementations);

		// Walks both lists side by side, so the i-th execution set belongs to the i-th changed
		// implementation; null marks one with no executions.
		CollectionUtils
				.forEach(changedTestImplementations, executionsForImplementationPaths, (changedTestImplementation, executionPaths) -> {
					if (executionPaths == null) {
						updatedTestImplementationPathsWithoutTestExecutions.add(changedTestImplementation);
					}
				});

		testLinksIndex.addNewTestImplementationsWithoutExecution(updatedTestImplementationPathsWithoutTestExecutions);
	}

	@Nonnull
	private PairList<UniformPath, TestLinks> calculateLinksFromTestExecutionsToTestImplementations(
			Set<String> executionsForDeletedTestImplementations,
			List<String> addedOrChangedTestExecutions) {
		// Each key is split into partition and uniform path.
		List<PartitionAndPath> testExecutionsUpdated = PartitionIndexBase
				.getPartitionAndPaths(addedOrChangedTestExecutions);

		// Grouping merges one execution found in several partitions: keys for x in p1 and p2 give
		// one entry for x with partitions {p1, p2}.
		Map<String, List<PartitionAndPath>> executionsByPath = testExecutionsUpdated.stream()
				.collect(Collectors.groupingBy(PartitionAndPath::getUniformPath));
		PairList<UniformPath, TestLinks> testExecutionsWithImplementations = new PairList<>();

		// The union de-duplicates paths; an execution found only through a deleted implementation
		// gets an empty partition set via getOrDefault.
		for (String path : CollectionUtils.unionSet(executionsByPath.keySet(), executionsForDeletedTestImplementations)) {
			UniformPath testExecutionPath = UniformPathCompatibilityUtil.convert(path);
			UniformPath testImplementationPath = resolveTestImplementationPath(testExecutionPath);

			Set<String> partitions = CollectionUtils
					.mapToSet(executionsByPath.getOrDefault(path, List.of()), PartitionAndPath::getPartition);

			// The implementation path may be null when no match was found.
			testExecutionsWithImplementations
					.add(testExecutionPath, new TestLinks(testImplementationPath, partitions));
		}
		return testExecutionsWithImplementations;
	}

	private @Nullable UniformPath resolveTestImplementationPath(UniformPath testExecutionPath) {// strip the parts from the path until we get to the path that contains the test methodPath
		// Any path that is not a test execution path throws IllegalArgumentException.
		Preconditions.checkArgument(testExecutionPath.isTestExecutionPath());

		// Both steps can apply: ParametrizedTest(int)[1] is cut at "[" to ParametrizedTest(int),
		// then at "(" to ParametrizedTest.
		if (isParameterizedPath(testExecutionPath)) {
			// Example: b/Test.java/ParametrizedTest[1] -> b/Test.java/ParametrizedTest
			String testNameWithoutParameter = StringUtils.getFirstPart(testExecutionPath.getLastSegment(), "[");
			testExecutionPath = testExecutionPath.getParent().resolve(RelativeUniformPath.of(testNameWithoutParameter));
		}
		if (containsCallSignature(testExecutionPath)) {
			// Example: b/Test.java/Test(boolean)(true) -> b/Test.java/Test
			String testNameWithoutSignature = StringUtils.getFirstPart(testExecutionPath.getLastSegment(), "(");
			testExecutionPath = testExecutionPath.getParent().resolve(RelativeUniformPath.of(testNameWithoutSignature));
		}
		// drop anything except the test method/class part
		String testNameSuffix = testExecutionPath.getSubPath(0).toString();

		// look up the best matching test implementation path, if any
		Optional<String> bestPath = testMatchingPathsLookup.lookupBestPath(testNameSuffix);
		// No match yields null, which later code treats as an execution without an implementation.
		return bestPath.map(UniformPathCompatibilityUtil::convert).orElse(null);
	}

	private static boolean isParameterizedPath(UniformPath testExecutionPath) {
		// Requires the bracket after the first character; a segment starting with "[" or without
		// one is left unchanged.
		int parameterIndex = testExecutionPath.getLastSegment().indexOf("[");
		return parameterIndex > 0;
	}

	private static boolean containsCallSignature(UniformPath testExecutionPath) {
		// Same rule as for "[": a "(" at index 0 does not count as a call signature.
		int parameterIndex = testExecutionPath.getLastSegment().indexOf("(");
		return parameterIndex > 0;
	}
}
