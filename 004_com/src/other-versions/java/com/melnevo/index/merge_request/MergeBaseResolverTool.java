/*
 * Finds and prints the merge base of a merge request from the command line. run reads the
 * repository's commit tree and copies each node, with its parents, into an in-memory commit
 * descriptor index. It then asks MergeBaseResolver for the merge base of the latest source and
 * target commits. Finally it maps the resulting descriptor back to a tree node to print its git
 * revision.
 */
package com.melnevo.index.merge_request;

import com.google.common.base.Stopwatch;
import com.melnevo.index.repository.git.GitCommandLineToolBase;
import com.melnevo.index.repository.git.GitRepositoryConnection;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.options.Option;

/** Very simple tool to calculate the merge base of a merge request. */
public class MergeBaseResolverTool extends GitCommandLineToolBase {

	/**
	 * Set from the source option; unlike the target, run gives it no fallback.
	 */
	private String sourceBranch = null;
	private String targetBranch = null;

	@Option(longName = "source", description = "merge source branch (from)")
	public void setSourceBranch(String branch) {
		this.sourceBranch = branch;
	}

	@Option(longName = "target", description = "optional merge target branch (to)")
	public void setTargetBranch(String branch) {
		this.targetBranch = branch;
	}

	@Override
	protected void run() throws RepositoryException, StorageException {
		// Without a target option the base class's default branch name is used.
		if (targetBranch == null) {
			targetBranch = defaultBranchName;
		}

		GitRepositoryConnection connection = createGitRepositoryConnection();
		CommitTree commitTreeIndex = expandCommitTree(connection, true);
		CommitDescriptorIndex commitDescriptorIndex = createCommitDescriptorIndex(commitTreeIndex);

		MergeBaseInfo mergeBase = calculateMergeBase(commitDescriptorIndex);
		CommitDescriptor mergeBaseCommit = mergeBase.getMergeBase();
		// The merge base descriptor carries only a branch and timestamp, so the tree node is
		// looked up by those to get the git revision. This works because the index was filled with
		// the same adjusted descriptors.
		ICommitTreeNode node = commitTreeIndex.getNodeByBranchAndAdjustedTimestamp(mergeBaseCommit.getBranchName(),
				mergeBaseCommit.getTimestamp());
		printInfo("Merge base: " + mergeBaseCommit + " " + node.getRevision().getRevision());
	}

	private MergeBaseInfo calculateMergeBase(CommitDescriptorIndex commitDescriptorIndex)
			throws StorageException, RepositoryException {
		Stopwatch stopwatch = Stopwatch.createStarted();
		// A branch with no latest commit throws before the resolver runs. An empty result throws
		// only after the timing line is printed.
		Optional<MergeBaseInfo> mergeBaseInfo = MergeBaseResolver
				.computeMergeBaseInfo(
						commitDescriptorIndex.getLatestCommitForBranch(sourceBranch)
								.orElseThrow(() -> new RepositoryException(
										"Source branch not found: " + sourceBranch)),
						commitDescriptorIndex.getLatestCommitForBranch(targetBranch)
								.orElseThrow(() -> new RepositoryException(
										"Target branch not found: " + targetBranch)),
						commitDescriptorIndex);
		// Milliseconds divided by 1000.0 keep the fraction, so 1534 ms prints as 1.534 sec.
		printInfo("Merge base calculation took " + (stopwatch.elapsed().toMillis() / 1000.0) + " sec");
		return mergeBaseInfo.orElseThrow(() -> new RepositoryException("No merge base found"));
	}

	private @NonNull CommitDescriptorIndex createCommitDescriptorIndex(CommitTree commitTreeIndex)
			throws StorageException {
		CommitDescriptorIndex commitDescriptorIndex = new CommitDescriptorIndex(new InMemoryStore());

		commitDescriptorIndex.setDefaultBranchName(defaultBranchName);
		// Nodes are inserted oldest first by adjusted commit timestamp.
		for (CommitTreeNode node : CollectionUtils.sort(commitTreeIndex.getAllNodes(),
				Comparator.comparingLong(node -> node.getAdjustedCommitDescriptor().getTimestamp()))) {
			commitDescriptorIndex.insertCommit(nodeToParentedCommitDescriptor(node));
		}
		return commitDescriptorIndex;
	}

	private static ParentedCommitDescriptor nodeToParentedCommitDescriptor(CommitTreeNode node) {
		List<CommitDescriptor> parentCommits = CollectionUtils.map(node.getParents(),
				MergeBaseResolverTool::nodeToCommitDescriptor);
		// An injected parent, when present, is appended after the tree parents as one more parent
		// edge.
		if (node.getInjectedParent() != null) {
			parentCommits.add(node.getInjectedParent());
		}
		return new ParentedCommitDescriptor(nodeToCommitDescriptor(node), parentCommits);
	}

	/**
	 * Both commits and parents use the adjusted descriptor, so parent references match the keys
	 * the index was filled with.
	 */
	private static CommitDescriptor nodeToCommitDescriptor(CommitTreeNode node) {
		return node.getAdjustedCommitDescriptor();
	}

	/** Main method. */
	public static void main(String[] args) throws Exception {
		LoggingUtils.initLogger();
		execute(MergeBaseResolverTool::new, args);
	}
}
