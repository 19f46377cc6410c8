// Stand-in for the host engine's org.solmerio.engine.index.tests.TestImplementationPathToExecutionPathIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.tests;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Maps the uniform path of a test implementation to the uniform paths of the test executions linked to it. A test
 * implementation without linked executions has no entry.
 */
@Index(name = "test-implementation-path-to-execution-path", options = EStorageOption.BRANCHED)
public class TestImplementationPathToExecutionPathIndex extends SerializationBasedValueIndexBase<HashSet<String>>
		implements IProjectIndex {

	/** Creates the index on the given store. */
	public TestImplementationPathToExecutionPathIndex(IStore store) {
		super(store);
	}

	/** Returns the execution paths of each implementation path, in order ({@code null} where there are none). */
	public List<HashSet<String>> getExecutionPathsForImplementationPaths(List<String> implementationPaths)
			throws StorageException {
		return getValues(implementationPaths);
	}

	/** Returns the execution paths of all the implementation paths, in one set. */
	public Set<String> getExecutionPathsForImplementationPathsFlat(List<String> implementationPaths)
			throws StorageException {
		Set<String> executionPaths = new HashSet<>();
		for (HashSet<String> paths : getValues(implementationPaths)) {
			if (paths != null) {
				executionPaths.addAll(paths);
			}
		}
		return executionPaths;
	}

	/** Adds the execution paths to those stored for their implementation paths. */
	public void addTestExecutionPaths(Map<String, HashSet<String>> executionPathsByImplementationPath)
			throws StorageException {
		PairList<String, HashSet<String>> values = new PairList<>();
		executionPathsByImplementationPath.forEach(values::add);
		setOrMergeValues(values, (stored, added) -> {
			HashSet<String> merged = new HashSet<>(stored);
			merged.addAll(added);
			return merged;
		});
	}

	/**
	 * Removes each execution path (first) from the paths of its implementation path (second); an implementation left
	 * without executions loses its entry.
	 */
	public void deleteTestExecutionPaths(PairList<String, String> executionPathsAndImplementationPaths)
			throws StorageException {
		List<String> implementationPaths = new ArrayList<>(
				new HashSet<>(executionPathsAndImplementationPaths.extractSecondList()));
		Map<String, HashSet<String>> stored = getValuesByKeys(implementationPaths);
		for (Pair<String, String> pair : executionPathsAndImplementationPaths) {
			HashSet<String> paths = stored.get(pair.getSecond());
			if (paths != null) {
				paths.remove(pair.getFirst());
			}
		}
		PairList<String, HashSet<String>> remaining = new PairList<>();
		List<String> emptied = new ArrayList<>();
		stored.forEach((implementationPath, paths) -> {
			if (paths.isEmpty()) {
				emptied.add(implementationPath);
			} else {
				remaining.add(implementationPath, paths);
			}
		});
		setValues(remaining);
		removeValues(emptied);
	}

	/** Removes the entries of the implementation paths. */
	public void deleteTestImplementationPaths(List<String> implementationPaths) throws StorageException {
		removeValues(implementationPaths);
	}
}
