// Stand-in for the host engine's org.solmerio.engine.persistence.store.IKeyValueCallback (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.store;

/** Receives the entries of a scan over an {@link IStore}. */
@FunctionalInterface
public interface IKeyValueCallback {

	/** Called for each entry found; the value is {@code null} for a key-only scan. */
	void callback(byte[] key, byte[] value);
}
