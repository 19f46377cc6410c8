// Stand-in for the host engine's org.solmerio.engine.index.tests.TestExecutionIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.tests;

import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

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

	/** Removes the executions of the tests. */
	public void removeTestExecutions(Collection<PartitionAndPath> tests) throws StorageException {
		removeValues(CollectionUtils.map(tests, PartitionAndPath::toString));
	}
}
