// Stand-in for the host engine's org.solmerio.engine.index.tests.TestExecutionDeltaIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.tests;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** For each commit, the tests whose executions the commit added, changed or removed. */
@Index(name = "test-execution-deltas")
public class TestExecutionDeltaIndex extends SerializationBasedValueIndexBase<TestExecutionDeltaIndex.TestExecutionDelta>
		implements IProjectIndex {

	/** The tests whose executions a commit changed. */
	public static class TestExecutionDelta implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The tests with added, changed or removed executions. */
		private final Set<PartitionAndPath> affectedTests;

		/** Creates the delta. */
		public TestExecutionDelta(Set<PartitionAndPath> affectedTests) {
			this.affectedTests = affectedTests;
		}

		/** Returns the tests with added, changed or removed executions. */
		public Collection<PartitionAndPath> getAffectedTests() {
			return affectedTests;
		}
	}

	/** Creates the index on the given store. */
	public TestExecutionDeltaIndex(IStore store) {
		super(store);
	}

	/** Returns the deltas of the commits, null where a commit has none. */
	public List<TestExecutionDelta> getEntries(List<? extends CommitDescriptor> commits) throws StorageException {
		return getValues(new ArrayList<>(CollectionUtils.map(commits, CommitDescriptor::toString)));
	}
}
