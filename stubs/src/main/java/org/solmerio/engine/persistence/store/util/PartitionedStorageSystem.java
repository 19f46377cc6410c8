// Stand-in for the host engine's org.solmerio.engine.persistence.store.util.PartitionedStorageSystem (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.store.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Storage systems whose stores are partitions (key prefixes) of other stores. */
public class PartitionedStorageSystem {

	/**
	 * A storage system whose stores all live in one store: the keys of a store are prefixed with the storage
	 * system's number and the store's name.
	 */
	public static class SingleStoreBasedStorageSystem implements IStorageSystem {

		/** The store holding all stores. */
		private final IStore baseStore;

		/** The number of this storage system within the base store. */
		private final int storageSystemNumber;

		/** Creates the storage system with the given number in the base store. */
		public SingleStoreBasedStorageSystem(IStore baseStore, int storageSystemNumber) {
			this.baseStore = baseStore;
			this.storageSystemNumber = storageSystemNumber;
		}

		@Override
		public IStore openStore(String storeName) {
			return new PrefixedStore(baseStore,
					(storageSystemNumber + "/" + storeName + "\0").getBytes(StandardCharsets.UTF_8));
		}

		@Override
		public void removeStore(String storeName) throws StorageException {
			openStore(storeName).removeByPrefix(new byte[0]);
		}

		@Override
		public void close() {
			// the base store belongs to whoever created it
		}
	}

	/** A view of the keys of a store that start with a prefix (the prefix is not part of the view's keys). */
	private static class PrefixedStore implements IStore {

		private final IStore delegate;
		private final byte[] prefix;

		private PrefixedStore(IStore delegate, byte[] prefix) {
			this.delegate = delegate;
			this.prefix = prefix;
		}

		private byte[] prefixed(byte[] key) {
			byte[] result = Arrays.copyOf(prefix, prefix.length + key.length);
			System.arraycopy(key, 0, result, prefix.length, key.length);
			return result;
		}

		@Override
		public byte[] get(byte[] key) throws StorageException {
			return delegate.get(prefixed(key));
		}

		@Override
		public void put(byte[] key, byte[] value) throws StorageException {
			delegate.put(prefixed(key), value);
		}

		@Override
		public void remove(byte[] key) throws StorageException {
			delegate.remove(prefixed(key));
		}

		@Override
		public void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback, boolean includeValues)
				throws StorageException {
			byte[] begin = prefixed(beginKey == null ? new byte[0] : beginKey);
			byte[] end = endKey == null ? prefixEnd(prefix) : prefixed(endKey);
			IKeyValueCallback unprefixing = (key, value) -> callback
					.callback(Arrays.copyOfRange(key, prefix.length, key.length), value);
			delegate.scan(begin, end, unprefixing, includeValues);
		}

		private static byte[] prefixEnd(byte[] prefix) {
			byte[] end = Arrays.copyOf(prefix, prefix.length);
			for (int i = end.length - 1; i >= 0; i--) {
				if (end[i] != (byte) 0xff) {
					end[i]++;
					return Arrays.copyOf(end, i + 1);
				}
			}
			return null;
		}
	}
}
