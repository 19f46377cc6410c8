// Stand-in for the host engine's org.solmerio.engine.persistence.index.IndexBase (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index;

import org.solmerio.engine.persistence.store.IStore;

/** Base class of the indexes: an index works on the store it was created with. */
public abstract class IndexBase {

	/** The store of this index. */
	protected final IStore store;

	/** Creates the index on the given store. */
	protected IndexBase(IStore store) {
		this.store = store;
	}

	/** Returns the name of the index: by default the name given by its {@link Index} annotation. */
	public String getName() {
		Index index = getClass().getAnnotation(Index.class);
		if (index == null) {
			return getClass().getSimpleName();
		}
		return index.name();
	}

	/** Runs the operation while holding the lock of the name on the store of this index. */
	protected void runLocked(String lockName, IStore.ILockedOperation operation)
			throws org.solmerio.engine.persistence.store.StorageException {
		java.util.concurrent.locks.Lock lock = store.obtainLock(lockName);
		lock.lock();
		try {
			operation.run();
		} finally {
			lock.unlock();
		}
	}
}
