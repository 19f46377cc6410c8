// Stand-in for the host engine's org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.store.mem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStore;

/** Provides storage systems whose stores are {@link InMemoryStore}s; they live as long as the provider. */
public class InMemoryStorageSystemProvider implements IStorageSystemProvider {

	/** The storage systems by name. */
	private final Map<String, InMemoryStorageSystem> storageSystems = new ConcurrentHashMap<>();

	@Override
	public IStorageSystem openStorageSystem(String storageSystemName) {
		return storageSystems.computeIfAbsent(storageSystemName, name -> new InMemoryStorageSystem());
	}

	@Override
	public void close() {
		storageSystems.clear();
	}

	/** A storage system keeping its stores in memory. */
	private static class InMemoryStorageSystem implements IStorageSystem {

		/** The stores by name. */
		private final Map<String, IStore> stores = new ConcurrentHashMap<>();

		@Override
		public IStore openStore(String storeName) {
			return stores.computeIfAbsent(storeName, name -> new InMemoryStore());
		}

		@Override
		public void removeStore(String storeName) {
			stores.remove(storeName);
		}

		@Override
		public void close() {
			// the stores stay with the provider
		}
	}
}
