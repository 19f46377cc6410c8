// Stand-in for the host engine's org.solmerio.engine.index.migration.EStorageSystemVersion (not part of this program): only the members this program calls.
package org.solmerio.engine.index.migration;

/** Stand-in for the engine's EStorageSystemVersion. */
public enum EStorageSystemVersion {
}
