package com.melnevo.index.external.update;

import com.melnevo.index.external.ExternalUploadIndexBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.solmerio.engine.core.pattern.StringTransformation;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterUtils;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.coarse.CommitGranularityConfiguration;
import org.solmerio.engine.index.repository.committree.BranchRenamingCommitTreeFacade;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base analysis step for persisting data from an external upload into the
 * index. This step figures out for which commit tree nodes the data has to be
 * processed and then hands them to {@link #processCommitsForNodes(List)},
 * which takes care of the actual persistence.
 */
public abstract class ExternalUploadPersisterBase<T extends Serializable> extends AnalysisStepBase {

	/** See {@link CommitDescriptorIndex}. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected CommitDescriptorIndex commitDescriptorIndex;

	/** The element history index. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected ElementHistoryIndex elementHistoryIndex;

	/** The repository log index. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected RepositoryLogIndex logIndex;

	/** The repository log file index. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected RepositoryLogFileIndex logFileIndex;

	/** Holds information about the configuration of the project. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected MetaIndex projectMetaIndex;

	/** {@inheritDoc} */
	@Override
	public final void execute() throws StorageException {

		CommitDescriptor currentCommit = getSchedulingCommit();

		// An empty delta means nothing was scheduled for this commit, so it is treated as an
		// error; the upload is marked failed before the AssertionError is thrown.
		assertAndDoFinally(getCommitTreeDelta().size() > 0, () -> "May not schedule with empty delta", currentCommit);

		CommitTree commitTree = getCommitTreeIndex().loadTree();

		// find end of path information
		ICommitTreeNode commitTreeNode = commitTree.getNodeByBranchAndAdjustedTimestamp(currentCommit.getBranchName(),
				currentCommit.getTimestamp());

		// The node lookup uses the branch and the adjusted timestamp of the scheduling commit;
		// with no matching node there is no place to attach the data.
		assertAndDoFinally(commitTreeNode != null, () -> "Expected commit tree to contain node for " + currentCommit,
				currentCommit);

		// skipped nodes are not processed
		if (commitTreeNode.getState() == ECommitTreeNodeState.SKIPPED) {
			// A skipped node gets no data persisted and markUploadAsFailed is not called.
			return;
		}

		ParentedCommitDescriptor parentedCommit = commitDescriptorIndex.getCommit(currentCommit);

		assertAndDoFinally(parentedCommit != null,
				() -> "Expected commit " + currentCommit + " to be present in commit descriptor index!", currentCommit);

		// Determine the nodes that have to be processed in addition to the current one
		List<ICommitTreeNode> additionalNodes = RepositoryContentUpdaterUtils
				.determineRequiredAdditionalNodesToBeScanned(parentedCommit, commitTreeNode,
						new BranchRenamingCommitTreeFacade(commitTree, new StringTransformation(),
								getCommitTreeIndex()),
						commitDescriptorIndex, false);
		// The helper returns the additional nodes newest first; reversing puts them oldest first
		// so the current node, appended next, comes last.
		Collections.reverse(additionalNodes);
		additionalNodes.add(commitTreeNode);
		// Runs after the current node is appended so the coarse-to-detailed expansion also covers
		// the current commit.
		additionalNodes = compensateForGranularityTransformation(additionalNodes);

		processCommitsForNodes(additionalNodes);
	}

	/**
	 * Throws an exception with the given message if the given condition is not
	 * true. The upload is marked as failed before throwing the exception.
	 */
	private void assertAndDoFinally(boolean condition, Supplier<String> errorMessage, CommitDescriptor currentCommit)
			throws StorageException {
		if (!condition) {
			// The supplier is evaluated twice, once for the failure record and once for the
			// exception, so it should be free of side effects.
			markUploadAsFailed(errorMessage.get(), currentCommit);
			throw new AssertionError(errorMessage.get());
		}
	}

	/**
	 * Marks the upload as failed. This method does nothing by default but can be
	 * overwritten to handle failed uploads.
	 */
	protected void markUploadAsFailed(String errorMessage, CommitDescriptor currentCommit) throws StorageException {
		// nothing happens by default
	}

	/**
	 * Takes the given nodes of the coarse commit tree and deduces the
	 * uncompressed commit tree nodes that are represented by each coarse commit.
	 * This is done by following the first parents in the detailed commit tree
	 * until the first parent of the coarse node is reached.
	 */
	private List<ICommitTreeNode> compensateForGranularityTransformation(List<ICommitTreeNode> nodes)
			throws StorageException {
		CommitGranularityConfiguration granularityConfiguration = projectMetaIndex
				.getValue(CommitGranularityConfiguration.class);
		// The nodes come back unchanged when no granularity is configured, when every commit is
		// kept, when the list is empty, or when a subclass turns the transformation off.
		if (granularityConfiguration == null || granularityConfiguration.isAllCommits() || nodes.isEmpty()
				|| !shouldApplyCommitGranularityTransformation()) {
			// no transformation happened
			return nodes;
		}

		CommitTree detailedTree = getCommitTreeIndex().loadDetailedTree();

		List<ICommitTreeNode> result = new ArrayList<>();
		// Nodes are walked newest first and each node's detailed commits are added newest first,
		// so the final reverse yields one list ordered oldest first.
		for (ICommitTreeNode reducedNode : CollectionUtils.reverse(nodes)) {
			ICommitTreeNode detailedNode = detailedTree.getNodeByRevision(reducedNode.getRevision());
			CommitTreeRevision targetRevision = null;
			// A root node has no parent revision, so the target stays null and the walk below runs
			// until the detailed history runs out.
			if (!reducedNode.getParentRevisions().isEmpty()) {
				targetRevision = reducedNode.getParentRevisions().get(0);
			}

			// Follows first parents only. For a coarse node C3 whose first parent is C1, with
			// detailed chain C3 to C2 to C1, this adds C3 and C2 and stops at C1, which belongs to
			// the previous coarse node.
			while (!detailedNode.getRevision().equals(targetRevision)) {
				result.add(detailedNode);
				// Stops at a detailed root so the lookup below never receives a missing parent.
				if (detailedNode.getParentRevisions().isEmpty()) {
					break;
				}
				detailedNode = detailedTree.getNodeByRevision(detailedNode.getParentRevisions().get(0));
			}
		}
		Collections.reverse(result);
		return result;
	}

	/**
	 * Determines whether the commit granularity transformation should be
	 * applied.
	 */
	protected boolean shouldApplyCommitGranularityTransformation() {
		// Subclasses can return false to process the coarse nodes as they are.
		return true;
	}

	/** New commits to be processed. */
	protected abstract KeyDelta getCommitTreeDelta();

	/** Returns the branching layer in which upload information is stored. */
	protected abstract IBranchingLayer getExternalUploadBranchingLayer();

	/** Provides access to the external update index. */
	protected ExternalUploadIndexBase<T> getExternalUploadIndex(ICommitTreeNode node) throws StorageException {
		// The store is read at the node's original timestamp rather than the adjusted one, so the
		// upload data is found at the point where it was written.
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readTimestamp(node.getRevision().getBranchName(),
				node.getOriginalTimestamp());
		return createExternalUploadIndex(getExternalUploadBranchingLayer().openStore(historyAccessOption));
	}

	/** Creates an instance of {@link ExternalUploadIndexBase} for the given store. */
	protected abstract ExternalUploadIndexBase<T> createExternalUploadIndex(IStore store);

	/**
	 * Processes the upload information for the given nodes.
	 */
	protected abstract void processCommitsForNodes(List<ICommitTreeNode> nodes) throws StorageException;

	/** Provides access to the commit tree index. */
	protected abstract CommitTreeIndex getCommitTreeIndex();

	/**
	 * An identifier that is stored with the repository log entries of commits
	 * resulting from uploads.
	 */
	protected abstract String getRepositoryIdentifier();

	/**
	 * Returns the type of the commit.
	 */
	protected abstract ECommitType getCommitType();

	/**
	 * Writes a commit log for the given external upload. We use a prefix to
	 * make sure the revision does not overlap with existing commits.
	 */
	protected void writeRepositoryLogEntry(CommitDescriptor commit, String revisionPrefix, String commitMessage, String commitUser,
			int numAddedFiles, int numEditedFiles, int numDeletedFiles) throws StorageException {

		// The prefix and the commit's string form make up the revision, for example prefix "ext"
		// gives "ext:" followed by the commit, which keeps it apart from revisions of real
		// repository commits.
		String revision = revisionPrefix + ":" + commit.toString();
		RepositoryLogEntry logEntry = new RepositoryLogEntry(
				revision,
				commit,
				commitMessage,
				commitUser,
				numAddedFiles,
				numEditedFiles,
				numDeletedFiles,
				getRepositoryIdentifier(),
				getCommitType()
		);
		logIndex.setEntry(logEntry);
	}

	/**
	 * Add log entries for external upload files to the repository log file index.
	 */
	protected void writeRepositoryLogFileEntries(CommitDescriptor commit,
												 Collection<String> addedOrChangedFiles, List<String> deletedFiles) throws StorageException {

		List<RepositoryLogFileEntry> logFileEntries = new ArrayList<>();
		// Added and changed files both get a deletion flag of false; only entries from the deleted
		// list are flagged true.
		for (String uniformPath : addedOrChangedFiles) {
			logFileEntries.add(new RepositoryLogFileEntry(commit, uniformPath, false));
		}
		for (String uniformPath : deletedFiles) {
			logFileEntries.add(new RepositoryLogFileEntry(commit, uniformPath, true));
		}
		// All entries are written in a single call after both lists are collected.
		logFileIndex.insertEntries(logFileEntries);
	}
}
