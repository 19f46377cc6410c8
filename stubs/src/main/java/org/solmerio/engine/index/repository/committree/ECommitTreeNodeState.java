// Stand-in for the host engine's org.solmerio.engine.index.repository.committree.ECommitTreeNodeState (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository.committree;

/** The processing state of a commit tree node. */
public enum ECommitTreeNodeState {

	/** Not processed yet. */
	UNPROCESSED,

	/** Handed to the scheduler for processing. */
	SCHEDULED,

	/** Processed. */
	PROCESSED,

	/** Left out of processing. */
	SKIPPED;

	/** Returns whether nodes of the state are done (processed or skipped). */
	public static boolean isProcessedState(ECommitTreeNodeState state) {
		return state == PROCESSED || state == SKIPPED;
	}

	/** Returns whether nodes of the state still wait to be scheduled. */
	public static boolean isUnScheduledState(ECommitTreeNodeState state) {
		return state == UNPROCESSED;
	}
}
