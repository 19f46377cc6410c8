// Stand-in for the host engine's org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.store.mem;

/** Stand-in for the engine's InMemoryStorageSystemProvider. */
public class InMemoryStorageSystemProvider {
}
