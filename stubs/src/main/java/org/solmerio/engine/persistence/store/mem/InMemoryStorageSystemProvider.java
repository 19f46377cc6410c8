// Stand-in for the host engine's org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.store.mem;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.ISnapshotBackupCapability;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Provides storage systems whose stores are {@link InMemoryStore}s; they live as long as the provider. Its snapshot
 * hands each store of each storage system with its entries to the consumer.
 */
public class InMemoryStorageSystemProvider implements IStorageSystemProvider, ISnapshotBackupCapability {

	/** The storage systems by name. */
	private final Map<String, InMemoryStorageSystem> storageSystems = new ConcurrentHashMap<>();

	@Override
	public IStorageSystem openStorageSystem(String storageSystemName) {
		return storageSystems.computeIfAbsent(storageSystemName, name -> new InMemoryStorageSystem());
	}

	@Override
	public void createSnapshotBackup(ISnapshotConsumer consumer) throws IOException, StorageException {
		for (Map.Entry<String, InMemoryStorageSystem> storageSystem : storageSystems.entrySet()) {
			for (Map.Entry<String, IStore> store : storageSystem.getValue().stores.entrySet()) {
				consumer.startStore(storageSystem.getKey(), store.getKey());
				PairList<byte[], byte[]> entries = store.getValue().getEntriesStartingWith(new byte[0]);
				for (int i = 0; i < entries.size(); i++) {
					consumer.writeKeyValue(entries.getFirst(i), entries.getSecond(i));
				}
				consumer.endStore();
			}
		}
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
