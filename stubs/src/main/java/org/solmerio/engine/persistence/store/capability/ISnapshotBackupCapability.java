// Stand-in for the host engine's org.solmerio.engine.persistence.store.capability.ISnapshotBackupCapability (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.store.capability;

/** Stand-in for the engine's ISnapshotBackupCapability. */
public interface ISnapshotBackupCapability {
}
