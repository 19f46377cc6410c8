// Stand-in for the host engine's org.solmerio.engine.persistence.store.transaction.TransactionalStorageSystem (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.store.transaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.Arrays;

import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * A storage system whose changes are kept apart until {@link #commit()} writes them to the underlying storage
 * system; reads see the changes. {@link #rollback()} drops them.
 */
public class TransactionalStorageSystem implements IStorageSystem {

	/** Marks a removed key in the pending changes. */
	private static final byte[] REMOVED = new byte[0];

	/** The underlying storage system. */
	private final IStorageSystem storageSystem;

	/** The pending changes by store name (value {@link #REMOVED} for removed keys). */
	private final Map<String, NavigableMap<byte[], byte[]>> changes = new HashMap<>();

	/** Creates the storage system on the underlying one. */
	public TransactionalStorageSystem(IStorageSystem storageSystem,
			StorageCacheProvider.StorageSystemCacheProvider cacheProvider,
			IFactory<IStore, StorageException> tempStoreFactory) {
		this.storageSystem = storageSystem;
	}

	@Override
	public synchronized IStore openStore(String storeName) throws StorageException {
		IStore base = storageSystem.openStore(storeName);
		NavigableMap<byte[], byte[]> storeChanges = changes.computeIfAbsent(storeName,
				name -> new ConcurrentSkipListMap<>(Arrays::compareUnsigned));
		return new IStore() {
			@Override
			public byte[] get(byte[] key) throws StorageException {
				byte[] changed = storeChanges.get(key);
				if (changed == null) {
					return base.get(key);
				}
				return changed == REMOVED ? null : changed;
			}

			@Override
			public void put(byte[] key, byte[] value) {
				storeChanges.put(key.clone(), value);
			}

			@Override
			public void remove(byte[] key) {
				storeChanges.put(key.clone(), REMOVED);
			}

			@Override
			public void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback, boolean includeValues)
					throws StorageException {
				NavigableMap<byte[], byte[]> merged = new ConcurrentSkipListMap<>(Arrays::compareUnsigned);
				base.scan(beginKey, endKey, (key, value) -> merged.put(key, includeValues ? value : REMOVED), true);
				NavigableMap<byte[], byte[]> range = storeChanges;
				if (beginKey != null) {
					range = range.tailMap(beginKey, true);
				}
				if (endKey != null) {
					range = range.headMap(endKey, false);
				}
				for (Map.Entry<byte[], byte[]> change : range.entrySet()) {
					if (change.getValue() == REMOVED) {
						merged.remove(change.getKey());
					} else {
						merged.put(change.getKey(), change.getValue());
					}
				}
				for (Map.Entry<byte[], byte[]> entry : merged.entrySet()) {
					callback.callback(entry.getKey(), includeValues ? entry.getValue() : null);
				}
			}
		};
	}

	@Override
	public synchronized void removeStore(String storeName) throws StorageException {
		NavigableMap<byte[], byte[]> storeChanges = changes.computeIfAbsent(storeName,
				name -> new ConcurrentSkipListMap<>(Arrays::compareUnsigned));
		List<byte[]> keys = new ArrayList<>();
		storageSystem.openStore(storeName).scanKeys(new byte[0], (key, value) -> keys.add(key));
		for (byte[] key : keys) {
			storeChanges.put(key, REMOVED);
		}
	}

	/** Writes the pending changes to the underlying storage system. */
	public synchronized void commit() throws StorageException {
		for (Map.Entry<String, NavigableMap<byte[], byte[]>> store : changes.entrySet()) {
			IStore base = storageSystem.openStore(store.getKey());
			for (Map.Entry<byte[], byte[]> change : store.getValue().entrySet()) {
				if (change.getValue() == REMOVED) {
					base.remove(change.getKey());
				} else {
					base.put(change.getKey(), change.getValue());
				}
			}
		}
		changes.clear();
	}

	/** Drops the pending changes. */
	public synchronized void rollback() {
		changes.clear();
	}

	@Override
	public void close() {
		// the underlying storage system belongs to whoever created it
	}
}
