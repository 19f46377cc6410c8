// Stand-in for the host engine's org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.solmerio.engine.core.pattern.StringTransformation;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.step.PeriodicAnalysisStepBase;
import org.solmerio.engine.index.repository.base.CommitTreeExpansionResult;
import org.solmerio.engine.index.repository.base.RepositoryConnectionBase;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class of the steps that retrieve the new commits of a repository: it expands the commit tree through the
 * connection, stores the next new commit (the oldest whose parents are stored) with its parents, its log entry and its
 * changed files (a commit without parent gives all files of the connection's listing as added) and as its branch's
 * first code commit if it is, returns it as its commit result and records whether the repository can be reached. What
 * it stored of the commit tree is kept, also after a connection error. The commits are stored at their adjusted
 * timestamps (see {@link TimestampAdjustmentIndex}), on their branches as the branch transformation renames them.
 */
public abstract class RepositoryChangeRetrieverBase extends PeriodicAnalysisStepBase {

	/** Prefix of the keys under which the status of a connector is kept in the project's meta index. */
	private static final String STATUS_KEY_PREFIX = "connector-status:";

	/** The meta index of the project. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = MetaIndex.NAME)
	protected MetaIndex projectMetaIndex;

	/** The commit tree of the repository. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "commit-tree")
	protected CommitTreeIndex commitTreeIndex;

	/** The commits of the project with their parents. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected CommitDescriptorIndex commitDescriptorIndex;

	/** The log entries of the commits. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected RepositoryLogIndex repositoryLogIndex;

	/** The changed files of the commits. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected RepositoryLogFileIndex repositoryLogFileIndex;

	/** The first code commit of each branch; uploads before it are skipped. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected FirstCodeCommitIndex firstCodeCommitIndex;

	/** The change entries of each commit of the repository, by commit; the content updater reads them. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "single-repositorychanges")
	protected RepositoryChangeIndex repositoryChangeIndex;

	/** Keeps the adjusted commit timestamps unique per branch and later than their parents'. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected TimestampAdjustmentIndex timestampAdjustmentIndex;

	/** Regular expressions and their replacements applied to the branch names, in order. */
	@StepParameter(value = "branch-rename-pattern", optional = true)
	private final PairList<String, String> branchTransformation = new PairList<>();

	/** Creates the connection to the repository. */
	protected abstract IRepositoryConnection createRepositoryConnection() throws RepositoryException, StorageException;

	/** Returns the identifier of the connector within the project. */
	protected abstract String getConnectionIdentifier();

	@Override
	protected CommitDescriptor executeAndReturnCommitResult() throws Exception {
		return executeWithCommitResult();
	}

	/** Runs the step; returns the commit it stored (with its parents), or {@code null} if it stored none. */
	protected CommitDescriptor executeWithCommitResult() throws StorageException, RepositoryNeedsRescheduleException {
		CommitDescriptor storedCommit = null;
		CommitTree commitTree = commitTreeIndex.loadTree();
		try (IRepositoryConnection connection = createRepositoryConnection()) {
			if (connection.isCommitTreeExpansionNeeded()) {
				CommitTreeExpansionResult result;
				do {
					result = connection.expandCommitTreeNodes(commitTree);
				} while (!result.isFullyExpanded() && result.hasPerformedActualWork());
			}
			new AdjustAllCommits(timestampAdjustmentIndex).adjustTimestamps(commitTree.getAllRawNodes());
			if (commitDescriptorIndex.getDefaultBranchName() == null) {
				commitDescriptorIndex.setDefaultBranchName(renameBranch(connection instanceof RepositoryConnectionBase
						? ((RepositoryConnectionBase) connection).getDefaultBranchName()
						: commitTree.getAllKnownBranchNames().iterator().next()));
			}
			for (CommitTreeNode node : commitTree.getAllNodes()) {
				if (!ECommitTreeNodeState.isProcessedState(node.getState()) && node.getParents().stream()
						.allMatch(parent -> ECommitTreeNodeState.isProcessedState(parent.getState()))) {
					storedCommit = storeCommit(connection, node);
					node.setProcessed();
					break;
				}
			}
			storeConnectorUpStatus();
		} catch (RepositoryNeedsRescheduleException e) {
			throw e;
		} catch (RepositoryException e) {
			storeConnectorDownStatus(e);
		} finally {
			commitTree.persist();
		}
		return storedCommit;
	}

	/**
	 * Stores the commit of the node with its parents, its log entry and its changed files; returns the commit with its
	 * parents.
	 */
	private CommitDescriptor storeCommit(IRepositoryConnection connection, CommitTreeNode node)
			throws RepositoryException, StorageException {
		CommitTreeRevision revision = node.getRevision();
		CommitDescriptor commit = renameBranch(node.getAdjustedCommitDescriptor());
		RepositoryChangeSet changeSet;
		if (node.getParentRevisions().isEmpty()) {
			Pair<String, String> authorAndMessage = connection.getAuthorAndCommitMessage(revision, List.of());
			changeSet = new RepositoryChangeSet(revision.getRevision(), commit, authorAndMessage.getFirst(),
					authorAndMessage.getSecond(), null, 0);
			for (String path : new TreeSet<>(connection.crawl(revision))) {
				changeSet.addChange(path, ERepositoryChangeType.ADD);
			}
		} else {
			changeSet = connection.getChangeSet(revision, node.getParentRevisions().get(0));
		}

		List<CommitDescriptor> parents = new ArrayList<>();
		node.getParents().forEach(parent -> parents.add(renameBranch(parent.getAdjustedCommitDescriptor())));
		ParentedCommitDescriptor parentedCommit = new ParentedCommitDescriptor(commit, parents);
		commitDescriptorIndex.insertCommit(parentedCommit);
		firstCodeCommitIndex.insertCodeCommit(commit);

		ArrayList<RepositoryChangeEntry> entries = new ArrayList<>();
		List<RepositoryLogFileEntry> fileEntries = new ArrayList<>();
		int[] counts = new int[ERepositoryChangeType.values().length];
		for (RepositoryChangeSet.Change change : changeSet.getChanges()) {
			entries.add(new RepositoryChangeEntry(change.path, revision.getRevision(), change.changeType, commit));
			fileEntries.add(new RepositoryLogFileEntry(commit, change.path,
					change.changeType == ERepositoryChangeType.DELETE));
			counts[change.changeType.ordinal()]++;
		}
		repositoryLogIndex.setEntry(new RepositoryLogEntry(connection.getRevisionIdentifier(revision), commit,
				changeSet.getMessage(), changeSet.getAuthor(), counts[ERepositoryChangeType.ADD.ordinal()],
				counts[ERepositoryChangeType.EDIT.ordinal()], counts[ERepositoryChangeType.DELETE.ordinal()],
				getConnectionIdentifier()));
		repositoryLogFileIndex.insertEntries(fileEntries);
		repositoryChangeIndex.setValue(commit.toServiceCallFormat(), entries);
		return parentedCommit;
	}

	/** Returns the commit on its branch as the branch transformation renames it. */
	private CommitDescriptor renameBranch(CommitDescriptor commit) {
		return new CommitDescriptor(renameBranch(commit.getBranchName()), commit.getTimestamp());
	}

	/** Returns the branch name as the branch transformation renames it. */
	private String renameBranch(String branchName) {
		return new StringTransformation(branchTransformation.mapFirst(Pattern::compile)).apply(branchName);
	}

	/** Records that the repository can be reached. */
	protected void storeConnectorUpStatus() throws StorageException {
		projectMetaIndex.setStringValue(STATUS_KEY_PREFIX + getConnectionIdentifier(), "up");
	}

	/** Records that the repository can't be reached. */
	protected void storeConnectorDownStatus(RepositoryException exception) throws StorageException {
		projectMetaIndex.setStringValue(STATUS_KEY_PREFIX + getConnectionIdentifier(), "down: " + exception.getMessage());
	}
}
