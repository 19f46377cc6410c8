// Stand-in for the host engine's org.solmerio.engine.persistence.store.transaction.TransactionHandler (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.store.transaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StoreFactory;

/** Keeps all changes made through its decorated providers apart until they are committed or rolled back together. */
public class TransactionHandler {

	/** The cache provider. */
	private final StorageCacheProvider cacheProvider;

	/** Creates temporary stores. */
	private final StoreFactory storeFactory;

	/** The transactional storage systems by name. */
	private final Map<String, TransactionalStorageSystem> storageSystems = new ConcurrentHashMap<>();

	/** Creates the handler. */
	public TransactionHandler(StorageCacheProvider cacheProvider, StoreFactory storeFactory) {
		this.cacheProvider = cacheProvider;
		this.storeFactory = storeFactory;
	}

	/** Returns a provider whose storage systems keep their changes in this transaction. */
	public IStorageSystemProvider decorate(IStorageSystemProvider provider) {
		return new IStorageSystemProvider() {
			@Override
			public IStorageSystem openStorageSystem(String storageSystemName) throws StorageException {
				TransactionalStorageSystem storageSystem = storageSystems.get(storageSystemName);
				if (storageSystem == null) {
					storageSystem = new TransactionalStorageSystem(provider.openStorageSystem(storageSystemName),
							cacheProvider.getCacheProvider(storageSystemName), storeFactory);
					storageSystems.put(storageSystemName, storageSystem);
				}
				return storageSystem;
			}

			@Override
			public void close() {
				// the decorated provider belongs to whoever created it
			}
		};
	}

	/** Writes the changes of all storage systems. */
	public void commit() throws StorageException {
		for (TransactionalStorageSystem storageSystem : new ArrayList<>(storageSystems.values())) {
			storageSystem.commit();
		}
	}

	/** Drops the changes of all storage systems. */
	public void rollback() {
		List<TransactionalStorageSystem> systems = new ArrayList<>(storageSystems.values());
		systems.forEach(TransactionalStorageSystem::rollback);
	}
}
