package com.melnevo.index.external.update;

import com.melnevo.index.precommit.PreCommitUploadChangeRetriever;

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
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Base class for change retrievers that track external uploads.
 */
public abstract class ExternalUploadChangeRetrieverBase extends PeriodicAnalysisStepBase {

	private static final long SCHEDULING_INTERVAL_IN_SECONDS = Duration.ofMinutes(10).getSeconds();

	private static final Logger LOGGER = LogManager.getLogger();

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected TimestampAdjustmentIndex timestampAdjustmentIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FirstCodeCommitIndex firstCodeCommitIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CommitDescriptorIndex commitDescriptorIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MetaIndex projectMetaIndex;

	/** The default branch name as stored in the {@link CommitDescriptorIndex}. */
	protected String defaultBranchName;

	/** Returns the result of the step execution as commit descriptor. */
	protected CommitDescriptor executeAndReturnCommitResult() throws StorageException {
		// The scheduling commit is read before init, and a null value marks a run from the local
		// scheduler rather than a real trigger.
		CommitDescriptor originalInputCommit = getSchedulingCommit();
		init();

		try {
			CommitTree commitTree = getCommitTreeIndex().loadTree();
			// Resetting the last expanded timestamp makes the expansion start over instead of
			// resuming where the last run stopped.
			if (originalInputCommit == null) {
				// Without an input commit, the last expanded timestamp is reset
				commitTree.resetLastExpandedTimestamp();
			}

			Map<String, Long> branchToFirstCodeCommit = firstCodeCommitIndex.getBranchToFirstCodeCommitMapping();
			ICommitTreeNodeAdjuster commitTreeNodeAdjuster = getCommitTreeNodeAdjuster(branchToFirstCodeCommit);
			CommitTreeNode commitTreeNode = RepositoryChangeRetrieverUtils.extractNextCommitTreeNode(commitTree,
					originalInputCommit,
					tree -> expandCommitTree(tree), commitTreeNodeAdjuster);
			// Nothing to process, but the tree may have been expanded, so it is still persisted
			// before returning.
			if (commitTreeNode == null) {
				commitTree.persist();
				return null;
			}

			// Local scheduler runs only report hints; they never mark a node processed or record a
			// first code commit.
			if (originalInputCommit == null) { // Is local scheduler, we do not handle actual triggers
				return createHintsOnlyCommitResult(commitTree);
			}

			// This must run before processing, because the adjuster for later runs skips uploads
			// older than this recorded first code commit.
			if (isCodeUpload()) {
				// For code uploads, we track the first timestamp of an added commit in the FirstCodeCommitIndex
				firstCodeCommitIndex.insertCodeCommit(commitTreeNode.getAdjustedCommitDescriptor());
			}

			return processCommitTreeNode(commitTreeNode, commitTree, commitTreeNodeAdjuster);
		} catch (RepositoryNeedsRollbackException e) {
			// A rollback request becomes the result commit instead of propagating, so the
			// scheduler can roll back.
			return createOutputCommitForRollbackException(originalInputCommit, e);
		} catch (StorageException | RepositoryException e) {
			// Storage and repository failures yield null, the same as having nothing to process.
			LOGGER.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Returns the {@link ICommitTreeNodeAdjuster} used when extracting and processing commit tree nodes.
	 */
	protected ICommitTreeNodeAdjuster getCommitTreeNodeAdjuster(Map<String, Long> branchToFirstCodeCommit) {
		// Nodes dated before their branch's first code commit are skipped and reported through
		// reportSkippedNode.
		return new SkipNodesBeforeFirstCodeCommit(timestampAdjustmentIndex, branchToFirstCodeCommit,
				this::reportSkippedNode);
	}

	private static CommitDescriptor createHintsOnlyCommitResult(CommitTree commitTree) throws StorageException {
		List<CommitDescriptor> schedulingHints = new ArrayList<>();
		List<CommitDescriptor> schedulingPreAnnouncements = new ArrayList<>();
		// Both lists are filled by the tree; the tree is persisted afterwards because this call
		// also updates it.
		commitTree.extractAndUpdateSchedulableCommits(schedulingHints, schedulingPreAnnouncements);
		commitTree.persist();
		return RichCommitDescriptor.createHintsOnlyDescriptor(schedulingHints, schedulingPreAnnouncements);
	}

	private CommitDescriptor createOutputCommitForRollbackException(CommitDescriptor originalInputCommit,
			RepositoryNeedsRollbackException rollbackException) throws StorageException {
		List<RepositoryNeedsRollbackException> rollbackExceptions = new ArrayList<>();
		rollbackExceptions.add(rollbackException);
		try {
			// reset the commit tree to the input commit
			RepositoryChangeRetrieverUtils.resetCommitTree(originalInputCommit, getCommitTreeIndex());
		} catch (RepositoryNeedsRollbackException e) {
			rollbackExceptions.add(e);
		}

		RollbackRequestedCommitDescriptor rollbackRequestCommit = RollbackRequestedCommitDescriptor
				.createForExceptions(rollbackExceptions, null);
		LOGGER.warn(rollbackRequestCommit.getRollbackReason());
		return rollbackRequestCommit;
	}

	/** Initializes several fields shared across different steps during execution */
	private void init() throws StorageException {
		LOGGER.debug("Input commit is " + getSchedulingCommit());
		defaultBranchName = commitDescriptorIndex.getDefaultBranchName();
	}

	/**
	 * Called when a {@link CommitTreeNode} is skipped during the actual execution.
	 * Allows subclasses to react (add a status, add the status immediately as skipped, ...)
	 */
	protected void reportSkippedNode(CommitTreeNode node) {
		// default is a no-op
	}

	/** Handle the next node in the commit tree. */
	private CommitDescriptor processCommitTreeNode(CommitTreeNode commitTreeNode, CommitTree commitTree,
			ICommitTreeNodeAdjuster commitTreeNodeAdjuster) throws StorageException, RepositoryException {
		// The node is marked processed before the timestamps are adjusted and the tree is
		// persisted, so the persisted tree holds this mark.
		commitTreeNode.setProcessed();
		commitTreeNodeAdjuster.adjustTimestamps(commitTree.getAllRawNodes());
		return RepositoryChangeRetrieverUtils.extractResultCommitAndPersist(commitTreeNode, commitTree,
				commitTreeNodeAdjuster,
				tree -> expandCommitTree(tree));
	}

	/** Checks if callee expands a code upload commit tree. */
	protected boolean isCodeUpload() {
		return false;
	}

	/**
	 * Expands the commit tree by traversing the underlying store.
	 * 
	 * @return true if no new revisions were found.
	 */
	protected boolean expandCommitTree(ICommitTree commitTree) throws RepositoryException {
		try {
			CommitGranularityConfiguration granularityConfiguration = projectMetaIndex
					.getValue(CommitGranularityConfiguration.class);

			// Without a granularity configuration, with all commits requested, or with the
			// transformation disabled, uploads go straight into the given tree.
			if (granularityConfiguration == null || granularityConfiguration.isAllCommits()
					|| !shouldApplyCommitGranularityTransformation()) {
				return expandCommitTreeFromBaseStore(commitTree);
			}

			// Otherwise uploads are expanded into the detailed tree and then thinned into the
			// given tree, and exhaustion is taken from the detailed tree.
			CommitTree detailedTree = getCommitTreeIndex().loadDetailedTree();
			boolean exhausted = expandCommitTreeFromBaseStore(detailedTree);

			boolean preserveInitialCommit = shouldPreserveInitialCommit();
			CoarseRepositoryConnection.applyGranularityTransformation(detailedTree, commitTree,
					granularityConfiguration, preserveInitialCommit);
			return exhausted;
		} catch (StorageException e) {
			// Storage errors are wrapped so callers only need to handle RepositoryException.
			throw new RepositoryException("Had changes in underlying storage system: " + e.getMessage(), e);
		}
	}

	/**
	 * Determines whether the commit granularity transformation should be applied to the commit tree. By default this is
	 * done but some implementations might require to avoid this, e.g. if it is using its own mechanism for reducing the
	 * amount of commits.
	 */
	protected boolean shouldApplyCommitGranularityTransformation() {
		return true;
	}

	/** Determines whether the initial commit should be included in the filtered commit tree. */
	protected boolean shouldPreserveInitialCommit() {
		return false;
	}

	private boolean expandCommitTreeFromBaseStore(ICommitTree commitTree)
			throws StorageException, RepositoryNeedsRollbackException {
		IBranchingLayer rawUploadBranchingLayer = getUploadBranchingLayer();
		List<ParentedCommitDescriptor> commits = HistoryUtils
				.extractCommitDescriptorsFromRawBranchedStore(rawUploadBranchingLayer);

		// Stays true only if no commit at all was added in this pass.
		boolean exhausted = true;
		for (ParentedCommitDescriptor commit : commits) {
			String branchName = commit.getBranchName();
			Optional<String> latestContainedRevisionForBranch = commitTree
					.getLatestContainedRevisionForBranch(branchName);
			validateLatestContainedRevisionForBranch(latestContainedRevisionForBranch, commit);

			// Revisions are timestamps as strings, so they are compared as numbers; a branch with
			// no revision counts as 0, so every upload with a positive timestamp is new.
			if (commit.getTimestamp() <= Long.parseLong(latestContainedRevisionForBranch.orElse("0"))) {
				// Skip commits that are not newer than the latest contained revision of the branch
				continue;
			}

			List<CommitTreeRevision> parentRevisions = new ArrayList<>();

			// If parent is not yet in the tree, skip it for now
			if (commit.getFirstParentCommit() != null) {
				CommitTreeRevision parentRevision = toCommitTreeRevision(commit.getFirstParentCommit());
				if (commitTree.nodeExists(parentRevision)) {
					parentRevisions.add(parentRevision);
				} else {
					continue;
				}
			}

			// Connect the commit to the latest contained revision of its branch
			if (latestContainedRevisionForBranch.isPresent() &&
					!CollectionUtils.anyMatch(parentRevisions,
							revision -> revision.getBranchName().equals(branchName)
									&& revision.getRevision().equals(latestContainedRevisionForBranch.get()))) {
				parentRevisions.add(0,
						new CommitTreeRevision(latestContainedRevisionForBranch.get(), branchName));
			}
			exhausted = false;
			addNode(commitTree, commit, parentRevisions);
		}

		return exhausted;
	}

	/** Verifies the latest contained revision of the commit's branch in the commit tree. */
	protected void validateLatestContainedRevisionForBranch(Optional<String> latestContainedRevisionForBranch,
			ParentedCommitDescriptor commit) throws RepositoryNeedsRollbackException {
		// default is a no-op
	}

	/** Inserts the node into the commit tree. */
	protected void addNode(ICommitTree commitTree, ParentedCommitDescriptor commit,
			List<CommitTreeRevision> parentRevisions) throws StorageException {
		try {
			// Only the first parent is ever connected here, besides the branch's latest revision.
			commitTree.addNode(toCommitTreeRevision(commit), commit.getTimestamp(),
					parentRevisions);
		} catch (AssertionError e) {
			LOGGER.error("Encountered inconsistency for external upload commit "
					+ commit.toStringWithParents() + ". External upload occurred on "
					+ DateUtils.getUiFormattedDateString(commit.getTimestamp()) + ". Default branch name is "
					+ defaultBranchName + ".", e);
		}
	}

	/**
	 * Creates a {@link CommitTreeRevision} from the {@link CommitDescriptor}. The revision is set to the commit's
	 * timestamp.
	 */
	protected static CommitTreeRevision toCommitTreeRevision(CommitDescriptor commit) {
		// Example: an upload at timestamp 1700000000000 on branch "main" becomes revision
		// "1700000000000" on "main", so two uploads on one branch with the same millisecond share
		// a revision.
		return new CommitTreeRevision(Long.toString(commit.getTimestamp()), commit.getBranchName());
	}

	/** Returns the commit tree index */
	protected abstract CommitTreeIndex getCommitTreeIndex();

	/**
	 * Returns the {@link IBranchingLayer} which contains the upload.
	 * Used to extract the upload history for that upload type
	 */
	protected abstract IBranchingLayer getUploadBranchingLayer();

	/**
	 * Human readable identification text for this upload type.
	 * Might be included in messages
	 */
	protected abstract String getRepositoryIdentifier();

	/**
	 * Configures the given {@link TriggerBuilder} as periodic trigger and creates the trigger on the proxy.
	 */
	public static void createPeriodicTrigger(ProjectCreationProxy proxy, TriggerBuilder changeTrigger)
			throws ProjectConfigurationException {
		// Attach to proxy
		proxy.createTrigger(configurePeriodicTrigger(changeTrigger));
	}

	/** Sets the scheduling parameters on the provided {@link TriggerBuilder} */
	public static TriggerBuilder configurePeriodicTrigger(TriggerBuilder changeTrigger) {
		// 10 minutes gives a period of 600 seconds.
		changeTrigger.setSchedulingParameter(ESchedulingParameter.PERIOD_SECONDS,
				Long.toString(SCHEDULING_INTERVAL_IN_SECONDS));
		changeTrigger.setSchedulingParameter(ESchedulingParameter.WARM_UP_ITERATIONS, "2");
		// OUTPUT_ISOLATED is stored by its enum name, as all scheduling parameters are strings.
		changeTrigger.setSchedulingParameter(ESchedulingParameter.CONCURRENCY,
				ETriggerConcurrency.OUTPUT_ISOLATED.name());

		// All retrievers except the pre-commit upload retriever run with low priority
		if (!PreCommitUploadChangeRetriever.class.getSimpleName()
				.equals(changeTrigger.getSimpleBlockName())) {
			changeTrigger.setSchedulingParameter(ESchedulingParameter.LOW_PRIO, Boolean.toString(true));
		}

		return changeTrigger;
	}
}
