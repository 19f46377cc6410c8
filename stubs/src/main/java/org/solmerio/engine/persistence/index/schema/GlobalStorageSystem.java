// Stand-in for the host engine's org.solmerio.engine.persistence.index.schema.GlobalStorageSystem (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index.schema;

/** Stand-in for the engine's GlobalStorageSystem. */
public class GlobalStorageSystem {
}
