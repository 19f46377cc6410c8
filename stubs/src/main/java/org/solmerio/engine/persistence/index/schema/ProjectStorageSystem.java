// Stand-in for the host engine's org.solmerio.engine.persistence.index.schema.ProjectStorageSystem (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index.schema;

import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.store.IStorageSystem;

/** The storage system of the indexes of one project. */
public class ProjectStorageSystem extends SchemaAwareStorageSystem {

	/** Creates the storage system on the raw one. */
	public ProjectStorageSystem(IStorageSystem storageSystem,
			StorageCacheProvider.StorageSystemCacheProvider cacheProvider) {
		super(storageSystem, cacheProvider);
	}
}
