// Stand-in for the host engine's org.solmerio.engine.index.util.HistoryUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.index.util;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfoBasedBranchingLayerBase;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.lib.commons.collections.Pair;

/** Utility methods for the commit history of branched stores. */
public final class HistoryUtils {

	private HistoryUtils() {
		// static utility
	}

	/** Returns all commits of the branching layer with their parents, ordered by timestamp (then branch). */
	public static List<ParentedCommitDescriptor> extractCommitDescriptorsFromRawBranchedStore(
			IBranchingLayer branchingLayer) throws StorageException {
		List<ParentedCommitDescriptor> commits = new ArrayList<>();
		for (BranchCommitInfo commit : branchingLayer.getCommitInfos()) {
			commits.add(toParentedCommit(commit));
		}
		commits.sort(CommitDescriptor.BY_TIMESTAMP_COMPARATOR);
		return commits;
	}

	/** Returns the commit with its parent as stored in the raw branched store, or {@code null} if it is unknown. */
	public static ParentedCommitDescriptor resolveParentedCommit(IStore rawStore, CommitDescriptor commit)
			throws StorageException {
		BranchCommitInfo info = new CommitLayeringBranchingLayer(rawStore).readCommit(
				BranchCommitInfoBasedBranchingLayerBase.createCommitName(commit.getBranchName(), commit.getTimestamp()));
		if (info == null) {
			return null;
		}
		return toParentedCommit(info);
	}

	private static ParentedCommitDescriptor toParentedCommit(BranchCommitInfo commit) {
		if (commit.getParentCommitName() == null) {
			return new ParentedCommitDescriptor(commit.getBranchName(), commit.getTimestamp());
		}
		Pair<String, Long> parent = BranchCommitInfoBasedBranchingLayerBase.parseCommitName(commit.getParentCommitName());
		return new ParentedCommitDescriptor(commit.getBranchName(), commit.getTimestamp(),
				new CommitDescriptor(parent.getFirst(), parent.getSecond()));
	}
}
