// Stand-in for the host engine's org.solmerio.engine.persistence.index.PartitionedIndexBase (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index;

/** Stand-in for the engine's PartitionedIndexBase. */
public abstract class PartitionedIndexBase<T> {
}
