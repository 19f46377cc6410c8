// Stand-in for the host engine's org.solmerio.engine.index.tests.TestDetailPathToExecutionPathIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.tests;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Maps the test detail path of a parameterized test (in its partition) to the uniform paths of its executions, keyed
 * by {@code partition + separator + test detail path}.
 */
@Index(name = "test-detail-path-to-execution-path", options = EStorageOption.BRANCHED)
public class TestDetailPathToExecutionPathIndex extends SerializationBasedValueIndexBase<HashSet<String>>
		implements IProjectIndex {

	/** Creates the index on the given store. */
	public TestDetailPathToExecutionPathIndex(IStore store) {
		super(store);
	}

	/** Adds the execution paths of the (parameterized) executions to their test detail paths. */
	public void addTestExecutionPaths(List<TestExecutionWithPartition> executions) throws StorageException {
		Map<String, HashSet<String>> changed = loadExecutionPaths(executions);
		for (TestExecutionWithPartition execution : executions) {
			changed.get(keyOf(execution)).add(execution.getTestExecution().getUniformPath());
		}
		PairList<String, HashSet<String>> values = new PairList<>();
		changed.forEach(values::add);
		setValues(values);
	}

	/**
	 * Removes the execution paths of the (parameterized) executions from their test detail paths and returns the
	 * test detail paths (with partition) that have no execution left.
	 */
	public List<PartitionAndPath> deleteTestExecutionPaths(List<TestExecutionWithPartition> executions)
			throws StorageException {
		Map<String, HashSet<String>> changed = loadExecutionPaths(executions);
		for (TestExecutionWithPartition execution : executions) {
			changed.get(keyOf(execution)).remove(execution.getTestExecution().getUniformPath());
		}
		List<String> emptiedKeys = new ArrayList<>();
		PairList<String, HashSet<String>> remaining = new PairList<>();
		for (Map.Entry<String, HashSet<String>> entry : changed.entrySet()) {
			if (entry.getValue().isEmpty()) {
				emptiedKeys.add(entry.getKey());
			} else {
				remaining.add(entry.getKey(), entry.getValue());
			}
		}
		removeValues(emptiedKeys);
		setValues(remaining);
		return PartitionIndexBase.getPartitionAndPaths(emptiedKeys);
	}

	/** Returns the stored execution paths of the executions' test detail paths (an empty set where none). */
	private Map<String, HashSet<String>> loadExecutionPaths(List<TestExecutionWithPartition> executions)
			throws StorageException {
		Map<String, HashSet<String>> result = new LinkedHashMap<>();
		for (TestExecutionWithPartition execution : executions) {
			result.put(keyOf(execution), null);
		}
		List<String> keys = new ArrayList<>(result.keySet());
		List<HashSet<String>> values = getValues(keys);
		for (int i = 0; i < keys.size(); i++) {
			result.put(keys.get(i), values.get(i) == null ? new HashSet<>() : values.get(i));
		}
		return result;
	}

	/** Returns the key of the execution's test detail path in its partition. */
	private static String keyOf(TestExecutionWithPartition execution) {
		TestExecution testExecution = execution.getTestExecution();
		return new PartitionAndPath(execution.getPartition(), testExecution.getTestDetailPath()).toString();
	}
}
