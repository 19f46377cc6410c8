// Stand-in for the host engine's org.solmerio.engine.persistence.config.EDatabaseType (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.config;

import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;

/** The types of database the storage can use. */
public enum EDatabaseType {

	/** All data is kept in memory and lost at the end of the process. */
	MEMORY;

	/** Returns whether the database keeps its data in a directory on local disk. */
	public boolean isLocalDiskBased() {
		return false;
	}

	/** Creates the provider of the storage systems of this database type. */
	public IStorageSystemProvider createStorageSystemProvider(DatabaseConfiguration configuration,
			int maxOpenStorageSystems) {
		return new InMemoryStorageSystemProvider();
	}
}
