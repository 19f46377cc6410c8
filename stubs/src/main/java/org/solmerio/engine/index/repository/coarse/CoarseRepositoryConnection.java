// Stand-in for the host engine's org.solmerio.engine.index.repository.coarse.CoarseRepositoryConnection (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository.coarse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;

/** Thins out the commits of a repository according to a {@link CommitGranularityConfiguration}. */
public class CoarseRepositoryConnection {

	/**
	 * Adds the commits of the detailed tree that are kept to the coarse tree: on each branch, a commit is kept if it
	 * is at least the configured interval after the last kept one, if it is the branch's latest commit, or (if
	 * wanted) if it is the branch's first commit. A kept commit's parent is the last kept commit of its branch.
	 */
	public static void applyGranularityTransformation(CommitTree detailedTree, ICommitTree coarseTree,
			CommitGranularityConfiguration configuration, boolean preserveInitialCommit) {
		Map<String, CommitTreeNode> latestByBranch = new HashMap<>();
		for (CommitTreeNode node : detailedTree.getAllNodes()) {
			latestByBranch.put(node.getBranchName(), node);
		}
		Map<String, CommitTreeNode> lastKeptByBranch = new HashMap<>();
		Map<String, Long> referenceTimestampByBranch = new HashMap<>();
		for (CommitTreeNode node : detailedTree.getAllNodes()) {
			String branch = node.getBranchName();
			CommitTreeNode lastKept = lastKeptByBranch.get(branch);
			Long reference = referenceTimestampByBranch.putIfAbsent(branch, node.getOriginalTimestamp());
			boolean keep = node == latestByBranch.get(branch) || (reference == null && preserveInitialCommit)
					|| (reference != null && node.getOriginalTimestamp() - reference >= configuration
							.getIntervalMillis());
			if (!keep) {
				continue;
			}
			if (!coarseTree.nodeExists(node.getRevision())) {
				List<CommitTreeRevision> parents = new ArrayList<>();
				if (lastKept != null) {
					parents.add(lastKept.getRevision());
				}
				coarseTree.addNode(node.getRevision(), node.getOriginalTimestamp(), parents, message -> {
					// parents missing from the coarse tree are dropped
				}, null);
			}
			lastKeptByBranch.put(branch, node);
			referenceTimestampByBranch.put(branch, node.getOriginalTimestamp());
		}
	}
}
