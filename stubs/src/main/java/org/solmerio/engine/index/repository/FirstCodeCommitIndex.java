// Stand-in for the host engine's org.solmerio.engine.index.repository.FirstCodeCommitIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** Keeps, per branch, the timestamp of the first commit that brought code. */
@Index(name = "first-code-commit")
public class FirstCodeCommitIndex extends IndexBase implements IProjectIndex {

	/** The key of the mapping. */
	private static final String MAPPING_KEY = "first-code-commits";

	/** Creates the index on the store. */
	public FirstCodeCommitIndex(IStore store) {
		super(store);
	}

	/** Returns the timestamp of the first code commit by branch. */
	public Map<String, Long> getBranchToFirstCodeCommitMapping() throws StorageException {
		HashMap<String, Long> mapping = StorageUtils.deserialize(store.getWithString(MAPPING_KEY));
		if (mapping == null) {
			return new HashMap<>();
		}
		return mapping;
	}

	/** Records the code commit (if it is the first, i.e. earliest, of its branch). */
	public void insertCodeCommit(CommitDescriptor commit) throws StorageException {
		HashMap<String, Long> mapping = new HashMap<>(getBranchToFirstCodeCommitMapping());
		Long first = mapping.get(commit.getBranchName());
		if (first == null || commit.getTimestamp() < first) {
			mapping.put(commit.getBranchName(), commit.getTimestamp());
			store.putWithString(MAPPING_KEY, StorageUtils.serialize(mapping));
		}
	}
}
