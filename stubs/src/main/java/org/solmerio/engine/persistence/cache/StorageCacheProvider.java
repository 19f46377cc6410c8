// Stand-in for the host engine's org.solmerio.engine.persistence.cache.StorageCacheProvider (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.cache;

/** Stand-in for the engine's StorageCacheProvider. */
public class StorageCacheProvider {
}
