// Stand-in for the host engine's org.solmerio.engine.persistence.store.IStorageSystem (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.store;

/** Stand-in for the engine's IStorageSystem. */
public interface IStorageSystem {
}
