// Stand-in for the host engine's org.solmerio.engine.index.repository.committree.ICommitTreeNode (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository.committree;

import java.util.List;
import java.util.OptionalLong;

/** A node of a commit tree: a revision of a repository with its parents, timestamps and processing state. */
public interface ICommitTreeNode {

	/** Returns the revision. */
	CommitTreeRevision getRevision();

	/** Returns the revisions of the parents. */
	List<CommitTreeRevision> getParentRevisions();

	/** Returns the timestamp of the revision as the repository gives it. */
	long getOriginalTimestamp();

	/** Returns the adjusted timestamp (unique on the branch, later than the parents'), empty until adjusted. */
	OptionalLong getAdjustedTimestamp();

	/** Returns the processing state. */
	ECommitTreeNodeState getState();
}
