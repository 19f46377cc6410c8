package com.melnevo.index.testimpact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IUniformPathKeyIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** An index that maps test execution paths to their test linkage information. */
@Index(name = TestLinksIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class TestLinksIndex extends SerializationBasedValueIndex<TestLinks>
		implements IProjectIndex, IUniformPathKeyIndex<TestLinks> {

	/** The index name */
	public static final String INDEX_NAME = "test-links";

	public TestLinksIndex(IStore store) {
		super(store);
	}

	/**
	 * Stores the given test implementations as entries without any test execution partitions.
	 */
	public void addNewTestImplementationsWithoutExecution(List<String> uniformPathsAndTestImplementations)
			throws StorageException {
		// Each path doubles as the key and the implementation of its entry, with an empty
		// partition set.
		PairList<String, TestLinks> testLinks = uniformPathsAndTestImplementations.stream()
				.map(key -> new Pair<>(key, new TestLinks(key, new HashSet<>())))
				.collect(PairList.toPairList());
		setValues(testLinks);
	}

	/**
	 * Add the test executions to the index if they are new, and merge the affected partitions with the existing data
	 * otherwise. Only works for Test Execution. Therefore, we have another function to add Test Implementations
	 */
	public void addTestExecutions(PairList<UniformPath, TestLinks> testExecutionsWithLinks) throws StorageException {
		// Existing entries are merged with TestLinks::merge rather than overwritten, so partitions
		// from earlier runs are kept.
		setOrMergeValuesForUniformPaths(testExecutionsWithLinks, TestLinks::merge);
	}

	/**
	 * Removes all given uniform paths from the index.
	 */
	public void removeTestImplementations(Collection<String> deletedTests) throws StorageException {
		removeValues(deletedTests);
	}

	/**
	 * Removes the passed test executions from the index. Entries are only removed entirely when all contained
	 * partitions have been deleted.
	 *
	 * @param deletedTestExecutionPartitionAndPaths collection of test executions which should be deleted
	 * @return the test execution paths mapped to the test implementation paths that were deleted from the index
	 */
	public PairList<String, @Nullable String> removeTestExecutions(
			List<PartitionAndPath> deletedTestExecutionPartitionAndPaths) throws StorageException {
		// partition the changed test executions by uniform path
		Map<String, List<PartitionAndPath>> deletedTestExecutionsByUniformPath = deletedTestExecutionPartitionAndPaths
				.stream().collect(Collectors.groupingBy(PartitionAndPath::getUniformPath));
		// The key list fixes the order; getValues returns one entry per key in this order, which
		// the loop below relies on to pair each path with its links.
		ArrayList<String> deletedTestExecutionUniformPaths = new ArrayList<>(deletedTestExecutionsByUniformPath.keySet());

		// get affected links for the test execution paths
		List<TestLinks> testLinksList = getValues(deletedTestExecutionUniformPaths);

		PairList<String, TestLinks> pathsWithUpdatedLinks = new PairList<>();
		List<String> pathsToRemove = new ArrayList<>();
		PairList<String, String> removedPathAndImplementation = new PairList<>();

		// remove changed partitions from affected test executions
		for (int i = 0; i < testLinksList.size(); i++) {
			String testExecutionPath = deletedTestExecutionUniformPaths.get(i);
			TestLinks testLinks = testLinksList.get(i);
			if (testLinks == null) {
				continue;
			}

			// Only the partitions named for this path are dropped; other partitions stay on the
			// entry.
			testLinks.removePartitions(CollectionUtils
					.map(deletedTestExecutionsByUniformPath.get(testExecutionPath), PartitionAndPath::getPartition));

			if (testLinks.getPartitions().isEmpty()) {
				// remove test execution entirely from the index if no partitions remain
				pathsToRemove.add(testExecutionPath);

				// When no partitions remain, the same links object is re-stored under its
				// implementation path, so the implementation survives as an entry without
				// executions.
				if (testLinks.getTestImplementation() != null) {
					// keep the test implementation in the index as an entry without executions
					pathsWithUpdatedLinks.add(testLinks.getTestImplementation(), testLinks);
					// Only paths with a known implementation are reported, so callers can unlink
					// exactly these execution-to-implementation pairs.
					removedPathAndImplementation.add(testExecutionPath, testLinks.getTestImplementation());
				}
			} else {
				// partitions remain for this test execution; store the updated information
				pathsWithUpdatedLinks.add(testExecutionPath, testLinks);
			}
		}

		// Updates are written before removals, so a path present in both lists ends up removed.
		setValues(pathsWithUpdatedLinks);
		removeValues(pathsToRemove);
		return removedPathAndImplementation;
	}

}
