package com.melnevo.index.blacklisting;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;

/** The finding blacklist changes uploaded as one commit to the {@link FindingBlacklistStagingIndex}. */
public class FindingBlacklistCommit extends CommitAssociatedObjectBase {

	private static final long serialVersionUID = 1L;

	/** The blacklist events of the commit, in the order they happened. */
	private final ArrayList<FindingBlacklistEvent> blacklistEvents;

	/** Constructor. */
	public FindingBlacklistCommit(CommitDescriptor commit, List<FindingBlacklistEvent> blacklistEvents) {
		super(commit);
		// The events are copied into a new list, so later changes to the caller's list do not
		// alter the commit.
		this.blacklistEvents = new ArrayList<>(blacklistEvents);
	}

	/** Returns the blacklist events of the commit, in the order they happened. */
	public List<FindingBlacklistEvent> getBlacklistEvents() {
		return blacklistEvents;
	}
}
