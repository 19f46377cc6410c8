// Stand-in for the host engine's org.solmerio.engine.index.tests.TestExecutionIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.tests;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.TwoDimHashMap;

/** The test executions of a project, keyed by partition and uniform path of the test execution. */
@Index(name = "test-executions", options = EStorageOption.BRANCHED)
public class TestExecutionIndex extends SerializationBasedValueIndexBase<TestExecutionWithPartition>
		implements IProjectIndex {

	/** Creates the index on the given store. */
	public TestExecutionIndex(IStore store) {
		super(store);
	}

	/** Returns the executions of the tests, null where a test has none. */
	public List<TestExecutionWithPartition> getTestExecutionsForPartitionAndPaths(List<PartitionAndPath> tests)
			throws StorageException {
		return getValues(CollectionUtils.map(tests, PartitionAndPath::toString));
	}

	/** Stores the executions, each under its uniform path in its partition. */
	public void setTestExecutions(PairList<String, TestExecutionWithPartition> uniformPathsAndExecutions)
			throws StorageException {
		PairList<String, TestExecutionWithPartition> keysAndExecutions = new PairList<>(uniformPathsAndExecutions.size());
		uniformPathsAndExecutions.forEach((uniformPath, execution) -> keysAndExecutions
				.add(new PartitionAndPath(execution.getPartition(), uniformPath).toString(), execution));
		setValues(keysAndExecutions);
	}

	/** Returns the partitions that hold test executions. */
	public List<String> getPartitions() throws StorageException {
		return new ArrayList<>(new TreeSet<>(CollectionUtils.map(
				PartitionIndexBase.getPartitionAndPaths(getAllKeys()), PartitionAndPath::getPartition)));
	}

	/** Returns the executions of the tests (by uniform path) in the partitions, by partition and uniform path. */
	public TwoDimHashMap<String, String, TestExecutionWithPartition> getTestExecutionsForUniformPathsAndPartitions(
			List<String> partitions, List<String> uniformPaths) throws StorageException {
		List<PartitionAndPath> keys = new ArrayList<>();
		for (String partition : partitions) {
			for (String uniformPath : uniformPaths) {
				keys.add(new PartitionAndPath(partition, uniformPath));
			}
		}
		List<TestExecutionWithPartition> executions = getTestExecutionsForPartitionAndPaths(keys);
		TwoDimHashMap<String, String, TestExecutionWithPartition> result = new TwoDimHashMap<>();
		for (int i = 0; i < keys.size(); i++) {
			if (executions.get(i) != null) {
				result.putValue(keys.get(i).getPartition(), keys.get(i).getUniformPath(), executions.get(i));
			}
		}
		return result;
	}

	/** Removes the executions of the tests. */
	public void removeTestExecutions(Collection<PartitionAndPath> tests) throws StorageException {
		removeValues(CollectionUtils.map(tests, PartitionAndPath::toString));
	}
}
