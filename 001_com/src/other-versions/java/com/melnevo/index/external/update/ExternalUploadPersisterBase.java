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
 * Base class for steps that process the contents of external uploads, read from an {@link ExternalUploadIndexBase},
 * for the {@link CommitTree} nodes of the scheduling commit.
 * <p>
 * It also offers writing entries to the repository log and log file indices.
 */
public abstract class ExternalUploadPersisterBase<T extends Serializable> extends AnalysisStepBase {

	/** The commit descriptor index contains the actual {@link CommitDescriptor} of each scheduling commit. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY)
	protected CommitDescriptorIndex commitDescriptorIndex;

	/** The element history index. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE)
	protected ElementHistoryIndex elementHistoryIndex;

	/** The repository log index. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE)
	protected RepositoryLogIndex logIndex;

	/** The log file index. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE)
	protected RepositoryLogFileIndex logFileIndex;

	/** The meta index to access the {@link CommitGranularityConfiguration}. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY)
	protected MetaIndex projectMetaIndex;

	@Override
	public final void execute() throws StorageException {
		CommitDescriptor currentCommit = getSchedulingCommit();

		// the commit tree delta must not be empty
		assertAndDoFinally(getCommitTreeDelta().size() > 0, () -> "May not schedule with empty delta", currentCommit);

		CommitTree commitTree = getCommitTreeIndex().loadTree();

		// look up the commit tree node of the current commit
		ICommitTreeNode commitTreeNode = commitTree.getNodeByBranchAndAdjustedTimestamp(
				currentCommit.getBranchName(), currentCommit.getTimestamp());
		assertAndDoFinally(commitTreeNode != null, () -> "Expected commit tree to contain node for " + currentCommit,
				currentCommit);

		// Skipped nodes, e.g. those before a branch's first code commit, finish the step without
		// writing anything.
		if (commitTreeNode.getState() == ECommitTreeNodeState.SKIPPED) {
			// skipped commits are not processed
			return;
		}

		ParentedCommitDescriptor parentedCommit = commitDescriptorIndex.getCommit(currentCommit);
		assertAndDoFinally(parentedCommit != null,
				() -> "Expected commit " + currentCommit + " to be present in commit descriptor index!", currentCommit);

		List<ICommitTreeNode> additionalNodes = RepositoryContentUpdaterUtils
				.determineRequiredAdditionalNodesToBeScanned(parentedCommit, commitTreeNode,
						new BranchRenamingCommitTreeFacade(commitTree, new StringTransformation(),
								getCommitTreeIndex()),
				commitDescriptorIndex, false);

		// The additional nodes come newest first; reversing and appending the current node gives
		// oldest-to-newest order, ending with the current commit.
		Collections.reverse(additionalNodes);
		additionalNodes.add(commitTreeNode);

		// correct for granularity transformation - this may return commits that are not part of the published commit
		// tree
		additionalNodes = compensateForGranularityTransformation(additionalNodes);

		processCommitsForNodes(additionalNodes);
	}

	/** Checks the given condition and on failure marks the upload in question as failed. */
	private void assertAndDoFinally(boolean condition, Supplier<String> errorMessage, CommitDescriptor currentCommit)
			throws StorageException {
		if (!condition) {
			markUploadAsFailed(errorMessage.get(), currentCommit);
			// The supplier is evaluated twice, once for the failure mark and once for the error.
			throw new AssertionError(errorMessage.get());
		}
	}

	/** Marks the upload for the current scheduling commit as failed. Does nothing by default. */
	protected void markUploadAsFailed(String errorMessage, CommitDescriptor currentCommit) throws StorageException {
		// to be overwritten.
	}

	/**
	 * For granularity transformations, this takes the list of new commits that are available in the coarse-granular
	 * view on the index and adds all commits from the full-granular view.
	 */
	protected List<ICommitTreeNode> compensateForGranularityTransformation(List<ICommitTreeNode> nodes)
			throws StorageException {
		CommitGranularityConfiguration granularityConfiguration = projectMetaIndex
				.getValue(CommitGranularityConfiguration.class);

		// only apply transformation for non-trivial cases
		if (granularityConfiguration == null || granularityConfiguration.isAllCommits() || nodes.isEmpty()) {
			// An empty list is returned as is, since there are no nodes to map into the detailed
			// tree.
			return nodes;
		}

		CommitTree detailedTree = getCommitTreeIndex().loadDetailedTree();
		List<ICommitTreeNode> result = new ArrayList<>();

		// Newest first: each coarse node expands to the detailed nodes back to, but not including,
		// its first coarse parent.
		for (ICommitTreeNode reducedNode : CollectionUtils.reverse(nodes)) {
			// Coarse nodes must also exist in the detailed tree under the same revision; a missing
			// one would fail on the loop condition.
			ICommitTreeNode detailedNode = detailedTree.getNodeByRevision(reducedNode.getRevision());
			CommitTreeRevision targetRevision = null;
			if (!reducedNode.getParentRevisions().isEmpty()) {
				targetRevision = reducedNode.getParentRevisions().get(0);
			}

			// add all relevant nodes from detailed tree to result
			while (!detailedNode.getRevision().equals(targetRevision)) {
				result.add(detailedNode);
				if (detailedNode.getParentRevisions().isEmpty()) {
					// if we have no parent revisions, we are at the tail of the tree and there is nothing more to do
					break;
				}

				// and walk the first parent
				detailedNode = detailedTree.getNodeByRevision(detailedNode.getParentRevisions().get(0));
			}
		}

		// since we walked backwards in time, we must reverse the order
		Collections.reverse(result);
		return result;
	}

	/**
	 * @return the {@link KeyDelta} of the commit tree. If it is empty, this step fails.
	 */
	protected abstract KeyDelta getCommitTreeDelta();

	/** @return the branching layer under which the {@link ExternalUploadIndexBase} lives. */
	protected abstract IBranchingLayer getExternalUploadBranchingLayer();

	/**
	 * Returns the {@link ExternalUploadIndexBase} as of the original timestamp of the given node.
	 */
	protected ExternalUploadIndexBase<T> getExternalUploadIndex(ICommitTreeNode node) throws StorageException {
		// Reads the upload as of the node's original timestamp, not its adjusted one, since
		// uploads are stored under their real time.
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readTimestamp(node.getRevision().getBranchName(),
				node.getOriginalTimestamp());
		return createExternalUploadIndex(
				getExternalUploadBranchingLayer().openStore(historyAccessOption));
	}

	/** Creates the {@link ExternalUploadIndexBase} from the given store. */
	protected abstract ExternalUploadIndexBase<T> createExternalUploadIndex(IStore store);

	/** Processes the given commit tree nodes. */
	protected abstract void processCommitsForNodes(List<ICommitTreeNode> commitTreeNodes) throws StorageException;

	/** @return the {@link CommitTreeIndex} relevant for this step. */
	protected abstract CommitTreeIndex getCommitTreeIndex();

	/** @return the identifier of the repository associated with this step's project. */
	protected abstract String getRepositoryIdentifier();

	/** @return the {@link ECommitType}. */
	protected abstract ECommitType getCommitType();

	/** Write repository log entry. */
	protected void writeRepositoryLogEntry(CommitDescriptor commit, String revisionPrefix, String commitMessage,
			String commitUser, int numAddedFiles, int numEditedFiles, int numDeletedFiles) throws StorageException {
		// Revision is the prefix, a colon and the commit's string form.
		String revision = revisionPrefix + ":" + commit.toString();
		RepositoryLogEntry logEntry = new RepositoryLogEntry(revision, commit, commitMessage, commitUser, numAddedFiles,
				numEditedFiles, numDeletedFiles, getRepositoryIdentifier(), getCommitType());
		logIndex.setEntry(logEntry);
	}

	/** Write repository logFile entries. */
	protected void writeRepositoryLogFileEntries(CommitDescriptor commit, Collection<String> addedOrChangedFiles,
			List<String> deletedFiles)
			throws StorageException {
		List<RepositoryLogFileEntry> logFileEntries = new ArrayList<>();
		for (String uniformPath : addedOrChangedFiles) {
			// The flag marks deletion: false for added or changed files, true for deleted ones.
			logFileEntries.add(new RepositoryLogFileEntry(commit, uniformPath, false));
		}
		for (String uniformPath : deletedFiles) {
			logFileEntries.add(new RepositoryLogFileEntry(commit, uniformPath, true));
		}
		logFileIndex.insertEntries(logFileEntries);
	}
}
