// Stand-in for the host engine's org.solmerio.engine.persistence.cache.StorageCacheProvider (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.cache;

/**
 * Hands out the caches of the storage systems. This stand-in keeps everything in memory already, so its caches hold
 * nothing; they only name the storage system they belong to.
 */
public class StorageCacheProvider {

	/** Returns the cache of the storage system of the name. */
	public StorageSystemCacheProvider getCacheProvider(String storageSystemName) {
		return new StorageSystemCacheProvider(storageSystemName);
	}

	/** The cache of one storage system. */
	public static class StorageSystemCacheProvider {

		/** The name of the storage system. */
		private final String storageSystemName;

		/** Creates the cache of the storage system of the name. */
		public StorageSystemCacheProvider(String storageSystemName) {
			this.storageSystemName = storageSystemName;
		}

		/** Returns the name of the storage system. */
		public String getStorageSystemName() {
			return storageSystemName;
		}
	}
}
