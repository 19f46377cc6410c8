// Stand-in for the host engine's org.solmerio.engine.index.core.WorkerLogIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.core;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.store.IStore;

/** Keeps the log of the workers (jobs not bound to a project). */
@Index(name = "worker-log")
public class WorkerLogIndex extends LogIndexBase implements IGlobalIndex {

	/** Creates the index on the given store. */
	public WorkerLogIndex(IStore store) {
		super(store);
	}
}
