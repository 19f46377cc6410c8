// Stand-in for the host engine's org.solmerio.engine.persistence.store.crypto.EncryptingStore (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.store.crypto;

/** Stand-in for the engine's EncryptingStore. */
public class EncryptingStore {
}
