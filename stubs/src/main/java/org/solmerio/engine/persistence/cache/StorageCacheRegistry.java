// Stand-in for the host engine's org.solmerio.engine.persistence.cache.StorageCacheRegistry (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.cache;

import org.solmerio.engine.persistence.distribution.IMessageBroker;

/** Creates the storage cache providers. */
public class StorageCacheRegistry {

	/** Creates the cache provider of an index layer whose caches are invalidated through the message broker. */
	public static StorageCacheProvider createCacheProvider(IMessageBroker messageBroker) {
		return new StorageCacheProvider();
	}

	/** Creates the cache provider of a storage system whose caches are not shared with other index layers. */
	public static StorageCacheProvider.StorageSystemCacheProvider createStandaloneCacheProvider() {
		return new StorageCacheProvider().getCacheProvider("standalone");
	}
}
