/*
 * Builds an in-memory commit index from a Git repository's commit tree and prints the merge base
 * between the latest commits of two branches. run falls back to the default branch when no target
 * is given, then expands the commit tree and copies every node into a CommitDescriptorIndex. It
 * passes both branch heads to MergeBaseResolver.computeMergeBaseInfo and maps the resulting
 * descriptor back to its tree node to print its revision. The option setters must run before run,
 * because run reads both branch fields.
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

/** Command line tool that computes the merge base for the given repository, source branch, and target branch. */
public class MergeBaseResolverTool extends GitCommandLineToolBase {

	private String sourceBranch = null;
	private String targetBranch = null;

	@Option(longName = "source", description = "merge source branch (from)")
	public void setSourceBranch(String branch) {
		sourceBranch = branch;
	}

	@Option(longName = "target", description = "optional merge target branch (to)")
	public void setTargetBranch(String branch) {
		targetBranch = branch;
	}

	@Override
	protected void run() throws RepositoryException, StorageException {
		// The target option is optional; without it the merge base is computed against the default
		// branch name.
		if (targetBranch == null) {
			targetBranch = defaultBranchName;
		}

		GitRepositoryConnection connection = createGitRepositoryConnection();
		CommitTree commitTreeIndex = expandCommitTree(connection, true);
		CommitDescriptorIndex commitDescriptorIndex = createCommitDescriptorIndex(commitTreeIndex);

		MergeBaseInfo mergeBase = calculateMergeBase(commitDescriptorIndex);

		CommitDescriptor mergeBaseCommit = mergeBase.getMergeBase();
		// Index entries are the nodes' adjusted descriptors, so the merge base's branch and
		// timestamp identify the matching tree node here.
		ICommitTreeNode node = commitTreeIndex.getNodeByBranchAndAdjustedTimestamp(mergeBaseCommit.getBranchName(),
				mergeBaseCommit.getTimestamp());
		System.out.println("Merge base: " + mergeBaseCommit + " " + node.getRevision().getRevision());
	}

	private MergeBaseInfo calculateMergeBase(CommitDescriptorIndex commitDescriptorIndex)
			throws StorageException, RepositoryException {
		Stopwatch stopwatch = Stopwatch.createStarted();
		// A branch with no latest commit fails with a RepositoryException naming that branch,
		// before any merge base work is done.
		Optional<MergeBaseInfo> mergeBaseInfo = MergeBaseResolver.computeMergeBaseInfo(
				commitDescriptorIndex.getLatestCommitForBranch(sourceBranch)
						.orElseThrow(() -> new RepositoryException("Source branch not found: " + sourceBranch)),
				commitDescriptorIndex.getLatestCommitForBranch(targetBranch)
						.orElseThrow(() -> new RepositoryException("Target branch not found: " + targetBranch)),
				commitDescriptorIndex);
		// Dividing the elapsed milliseconds by the double 1000. keeps the fraction, so 1234 ms
		// prints as 1.234 sec.
		System.out.println("Merge base calculation took " + stopwatch.elapsed().toMillis() / 1000. + " sec");
		// An empty result from the resolver, meaning no merge base was found, is turned into a
		// RepositoryException instead of being returned.
		return mergeBaseInfo
				.orElseThrow(() -> new RepositoryException("No merge base found"));
	}

	private @NonNull CommitDescriptorIndex createCommitDescriptorIndex(CommitTree commitTreeIndex)
			throws StorageException {
		CommitDescriptorIndex commitDescriptorIndex = new CommitDescriptorIndex(new InMemoryStore());
		commitDescriptorIndex.setDefaultBranchName(defaultBranchName);
		// Nodes are inserted oldest first, ordered by adjusted timestamp, so every commit is added
		// after all commits with earlier timestamps.
		for (CommitTreeNode node : CollectionUtils
				.sort(commitTreeIndex.getAllNodes(), Comparator.comparingLong(node->node.getAdjustedCommitDescriptor().getTimestamp()))) {
			commitDescriptorIndex.insertCommit(nodeToParentedCommitDescriptor(node));
		}
		return commitDescriptorIndex;
	}

	private static ParentedCommitDescriptor nodeToParentedCommitDescriptor(CommitTreeNode node) {
		List<CommitDescriptor> parentCommits = CollectionUtils.map(node.getParents(),
				MergeBaseResolverTool::nodeToCommitDescriptor
		);
		// An injected parent is appended after the node's regular parents, so the resolver also
		// follows it when walking ancestry.
		if (node.getInjectedParent() != null) {
			parentCommits.add(node.getInjectedParent());
		}

		return new ParentedCommitDescriptor(nodeToCommitDescriptor(node), parentCommits);
	}

	private static CommitDescriptor nodeToCommitDescriptor(CommitTreeNode node) {
		// The adjusted descriptor is used for both commits and parents, so parent references match
		// the keys under which their commits were inserted.
		return node.getAdjustedCommitDescriptor();
	}

	public static void main(String[] args) throws Exception {
		LoggingUtils.initLogger();
		execute(MergeBaseResolverTool::new, args);
	}
}
