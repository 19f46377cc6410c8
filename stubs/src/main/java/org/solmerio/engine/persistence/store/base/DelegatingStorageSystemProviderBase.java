// Stand-in for the host engine's org.solmerio.engine.persistence.store.base.DelegatingStorageSystemProviderBase (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.store.base;

/** Stand-in for the engine's DelegatingStorageSystemProviderBase. */
public abstract class DelegatingStorageSystemProviderBase {
}
