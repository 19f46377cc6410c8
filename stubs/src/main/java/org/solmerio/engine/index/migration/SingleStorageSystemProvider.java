// Stand-in for the host engine's org.solmerio.engine.index.migration.SingleStorageSystemProvider (not part of this program): only the members this program calls.
package org.solmerio.engine.index.migration;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;

/** Provides the same storage system for every name. */
public class SingleStorageSystemProvider implements IStorageSystemProvider {

	/** The storage system. */
	private final IStorageSystem storageSystem;

	/** Creates the provider of the storage system. */
	public SingleStorageSystemProvider(IStorageSystem storageSystem) {
		this.storageSystem = storageSystem;
	}

	@Override
	public IStorageSystem openStorageSystem(String storageSystemName) {
		return storageSystem;
	}

	@Override
	public void close() {
		// the storage system belongs to whoever created it
	}
}
