// Stand-in for the host engine's org.solmerio.engine.index.repository.RepositoryChangeIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository;

import java.io.Serializable;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.IStore;

/** The changes of a repository of a project; this program only creates the index. */
public class RepositoryChangeIndex extends SerializationBasedValueIndex<Serializable> implements IProjectIndex {

	/** Creates the index on the store. */
	public RepositoryChangeIndex(IStore store) {
		super(store);
	}
}
