// Stand-in for the host engine's org.solmerio.engine.service.index.ServiceLoadIndex (not part of this program): only what the program needs of it, its store in the global schema.
package org.solmerio.engine.service.index;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Keeps the load of the services (calls and time per service and time slot). The program only migrates its entries
 * when a backup is imported (version 55), so the stand-in gives the store its place in the global schema.
 */
@Index(name = "service-load", options = EStorageOption.BACKUP)
public class ServiceLoadIndex extends IndexBase implements IGlobalIndex {

	/** Creates the index on the given store. */
	public ServiceLoadIndex(IStore store) {
		super(store);
	}
}
