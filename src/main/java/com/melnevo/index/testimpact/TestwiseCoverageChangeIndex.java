package com.melnevo.index.testimpact;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * For each commit, the tests whose testwise coverage the commit changed or deleted ({@link TestChangeEntry}). Used
 * to find the tests to update when a merge commit brings in commits of other branches.
 */
@Index(name = TestwiseCoverageChangeIndex.INDEX_NAME)
public class TestwiseCoverageChangeIndex extends SerializationBasedValueIndexBase<TestChangeEntry>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "testwise-coverage-changes";

	/** Creates the index on the given store. */
	public TestwiseCoverageChangeIndex(IStore store) {
		super(store);
	}

	/** Returns the entries of the commits, null where a commit has none. */
	public List<TestChangeEntry> getEntries(List<? extends CommitDescriptor> commits) throws StorageException {
		// Every method here keys commits by their toString form. An entry is found only if its
		// commit gives the same string it was stored under.
		return getValues(CollectionUtils.map(commits, CommitDescriptor::toString));
	}

	/** Returns the entry of the commit, or a new empty one if there is none. */
	public TestChangeEntry getExistingOrEmptyEntry(CommitDescriptor commit) throws StorageException {
		TestChangeEntry entry = getValue(commit.toString());
		if (entry == null) {
			// The empty entry is not written to the index. It is persisted only if the caller
			// passes it to setEntry.
			return new TestChangeEntry(commit);
		}
		return entry;
	}

	/** Stores the entry under its commit, replacing an earlier one. */
	public void setEntry(TestChangeEntry entry) throws StorageException {
		// The key comes from the entry's own commit, so an entry can only be stored under the
		// commit it names.
		setValue(entry.getCommit().toString(), entry);
	}
}
