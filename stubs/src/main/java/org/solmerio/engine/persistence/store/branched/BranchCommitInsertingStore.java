// Stand-in for the host engine's org.solmerio.engine.persistence.store.branched.BranchCommitInsertingStore (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.store.branched;

import java.util.Arrays;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * View of a branched raw store that writes into the layer of one commit and reads the data as seen at that commit.
 * The commit is created (with the given parent) if it does not exist yet.
 */
public class BranchCommitInsertingStore extends BranchCommitReadingStore {

	/** The name of the parent commit, or {@code null}. */
	private final byte[] parentCommitName;

	/** Creates the view that writes into the commit with the given name. */
	public BranchCommitInsertingStore(IStore store, byte[] commitName, byte[] parentCommitName) {
		super(store, commitName);
		this.parentCommitName = parentCommitName;
	}

	@Override
	protected byte[] getParentCommitName(byte[] commit) throws StorageException {
		// The own commit may not be created yet.
		if (Arrays.equals(commit, commitName)) {
			return parentCommitName;
		}
		return super.getParentCommitName(commit);
	}

	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		BranchCommitInfoBasedBranchingLayerBase.ensureCommit(store, commitName, parentCommitName);
		store.put(BranchCommitInfoBasedBranchingLayerBase.dataKey(commitName, key), mark(value));
	}

	@Override
	public void remove(byte[] key) throws StorageException {
		BranchCommitInfoBasedBranchingLayerBase.ensureCommit(store, commitName, parentCommitName);
		store.put(BranchCommitInfoBasedBranchingLayerBase.dataKey(commitName, key), mark(null));
	}
}
