// Stand-in for the host engine's org.solmerio.engine.index.tests.TestExecutionPathIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.tests;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** The partitions in which each test (by uniform path) has a test execution. */
@Index(name = "test-execution-paths")
public class TestExecutionPathIndex extends SerializationBasedValueIndexBase<HashSet<String>> implements IProjectIndex {

	/** Creates the index on the store. */
	public TestExecutionPathIndex(IStore store) {
		super(store);
	}

	/** Records that the tests have executions in the partitions. */
	public void setTestExecutionPaths(List<PartitionAndPath> partitionAndPaths) throws StorageException {
		Map<String, HashSet<String>> partitionsByPath = getPartitionsByPath(partitionAndPaths);
		partitionsByPath.forEach((path, partitions) -> partitions.addAll(partitionsOf(partitionAndPaths, path)));
		store(partitionsByPath);
	}

	/** Records that the tests no longer have executions in the partitions. */
	public void removeTestExecutionPaths(Collection<PartitionAndPath> partitionAndPaths) throws StorageException {
		Map<String, HashSet<String>> partitionsByPath = getPartitionsByPath(partitionAndPaths);
		partitionsByPath.forEach((path, partitions) -> partitions.removeAll(partitionsOf(partitionAndPaths, path)));
		store(partitionsByPath);
	}

	/** Returns the uniform paths of the tests that have no execution left outside the given partitions and paths. */
	public List<String> getNonExistingTests(Collection<PartitionAndPath> partitionAndPaths) throws StorageException {
		List<String> nonExistingTests = new ArrayList<>();
		getPartitionsByPath(partitionAndPaths).forEach((path, partitions) -> {
			partitions.removeAll(partitionsOf(partitionAndPaths, path));
			if (partitions.isEmpty()) {
				nonExistingTests.add(path);
			}
		});
		return nonExistingTests;
	}

	/** Returns the stored partitions of each path of the partition and paths. */
	private Map<String, HashSet<String>> getPartitionsByPath(Collection<PartitionAndPath> partitionAndPaths)
			throws StorageException {
		Set<String> paths = new HashSet<>();
		partitionAndPaths.forEach(partitionAndPath -> paths.add(partitionAndPath.getUniformPath()));
		Map<String, HashSet<String>> partitionsByPath = new HashMap<>();
		Map<String, HashSet<String>> storedPartitions = getValuesByKeys(paths);
		for (String path : paths) {
			partitionsByPath.put(path, new HashSet<>(storedPartitions.getOrDefault(path, new HashSet<>())));
		}
		return partitionsByPath;
	}

	/** Returns the partitions given for the path. */
	private static Set<String> partitionsOf(Collection<PartitionAndPath> partitionAndPaths, String path) {
		Set<String> partitions = new HashSet<>();
		for (PartitionAndPath partitionAndPath : partitionAndPaths) {
			if (partitionAndPath.getUniformPath().equals(path)) {
				partitions.add(partitionAndPath.getPartition());
			}
		}
		return partitions;
	}

	/** Stores the partitions of the paths, removing paths without partition. */
	private void store(Map<String, HashSet<String>> partitionsByPath) throws StorageException {
		PairList<String, HashSet<String>> toStore = new PairList<>();
		List<String> toRemove = new ArrayList<>();
		partitionsByPath.forEach((path, partitions) -> {
			if (partitions.isEmpty()) {
				toRemove.add(path);
			} else {
				toStore.add(path, partitions);
			}
		});
		setValues(toStore);
		removeValues(toRemove);
	}
}
