// Stand-in for the host engine's org.solmerio.engine.service.index.ServiceLogIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.service.index;

import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.store.IStore;

/** Keeps the log of the services (not bound to a project). */
@Index(name = "service-log")
public class ServiceLogIndex extends LogIndexBase implements IGlobalIndex {

	/** Creates the index on the given store. */
	public ServiceLogIndex(IStore store) {
		super(store);
	}
}
