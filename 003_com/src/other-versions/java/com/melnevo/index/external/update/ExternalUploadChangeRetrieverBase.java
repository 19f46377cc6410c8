package com.melnevo.index.external.update;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.PeriodicAnalysisStepBase;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.repository.FirstCodeCommitIndex;
import org.solmerio.engine.index.repository.ICommitTreeNodeAdjuster;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverUtils;
import org.solmerio.engine.index.repository.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.repository.TimestampAdjustmentIndex;
import org.solmerio.engine.index.repository.coarse.CoarseRepositoryConnection;
import org.solmerio.engine.index.repository.coarse.CommitGranularityConfiguration;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.shared.RichCommitDescriptor;
import org.solmerio.engine.index.util.HistoryUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * This step ensures that external uploads are considered in the {@link CommitTreeIndex}.
 */
public abstract class ExternalUploadChangeRetrieverBase extends PeriodicAnalysisStepBase {

	private static final long SCHEDULING_INTERVAL_IN_SECONDS = Duration.ofMinutes(10).getSeconds();

	private static final Logger LOGGER = LogManager.getLogger();

	/** The timestamp adjustment index. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected TimestampAdjustmentIndex timestampAdjustmentIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FirstCodeCommitIndex firstCodeCommitIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CommitDescriptorIndex commitDescriptorIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MetaIndex projectMetaIndex;

	/** The default branch name of the underlying repository */
	protected String defaultBranchName;

	/** Extracts the next commit tree node of the external uploads and processes it. */
	protected CommitDescriptor executeWithCommitResult() throws StorageException {
		// The scheduling commit is read before init so the null check below sees the value the
		// step was triggered with.
		CommitDescriptor originalInputCommit = getSchedulingCommit();
		init();
		try {
			CommitTree commitTree = getCommitTreeIndex().loadTree();
			// A null input commit means a full re-scan: the tree forgets its expansion timestamp,
			// and only scheduling hints are returned below.
			if (originalInputCommit == null) {
				// Without an input commit, all external uploads are considered again and not only those that have
				// come in since an earlier run
				commitTree.resetLastExpandedTimestamp();
			}
			Map<String, Long> branchToFirstCodeCommit = firstCodeCommitIndex.getBranchToFirstCodeCommitMapping();
			ICommitTreeNodeAdjuster commitTreeNodeAdjuster = getCommitTreeNodeAdjuster(branchToFirstCodeCommit);
			CommitTreeNode commitTreeNode = RepositoryChangeRetrieverUtils
					.extractNextCommitTreeNode(commitTree,
							originalInputCommit, tree -> expandCommitTree((ICommitTree) tree), commitTreeNodeAdjuster);
			// No node is ready, but expansion may have changed the tree, so it is persisted before
			// returning.
			if (commitTreeNode == null) {
				// We need to store the commit tree that is returned.
				commitTree.persist();
				return null;
			}
			// The code commit is recorded before the hints-only branch so later skip decisions see
			// it in either path.
			if (isCodeUpload()) {
				// Records the code commit of this node in the firstCodeCommitIndex.
				firstCodeCommitIndex.insertCodeCommit(commitTreeNode.getAdjustedCommitDescriptor());
			}
			if (originalInputCommit == null) {
				// in this case we just want to return hints about which commits to process
				return createHintsOnlyCommitResult(commitTree);
			}
			return processCommitTreeNode(commitTreeNode, commitTree, commitTreeNodeAdjuster);
		} catch (RepositoryNeedsRollbackException e) {
			// The rollback exception is turned into a commit result instead of being propagated,
			// so the scheduler can perform the rollback.
			return createOutputCommitForRollbackException(originalInputCommit, e);
		} catch (StorageException | RepositoryException e) {
			// Storage and repository failures are logged and yield no result for this run; the
			// periodic trigger retries later.
			LOGGER.error(e.getMessage(), e);
			return null;
		}
	}

	/** Creates the adjuster that skips nodes before the first code commit of their branch. */
	protected ICommitTreeNodeAdjuster getCommitTreeNodeAdjuster(Map<String, Long> branchToFirstCodeCommit) {
		// Skipped nodes are reported through reportSkippedNode, so subclasses observe skips
		// without replacing the adjuster.
		return new SkipNodesBeforeFirstCodeCommit(timestampAdjustmentIndex, branchToFirstCodeCommit, this::reportSkippedNode);
	}

	/** Returns a commit result that only contains scheduling hints and pre-announcements. */
	private static CommitDescriptor createHintsOnlyCommitResult(CommitTree commitTree)
			throws StorageException {
		List<CommitDescriptor> schedulingHints = new ArrayList<>();
		List<CommitDescriptor> schedulingPreAnnouncements = new ArrayList<>();
		// Both lists are filled by the tree and the tree is persisted afterwards, since extraction
		// updates node state.
		commitTree.extractAndUpdateSchedulableCommits(schedulingHints, schedulingPreAnnouncements);
		commitTree.persist();
		return RichCommitDescriptor.createHintsOnlyDescriptor(schedulingHints, schedulingPreAnnouncements);
	}


	private CommitDescriptor createOutputCommitForRollbackException(CommitDescriptor originalInputCommit,
																	RepositoryNeedsRollbackException rollbackException)
			throws StorageException {
		List<RepositoryNeedsRollbackException> rollbackExceptions = new ArrayList<>();
		rollbackExceptions.add(rollbackException);

		// A failure during reset is collected next to the original exception so the rollback
		// request covers both causes.
		try {
			RepositoryChangeRetrieverUtils.resetCommitTree(originalInputCommit, getCommitTreeIndex());
		} catch (RepositoryNeedsRollbackException e) {
			rollbackExceptions.add(e);
		}

		RollbackRequestedCommitDescriptor rollbackRequestCommit = RollbackRequestedCommitDescriptor
				.createForExceptions(rollbackExceptions);
		LOGGER.warn(rollbackRequestCommit.getRollbackReason());
		return rollbackRequestCommit;
	}

	/** Logs the input commit and loads the default branch name. */
	private void init() throws StorageException {
		LOGGER.debug("Input commit is " + getSchedulingCommit());
		defaultBranchName = commitDescriptorIndex.getDefaultBranchName();
	}

	/** Called for each skipped node. Does nothing by default. */
	protected void reportSkippedNode(CommitTreeNode node) {
	}

	/** Whether we have a code upload or an analysis upload. */
	protected boolean isCodeUpload() {
		return false;
	}

	/**
	 * Marks the commit tree node as processed, adjusts the timestamps and extracts the resulting commit descriptor.
	 */
	private CommitDescriptor processCommitTreeNode(CommitTreeNode commitTreeNode,
												   CommitTree commitTree, ICommitTreeNodeAdjuster commitTreeNodeAdjuster)
			throws StorageException, RepositoryException {

		commitTreeNode.setProcessed();
		// Timestamps are adjusted over all raw nodes after marking this node processed, because
		// the adjuster asserts that parents are processed.
		commitTreeNodeAdjuster.adjustTimestamps(commitTree.getAllRawNodes());
		return RepositoryChangeRetrieverUtils.extractResultCommitAndPersist(commitTreeNode, commitTree,
				commitTreeNodeAdjuster, tree -> expandCommitTree((ICommitTree) tree));
	}

	/**
	 * Expands a given commit tree by all commit descriptors found on the upload branch.
	 *
	 * @return True if no node was added to the commit tree, false otherwise.
	 */
	protected boolean expandCommitTree(ICommitTree commitTree) throws RepositoryException {
		try {
			CommitGranularityConfiguration granularityConfiguration = projectMetaIndex
					.getValue(CommitGranularityConfiguration.class);

			// A missing granularity configuration is treated like all-commits, so the given tree
			// is expanded directly.
			if (granularityConfiguration == null || granularityConfiguration.isAllCommits()) {
				return expandCommitTreeFromBaseStore(commitTree);
			}

			// For coarse granularity the detailed tree is expanded first and then condensed into
			// the given tree; exhaustion is judged on the detailed tree.
			CommitTree detailedTree = getCommitTreeIndex().loadDetailedTree();
			boolean exhausted = expandCommitTreeFromBaseStore(detailedTree);
			CoarseRepositoryConnection
					.applyGranularityTransformation(detailedTree, commitTree, granularityConfiguration);
			return exhausted;
		} catch (StorageException e) {
			// Storage failures are wrapped so the callback can only throw RepositoryException.
			throw new RepositoryException("Had changes in underlying storage system: " + e.getMessage(), e);
		}
	}

	/**
	 * Expands a given commit tree by all commit descriptors found on the upload branch, disregarding that the tree
	 * might represent a coarsened structure.
	 *
	 * @return True if no node was added to the commit tree, false otherwise.
	 */
	protected boolean expandCommitTreeFromBaseStore(ICommitTree commitTree)
			throws StorageException, RepositoryNeedsRollbackException {
		IBranchingLayer rawUploadBranchingLayer = getUploadBranchingLayer();
		List<ParentedCommitDescriptor> commits = HistoryUtils
				.extractCommitDescriptorsFromRawBranchedStore(rawUploadBranchingLayer);
		boolean exhausted = true;

		for (ParentedCommitDescriptor commit : commits) {
			Optional<String> latestContainedRevisionForBranch = commitTree
					.getLatestContainedRevisionForBranch(commit.getBranchName());

			validateLatestContainedRevisionForBranch(latestContainedRevisionForBranch, commit);

			// Revisions on this tree are timestamps as strings; "0" on an empty branch lets every
			// commit with a positive timestamp through.
			String latestRevision = latestContainedRevisionForBranch.orElse("0");
			long timestamp = Long.parseLong(latestRevision);

			// Commits at or before the branch's latest contained timestamp are already in the tree
			// and are skipped.
			if (commit.getTimestamp() <= timestamp) {
				continue;
			}

			List<CommitTreeRevision> parentRevisions = new ArrayList<>();
			if (commit.getFirstParentCommit() != null) {
				CommitTreeRevision parentRevision = toCommitTreeRevision(commit.getFirstParentCommit());
				// A commit whose parent is not yet in the tree is deferred; a later expansion can
				// add it once the parent exists.
				if (!commitTree.nodeExists(parentRevision)) {
					// Since we have not added the parent commit we did not 'expand' the commit tree.
					continue;
				}

				parentRevisions.add(parentRevision);
			}
			// exhausted stays true only if this pass added no node, so callers keep expanding
			// until nothing new appears.
			exhausted = false;

			addNode(commitTree, commit, parentRevisions);
		}

		return exhausted;
	}

	/**
	 * Validates the latest contained revision of the commit's branch. Subclasses may throw a
	 * {@link RepositoryNeedsRollbackException} if it is inconsistent.
	 */
	protected void validateLatestContainedRevisionForBranch(Optional<String> latestContainedRevisionForBranch,
															ParentedCommitDescriptor commit)
			throws RepositoryNeedsRollbackException {
		// no validation needed in base class
	}

	/** Adds a new node to the {@link CommitTree} */
	protected void addNode(ICommitTree commitTree, ParentedCommitDescriptor commit,
						   List<CommitTreeRevision> parentRevisions) throws StorageException {
		try {
			// Tree inconsistencies surface as AssertionError; they are logged and the node is left
			// out instead of aborting the expansion.
			commitTree.addNode(toCommitTreeRevision(commit), commit.getTimestamp(), parentRevisions);
		} catch (AssertionError e) {
			LOGGER.error("Encountered inconsistency for external upload commit " + commit.toStringWithParents()
							+ ". External upload occurred on "
							+ DateUtils.getUiFormattedDateString(commit.getTimestamp())
							+ ". Default branch name is " + defaultBranchName + ".",
					e);
		}
	}

	/** Converts a {@link CommitDescriptor} into a {@link CommitTreeRevision}. */
	protected static CommitTreeRevision toCommitTreeRevision(CommitDescriptor commit) {
		// The timestamp serves as the revision id, so two uploads with the same timestamp on one
		// branch map to the same revision.
		return new CommitTreeRevision(Long.toString(commit.getTimestamp()), commit.getBranchName());
	}

	/** Returns the commit tree index to be used by this step. */
	protected abstract CommitTreeIndex getCommitTreeIndex();

	/** Returns the branching layer used for the uploads. */
	protected abstract IBranchingLayer getUploadBranchingLayer();

	/** Returns the identifier of the upload repository. */
	protected abstract String getRepositoryIdentifier();

	/** Create, configure and register the trigger for this step. */
	public static void createPeriodicTrigger(ProjectCreationProxy proxy,
											 TriggerBuilder changeTrigger
	) throws ProjectConfigurationException {
		changeTrigger.setSchedulingParameter(ESchedulingParameter.PERIOD_SECONDS,
				Long.toString(SCHEDULING_INTERVAL_IN_SECONDS));
		// Concurrency is output-isolated and the trigger runs at low priority, every ten minutes,
		// with two warm-up iterations.
		changeTrigger.setSchedulingParameter(ESchedulingParameter.WARM_UP_ITERATIONS, "2");
		changeTrigger.setSchedulingParameter(ESchedulingParameter.CONCURRENCY,
				ETriggerConcurrency.OUTPUT_ISOLATED.name());
		changeTrigger.setSchedulingParameter(ESchedulingParameter.LOW_PRIO, Boolean.toString(true));
		proxy.createTrigger(changeTrigger);
	}
}
