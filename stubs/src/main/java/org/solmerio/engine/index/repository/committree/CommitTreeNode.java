// Stand-in for the host engine's org.solmerio.engine.index.repository.committree.CommitTreeNode (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository.committree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.OptionalLong;

import org.solmerio.engine.index.shared.CommitDescriptor;

/** A node of a {@link CommitTree}. The parent nodes are resolved by the tree the node belongs to. */
public class CommitTreeNode implements ICommitTreeNode, Serializable {

	private static final long serialVersionUID = 1L;

	/** The revision. */
	private final CommitTreeRevision revision;

	/** The timestamp of the revision as the repository gives it. */
	private final long originalTimestamp;

	/** The revisions of the parents. */
	private final List<CommitTreeRevision> parentRevisions;

	/** A commit of another branch or store that is an additional parent, or {@code null}. */
	private final CommitDescriptor injectedParent;

	/** The adjusted timestamp, {@code null} until adjusted. */
	private Long adjustedTimestamp;

	/** The processing state. */
	private ECommitTreeNodeState state = ECommitTreeNodeState.UNPROCESSED;

	/** The parent nodes, set by the tree. */
	private transient List<CommitTreeNode> parents = new ArrayList<>();

	/** Creates an unprocessed node. */
	CommitTreeNode(CommitTreeRevision revision, long originalTimestamp, List<CommitTreeRevision> parentRevisions,
			CommitDescriptor injectedParent) {
		this.revision = revision;
		this.originalTimestamp = originalTimestamp;
		this.parentRevisions = new ArrayList<>(parentRevisions);
		this.injectedParent = injectedParent;
	}

	/** Sets the parent nodes (in the order of the parent revisions). */
	void setParents(List<CommitTreeNode> parents) {
		this.parents = new ArrayList<>(parents);
	}

	@Override
	public CommitTreeRevision getRevision() {
		return revision;
	}

	/** Returns the branch of the revision. */
	public String getBranchName() {
		return revision.getBranchName();
	}

	@Override
	public List<CommitTreeRevision> getParentRevisions() {
		return Collections.unmodifiableList(parentRevisions);
	}

	/** Returns the parent nodes. */
	public List<CommitTreeNode> getParents() {
		return Collections.unmodifiableList(parents);
	}

	/** Returns the additional parent from another branch or store, or {@code null}. */
	public CommitDescriptor getInjectedParent() {
		return injectedParent;
	}

	@Override
	public long getOriginalTimestamp() {
		return originalTimestamp;
	}

	@Override
	public OptionalLong getAdjustedTimestamp() {
		if (adjustedTimestamp == null) {
			return OptionalLong.empty();
		}
		return OptionalLong.of(adjustedTimestamp);
	}

	/** Sets the adjusted timestamp. */
	public void setAdjustedTimestamp(long adjustedTimestamp) {
		this.adjustedTimestamp = adjustedTimestamp;
	}

	/** Returns the commit of the node: its branch at the adjusted (or, if not adjusted yet, original) timestamp. */
	public CommitDescriptor getAdjustedCommitDescriptor() {
		return new CommitDescriptor(getBranchName(), getAdjustedTimestamp().orElse(originalTimestamp));
	}

	/** Returns whether a parent's timestamp has not been adjusted yet. */
	public boolean hasUnprocessedParents() {
		for (CommitTreeNode parent : parents) {
			if (parent.getAdjustedTimestamp().isEmpty()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public ECommitTreeNodeState getState() {
		return state;
	}

	/** Marks the node as scheduled. */
	void setScheduled() {
		state = ECommitTreeNodeState.SCHEDULED;
	}

	/** Marks the node as processed. */
	public void setProcessed() {
		state = ECommitTreeNodeState.PROCESSED;
	}

	/** Marks the node as not processed (again). */
	public void setUnprocessed() {
		state = ECommitTreeNodeState.UNPROCESSED;
	}

	/** Marks the node as left out of processing. */
	public void setSkipped() {
		state = ECommitTreeNodeState.SKIPPED;
	}

	/** Restores the parent list after deserialization. */
	private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
		in.defaultReadObject();
		parents = new ArrayList<>();
	}

	@Override
	public String toString() {
		return revision + " (" + originalTimestamp + ", " + state + ")";
	}
}
