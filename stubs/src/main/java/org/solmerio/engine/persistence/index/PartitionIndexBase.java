// Stand-in for the host engine's org.solmerio.engine.persistence.index.PartitionIndexBase (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index;

/** Stand-in for the engine's PartitionIndexBase. */
public abstract class PartitionIndexBase {
}
