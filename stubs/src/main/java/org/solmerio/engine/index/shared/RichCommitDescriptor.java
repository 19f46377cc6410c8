// Stand-in for the host engine's org.solmerio.engine.index.shared.RichCommitDescriptor (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The result commit of a change retriever together with what the scheduler should know: the commits that (also)
 * became ready for processing (scheduling hints), and commits that will come later (pre-announcements).
 */
public class RichCommitDescriptor extends CommitDescriptor {

	private static final long serialVersionUID = 1L;

	/** The parents of the commit. */
	private final List<CommitDescriptor> parentCommits;

	/** The commits that became ready for processing. */
	private final List<CommitDescriptor> schedulingHints;

	/** The commits that will become ready later. */
	private final List<CommitDescriptor> schedulingPreAnnouncements;

	/** Creates the descriptor of the commit with its parents, scheduling hints and pre-announcements. */
	public RichCommitDescriptor(CommitDescriptor commit, List<CommitDescriptor> parentCommits,
			List<CommitDescriptor> schedulingHints, List<CommitDescriptor> schedulingPreAnnouncements) {
		super(commit);
		this.parentCommits = new ArrayList<>(parentCommits);
		this.schedulingHints = new ArrayList<>(schedulingHints);
		this.schedulingPreAnnouncements = new ArrayList<>(schedulingPreAnnouncements);
	}

	/**
	 * Returns a descriptor that only carries scheduling hints and pre-announcements (its own commit is the latest
	 * hint, or the head of the default branch if there is none).
	 */
	public static RichCommitDescriptor createHintsOnlyDescriptor(List<CommitDescriptor> schedulingHints,
			List<CommitDescriptor> schedulingPreAnnouncements) {
		CommitDescriptor commit = CommitDescriptor.latestOnBranch("");
		if (!schedulingHints.isEmpty()) {
			commit = Collections.max(schedulingHints, CommitDescriptor.BY_TIMESTAMP_COMPARATOR);
		}
		return new RichCommitDescriptor(commit, Collections.emptyList(), schedulingHints, schedulingPreAnnouncements);
	}

	/** Returns the parents of the commit. */
	public List<CommitDescriptor> getParentCommits() {
		return parentCommits;
	}

	/** Returns the commits that became ready for processing. */
	public List<CommitDescriptor> getSchedulingHints() {
		return schedulingHints;
	}

	/** Returns the commits that will become ready later. */
	public List<CommitDescriptor> getSchedulingPreAnnouncements() {
		return schedulingPreAnnouncements;
	}
}
