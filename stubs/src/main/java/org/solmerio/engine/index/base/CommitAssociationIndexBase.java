// Stand-in for the host engine's org.solmerio.engine.index.base.CommitAssociationIndexBase (not part of this program): only the members this program calls.
package org.solmerio.engine.index.base;

/** Stand-in for the engine's CommitAssociationIndexBase. */
public abstract class CommitAssociationIndexBase<T> {
}
