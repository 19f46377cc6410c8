// Stand-in for the host engine's org.solmerio.engine.persistence.cache.StorageCacheRegistry (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.cache;

/** Stand-in for the engine's StorageCacheRegistry. */
public class StorageCacheRegistry {
}
