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
import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.path_lookup.IMatchingPathsLookup;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.core.trigger.EAnalysisStepParameter;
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

/**
 * This analysis step calculates links between test implementations and test executions (test links).
 *
 * Data processed:
 *
 * <ul>
 *   <li><b>Deleted test implementations</b> - Links of their test executions are recalculated</li>
 *   <li><b>Added/changed test implementations</b> - Those without test executions are recorded</li>
 *   <li><b>Deleted test executions</b> - Links to test implementations are removed</li>
 *   <li><b>Added/changed test executions</b> - Links to test implementations are calculated and stored</li>
 * </ul>
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class TestLinksSynchronizer extends AnalysisStepBase {


	// Input deltas from upstream indices
	@DeltaSource(value = TestImplementationIndex.class)
	private KeyDelta keyDeltaTestImplementations;

	/**
	 * Test executions whose keys were deleted in this delta are unlinked in updateTestLinksIndex;
	 * added or changed ones are relinked in execute.
	 */
	@DeltaSource(value = TestExecutionIndex.class)
	private KeyDelta keyDeltaTestExecutions;

	// Read-only access to find test names, as test execution paths and test implementation paths differ
	@IndexAccess(value = EIndexAccessMode.READ_ONLY)
	private TestPathLookupIndex testPathLookupIndex;

	// Stores test execution paths for each test implementation path
	@IndexAccess(value = EIndexAccessMode.READ_WRITE)
	private TestImplementationPathToExecutionPathIndex testImplementationPathToExecutionPathIndex;

	// Stores test links (mapping of test executions to test implementations)
	@IndexAccess(value = EIndexAccessMode.READ_WRITE)
	private TestLinksIndex testLinksIndex;

	// Lookup for the test implementation path that best matches a test execution path
	private IMatchingPathsLookup testMatchingPathsLookup;

	/**
	 * The order matters: executions of deleted implementations are read from the mapping index
	 * before step 7 removes those implementation paths, otherwise they could not be relinked.
	 */
	@Override
	public void execute() throws StorageException {
		// 1. Create a preloaded lookup from test execution to test implementation paths
		testMatchingPathsLookup = testPathLookupIndex.createPreloadedLookup();

		// 2. Get the test executions of deleted test implementations, their links need to be recalculated
		Set<String> executionsForDeletedTestImplementations = testImplementationPathToExecutionPathIndex
				.getExecutionPathsForImplementationPathsFlat(keyDeltaTestImplementations.getDeletedKeysAsStrings());

		// 3. Calculate test links for added or changed test executions and those of deleted test implementations
		PairList<UniformPath, TestLinks> testExecutionsWithTestLinks =
				calculateLinksFromTestExecutionsToTestImplementations(
						executionsForDeletedTestImplementations,
						keyDeltaTestExecutions.getAddedOrChangedKeysAsStrings()
				);

		// 4. Build a mapping of test implementations to test executions for indexing
		Map<String, HashSet<String>> testImplementationsToExecutions =
				buildTestImplementationToExecutionsMapping(testExecutionsWithTestLinks);

		// 5. Store the mapping in the index for tracking
		testImplementationPathToExecutionPathIndex.addTestExecutionPaths(testImplementationsToExecutions);

		// 6. Update the test links index with the new mappings
		updateTestLinksIndex(testExecutionsWithTestLinks);

		// 7. Clean up the test implementations that were deleted
		testImplementationPathToExecutionPathIndex.deleteTestImplementationPaths(
				keyDeltaTestImplementations.getDeletedKeysAsStrings());
	}

	/**
	 * Builds a mapping from test implementation paths to their corresponding test execution paths.
	 * This is needed for maintaining the relationship between implementations and executions.
	 */
	private static @NonNull Map<String, HashSet<String>> buildTestImplementationToExecutionsMapping(
			PairList<UniformPath, TestLinks> testExecutionsWithTestLinks) {
		// Only links that resolved to an implementation end up here, so executions now without an
		// implementation add no entry.
		Map<String, HashSet<String>> testImplementationsToExecutions = new HashMap<>();
		for (Pair<UniformPath, TestLinks> testExecutionWithTestLink : testExecutionsWithTestLinks) {
			UniformPath key = testExecutionWithTestLink.getFirst();
			// Keys come from the execution delta and the mapping index, and
			// resolveTestImplementationPath rejects non-execution paths, so this check only guards
			// entries from other callers.
			if (!key.isTestExecutionPath()) {
				// Skip paths that are not test executions
				continue;
			}

			TestLinks testLinks = testExecutionWithTestLink.getSecond();
			String testImplementation = testLinks.getTestImplementation();
			if (testImplementation == null) {
				// Skip test executions without a corresponding test implementation
				continue;
			}

			// Several executions may share one implementation, e.g. "m[1]" and "m[2]" both reduced
			// to "m", so the executions are collected as a set per implementation.
			testImplementationsToExecutions.computeIfAbsent(testImplementation, k -> new HashSet<>())
					.add(key.toString());
		}
		return testImplementationsToExecutions;
	}

	/**
	 * Updates the test links index with the newly calculated test links and removes links for deleted tests.
	 * This includes tracking test implementations that don't have corresponding executions.
	 */
	private void updateTestLinksIndex(PairList<UniformPath, TestLinks> testExecutionsWithTestLinks)
			throws StorageException {
		// Add new test links between test executions and implementations
		testLinksIndex.addTestExecutions(testExecutionsWithTestLinks);

		// Find and remove links for deleted test executions
		List<PartitionAndPath> deletedTestExecutionPartitionAndPaths =
				PartitionIndexBase.getPartitionAndPaths(keyDeltaTestExecutions.getDeletedKeysAsStrings());
		// Removing the links returns each removed execution path with its former implementation,
		// so the reverse mapping can drop exactly those pairs.
		PairList<String, String> removedTestExecutionPathsAndImplementation =
				testLinksIndex.removeTestExecutions(deletedTestExecutionPartitionAndPaths);
		testImplementationPathToExecutionPathIndex.deleteTestExecutionPaths(removedTestExecutionPathsAndImplementation);

		// Track tests that are added or changed but don't have corresponding executions yet
		updateTestsWithoutExecutions();

		// Remove deleted test implementations and those that are now linked to test executions
		Set<String> changedTests = CollectionUtils.unionSet(keyDeltaTestImplementations.getDeletedKeysAsStrings(),
				CollectionUtils.filterAndMap(testExecutionsWithTestLinks.extractSecondList(),
						testLinks -> testLinks.getTestImplementation() != null, TestLinks::getTestImplementation));
		// Implementations that now have a linked execution leave the without-execution list, and
		// deleted ones leave it entirely; this runs after updateTestsWithoutExecutions so that a
		// newly linked implementation does not stay listed.
		testLinksIndex.removeTestImplementations(changedTests);
	}

	/**
	 * Identifies test implementations that don't have any test executions mapped to them
	 * and records them in the test links index.
	 */
	private void updateTestsWithoutExecutions() throws StorageException {
		// Get all changed test implementations
		List<String> changedTestImplementations = keyDeltaTestImplementations.getAddedOrChangedKeysAsStrings();

		// Find which implementations don't have corresponding test executions
		List<String> updatedTestImplementationPathsWithoutTestExecutions = new ArrayList<>();
		// The result is positional, one entry per changed implementation, and null where the
		// mapping index has no executions for it.
		List<HashSet<String>> executionsForImplementationPaths =
				testImplementationPathToExecutionPathIndex.getExecutionPathsForImplementationPaths(changedTestImplementations);

		// Collect implementations that have no executions
		CollectionUtils.forEach(changedTestImplementations,
				executionsForImplementationPaths,
				(changedTestImplementation, executionPaths) -> {
					// Only a missing entry counts as without executions; this relies on step 5 of
					// execute having already stored the mappings of this run.
					if (executionPaths == null) {
						updatedTestImplementationPathsWithoutTestExecutions.add(changedTestImplementation);
					}
				});

		// Record unmapped implementations in the index
		testLinksIndex.addNewTestImplementationsWithoutExecution(updatedTestImplementationPathsWithoutTestExecutions);
	}

	/**
	 * Calculates the links between test executions and test implementations for affected executions.
	 * This is the core function that maps each test execution to its corresponding test implementation.
	 *
	 * @param executionsForDeletedTestImplementations  Test executions that need to be checked because their implementation was removed
	 * @param addedOrChangedTestExecutions  Test executions that were added or changed in this update
	 * @return A pair list containing each test execution and its linked test implementation
	 */
	@Nonnull
	private PairList<UniformPath, TestLinks> calculateLinksFromTestExecutionsToTestImplementations(
			Set<String> executionsForDeletedTestImplementations,
			List<String> addedOrChangedTestExecutions) {
		// Convert string paths to partition and path objects for processing
		List<PartitionAndPath> testExecutionsUpdated = PartitionIndexBase.getPartitionAndPaths(addedOrChangedTestExecutions);
		// One execution path can come in several partitions; grouping by path yields one link per
		// path that carries all its partitions.
		Map<String, List<PartitionAndPath>> executionsByPath = testExecutionsUpdated.stream()
				.collect(Collectors.groupingBy(PartitionAndPath::getUniformPath));
		PairList<UniformPath, TestLinks> testExecutionsWithImplementations = new PairList<>();

		// Process each test execution (both updated ones and those of deleted implementations)
		for (String path : CollectionUtils.unionSet(executionsByPath.keySet(), executionsForDeletedTestImplementations)) {
			// Executions of deleted implementations that were not themselves changed have no entry
			// in executionsByPath, so their link is rebuilt with an empty partition set.
			UniformPath testExecutionPath = UniformPathCompatibilityUtil.convert(path);

			// Resolve the test implementation path for this execution
			UniformPath testImplementationPath = resolveTestImplementationPath(testExecutionPath);

			// Create test links with all affected partitions for this execution
			Set<String> partitions =
					CollectionUtils.mapToSet(executionsByPath.getOrDefault(path, List.of()), PartitionAndPath::getPartition);
			testExecutionsWithImplementations.add(testExecutionPath,
					new TestLinks(testImplementationPath, partitions));
		}
		return testExecutionsWithImplementations;
	}

	/**
	 * Finds the corresponding test implementation path for a test execution path.
	 * Handles parametrized tests and test names with signatures by normalizing them before lookup.
	 */
	private @Nullable UniformPath resolveTestImplementationPath(UniformPath testExecutionPath) {
		// Callers must pass test execution paths; anything else throws IllegalArgumentException.
		Preconditions.checkArgument(testExecutionPath.isTestExecutionPath());

		// For parametrized tests (with [] in name), extract the base test name
		if (isParameterizedPath(testExecutionPath)) {
			// Parameters are cut first, so "test[a(b)]" becomes "test" before the signature check
			// runs.
			String testNameWithoutParameter =
					StringUtils.getFirstPart(testExecutionPath.getLastSegment(), "[");
			testExecutionPath = testExecutionPath.getParent()
					.resolve(RelativeUniformPath.of(testNameWithoutParameter));
		}

		// For tests with signatures (with () in name), extract the base test name
		if (containsCallSignature(testExecutionPath)) {
			// For example "test(int)" becomes "test", so every overload maps to the same
			// implementation lookup.
			String testNameWithoutSignature =
					StringUtils.getFirstPart(testExecutionPath.getLastSegment(), "(");
			testExecutionPath = testExecutionPath.getParent()
					.resolve(RelativeUniformPath.of(testNameWithoutSignature));
		}

		// Find the best matching test implementation path
		String testNameSuffix = testExecutionPath.getSubPath(0).toString();
		// If no implementation matches, the method returns null, and the execution is stored with
		// a link that has no implementation.
		Optional<String> bestPath = testMatchingPathsLookup.lookupBestPath(testNameSuffix);
		return bestPath.map(UniformPathCompatibilityUtil::convert).orElse(null);
	}

	/**
	 * Checks if the last segment of the test path contains a parameterization bracket ([) after its first character.
	 * Parameterized tests often have variations in their execution paths but map to a single implementation.
	 */
	private static boolean isParameterizedPath(UniformPath testExecutionPath) {
		int parameterIndex =
				testExecutionPath.getLastSegment().indexOf("[");
		// A bracket at index 0 does not count, so a segment starting with "[" is never truncated
		// to an empty name.
		return parameterIndex > 0;
	}

	/**
	 * Checks if the last segment of the test path contains a call signature parenthesis (() after its first character.
	 * Tests with different parameter signatures may have different execution paths but map to a single implementation.
	 */
	private static boolean containsCallSignature(UniformPath testExecutionPath) {
		int parameterIndex =
				testExecutionPath.getLastSegment().indexOf("(");
		// Same rule as for brackets: a parenthesis at index 0 leaves the segment unchanged.
		return parameterIndex > 0;
	}
}
