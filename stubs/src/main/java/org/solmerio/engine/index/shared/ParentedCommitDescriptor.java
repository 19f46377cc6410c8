// Stand-in for the host engine's org.solmerio.engine.index.shared.ParentedCommitDescriptor (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/** A commit together with its parent commits; the first parent is the one on the same line of history. */
public class ParentedCommitDescriptor extends CommitDescriptor {

	private static final long serialVersionUID = 1L;

	/** The parent commits. */
	private final List<CommitDescriptor> parentCommits;

	/** Creates the descriptor of the commit with the given parents. */
	public ParentedCommitDescriptor(CommitDescriptor commit, List<? extends CommitDescriptor> parentCommits) {
		super(commit);
		this.parentCommits = new ArrayList<>(parentCommits);
	}

	/** Creates the descriptor of the commit with the given parent. */
	public ParentedCommitDescriptor(CommitDescriptor commit, CommitDescriptor parentCommit) {
		this(commit, Arrays.asList(parentCommit));
	}

	/** Creates the descriptor of the commit with the given parents. */
	public ParentedCommitDescriptor(String branchName, long timestamp, CommitDescriptor... parentCommits) {
		super(branchName, timestamp);
		this.parentCommits = new ArrayList<>(Arrays.asList(parentCommits));
	}

	/** Returns the parent commits, not to be changed. */
	public UnmodifiableList<CommitDescriptor> getParentCommits() {
		return new UnmodifiableList<>(parentCommits);
	}

	/** Returns the first parent, or {@code null} for a commit without parents. */
	public CommitDescriptor getFirstParentCommit() {
		if (parentCommits.isEmpty()) {
			return null;
		}
		return parentCommits.get(0);
	}

	/** Returns whether the commit has more than one parent. */
	public boolean isMergeCommit() {
		return parentCommits.size() > 1;
	}

	/** Returns the commit followed by its parents. */
	public String toStringWithParents() {
		return this + " (parents: " + parentCommits.stream().map(CommitDescriptor::toString)
				.collect(Collectors.joining(", ")) + ")";
	}
}
