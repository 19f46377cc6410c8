// Stand-in for the host engine's org.solmerio.engine.index.repository.committree.ECommitTreeNodeState (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository.committree;

/** Stand-in for the engine's ECommitTreeNodeState. */
public enum ECommitTreeNodeState {

	/** Skipped. */
	SKIPPED,

	/** Unprocessed. */
	UNPROCESSED;
}
