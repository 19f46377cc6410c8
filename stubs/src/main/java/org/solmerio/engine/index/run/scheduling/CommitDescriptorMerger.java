// Stand-in for the host engine's org.solmerio.engine.index.run.scheduling.CommitDescriptorMerger (not part of this program): only the members this program calls.
package org.solmerio.engine.index.run.scheduling;

/** Decides which commits the scheduler analyzes together: those whose timestamps lie within the merge window. */
public class CommitDescriptorMerger {

	/** The merge window in milliseconds. */
	private static final long MERGE_WINDOW_MILLIS = 1000;

	/** Returns whether two commits this many milliseconds apart lie within the merge window. */
	public static boolean isInMergeWindow(long timestampDifference) {
		return Math.abs(timestampDifference) <= MERGE_WINDOW_MILLIS;
	}
}
