package com.melnevo.index.tracking;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;

/** The numbers of findings a commit added and removed, as determined by the findings tracking. */
public class FindingChurnCount extends CommitAssociatedObjectBase {

	private static final long serialVersionUID = 1L;

	/** The number of findings added. */
	private final int addedCount;

	/** The number of findings removed. */
	private final int removedCount;

	/** Creates the counts of the commit. */
	public FindingChurnCount(CommitDescriptor commit, int addedCount, int removedCount) {
		// Neither count is checked here; the tracker passes the sizes of its added and removed
		// lists, so there both are never negative.
		super(commit);
		this.addedCount = addedCount;
		this.removedCount = removedCount;
	}

	/** Returns the number of findings added. */
	public int getAddedCount() {
		return addedCount;
	}

	/** Returns the number of findings removed. */
	public int getRemovedCount() {
		return removedCount;
	}
}
