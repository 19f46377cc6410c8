// Stand-in for the host engine's org.solmerio.engine.index.repository.committree.CommitTreeIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository.committree;

import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** Stores the commit tree of a repository (and the detailed tree before thinning by commit granularity). */
public class CommitTreeIndex extends IndexBase implements IProjectIndexWithDynamicName {

	/** Key of the commit tree. */
	private static final String TREE_KEY = "tree";

	/** Key of the detailed commit tree. */
	private static final String DETAILED_TREE_KEY = "detailed-tree";

	/** The name this instance was opened under, or {@code null} before it is set. */
	private String name;

	/** Creates the index on the store. */
	public CommitTreeIndex(IStore store) {
		super(store);
	}

	@Override
	public void setName(String instanceName) {
		this.name = instanceName;
	}

	@Override
	public String getName() {
		if (name == null) {
			return super.getName();
		}
		return name;
	}

	/** Returns the name of the commit tree index of the repository. */
	public static String getIndexNameForRepository(String repositoryIdentifier) {
		return repositoryIdentifier + "-commit-tree";
	}

	/** Loads the commit tree (empty if none was persisted). */
	public CommitTree loadTree() throws StorageException {
		return load(TREE_KEY);
	}

	/** Loads the detailed commit tree (empty if none was persisted). */
	public CommitTree loadDetailedTree() throws StorageException {
		return load(DETAILED_TREE_KEY);
	}

	private CommitTree load(String key) throws StorageException {
		CommitTree.StoredState state = StorageUtils.deserialize(store.getWithString(key));
		return new CommitTree(this, key, state);
	}

	/** Returns whether a tree is stored under the key. */
	boolean isStored(String key) throws StorageException {
		return store.getWithString(key) != null;
	}

	/** Stores the state of a tree under the key. */
	void store(String key, CommitTree.StoredState state) throws StorageException {
		store.putWithString(key, StorageUtils.serialize(state));
	}
}
