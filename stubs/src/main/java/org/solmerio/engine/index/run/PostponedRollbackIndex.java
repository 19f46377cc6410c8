// Stand-in for the host engine's org.solmerio.engine.index.run.PostponedRollbackIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.run;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The rollbacks of a project that were requested but postponed (e.g. until the current analysis is done), keyed by
 * their reason.
 */
@Index(name = "postponed-rollbacks")
public class PostponedRollbackIndex extends IndexBase implements IProjectIndex {

	/** Creates the index on the given store. */
	public PostponedRollbackIndex(IStore store) {
		super(store);
	}

	/** Returns whether a rollback with the reason is already postponed. */
	public boolean hasEntryWithSameReason(String reason) throws StorageException {
		return store.getWithString(reason) != null;
	}
}
