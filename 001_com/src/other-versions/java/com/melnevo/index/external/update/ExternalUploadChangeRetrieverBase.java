package com.melnevo.index.external.update;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
 * Provides scheduling commits for external uploads.
 * <p>
 * The {@link CommitTree} is expanded from the commits found in the upload branching layer. The identifier of a
 * commit contains both the timestamp and the branch it was committed on.
 */
public abstract class ExternalUploadChangeRetrieverBase extends PeriodicAnalysisStepBase {

	/**
	 * Trigger period for createPeriodicTrigger: ten minutes, i.e. 600 seconds.
	 */
	private static final long SCHEDULING_INTERVAL_IN_SECONDS = Duration.ofMinutes(10).getSeconds();

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The timestamp adjustment index which provides utility functions for adjusting timestamps of {@link CommitTreeNode}s.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE)
	protected TimestampAdjustmentIndex timestampAdjustmentIndex;

	/**
	 * The first code commit index contains the timestamp of the first code commit for each branch.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE)
	private FirstCodeCommitIndex firstCodeCommitIndex;

	/**
	 * The commit descriptor index will be used to access the default branch name.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE)
	private CommitDescriptorIndex commitDescriptorIndex;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY)
	private MetaIndex projectMetaIndex;


	/** The default branch name, used for logging. */
	protected String defaultBranchName;

	@Override
	protected CommitDescriptor executeWithCommitResult() throws StorageException {
		// Read before init() so the null check below can tell a trigger run (no input commit) from
		// a scheduled one.
		CommitDescriptor originalInputCommit = getSchedulingCommit();

		// Must run before expansion: addNode logs defaultBranchName when the tree reports an
		// inconsistency.
		init();

		try {
			CommitTree commitTree = getCommitTreeIndex().loadTree();

			// without an input commit (trigger execution), the last expanded timestamp is reset
			if (originalInputCommit == null) {
				// A trigger run passes no input commit, so the tree is re-examined from scratch
				// for new uploads instead of resuming from the last expanded point.
				commitTree.resetLastExpandedTimestamp();
			}

			Map<String, Long> branchToFirstCodeCommit = firstCodeCommitIndex.getBranchToFirstCodeCommitMapping();
			ICommitTreeNodeAdjuster commitTreeNodeAdjuster = getCommitTreeNodeAdjuster(branchToFirstCodeCommit);
			// Expands the tree through expandCommitTree as needed; the adjuster may mark nodes
			// before a branch's first code commit as skipped.
			CommitTreeNode commitTreeNode = RepositoryChangeRetrieverUtils.extractNextCommitTreeNode(commitTree,
					originalInputCommit, tree -> expandCommitTree((ICommitTree) tree), commitTreeNodeAdjuster);

			// Nothing to schedule: still persist, so the expansion and adjustments done above are
			// kept.
			if (commitTreeNode == null) {
				commitTree.persist();
				return null;
			}

			// Recorded before returning either result kind, so code uploads extend the
			// first-code-commit mapping even on trigger runs.
			if (isCodeUpload()) {
				firstCodeCommitIndex.insertCodeCommit(commitTreeNode.getAdjustedCommitDescriptor());
			}

			// If no input commit is available, only return a commit descriptor with scheduling hints.
			if (originalInputCommit == null) {
				// A trigger run only announces schedulable commits and never marks a node
				// processed.
				return createHintsOnlyCommitResult(commitTree);
			}

			// This first sets the processed flag and then extracts the result commit.
			return processCommitTreeNode(commitTreeNode, commitTree, commitTreeNodeAdjuster);
		} catch (StorageException e) {
			// Storage failures end the run with no result commit instead of propagating.
			LOGGER.error(e.getMessage(), e);
			return null;
		} catch (RepositoryNeedsRollbackException e) {
			// The tree is reset for the input commit and a rollback is requested, not a normal
			// result.
			return createOutputCommitForRollbackException(originalInputCommit, e);
		}
	}

	/** Create the commit tree node adjuster */
	protected ICommitTreeNodeAdjuster getCommitTreeNodeAdjuster(Map<String, Long> branchToFirstCodeCommit) {
		// Skipped nodes are passed to reportSkippedNode, which subclasses may override.
		return new SkipNodesBeforeFirstCodeCommit(timestampAdjustmentIndex, branchToFirstCodeCommit,
				this::reportSkippedNode);
	}

	/**
	 * Creates a hints-only commit result from the schedulable commits of the commit tree.
	 * <p>
	 * This also persists the updated commit tree.
	 */
	private static CommitDescriptor createHintsOnlyCommitResult(CommitTree commitTree) throws StorageException {
		List<CommitDescriptor> schedulingHints = new ArrayList<>();
		List<CommitDescriptor> schedulingPreAnnouncements = new ArrayList<>();
		// Both lists are filled by the tree; the tree is persisted afterwards so the recorded
		// state matches the hints returned.
		commitTree.extractAndUpdateSchedulableCommits(schedulingHints, schedulingPreAnnouncements);
		commitTree.persist();
		return RichCommitDescriptor.createHintsOnlyDescriptor(schedulingHints, schedulingPreAnnouncements);
	}

	private CommitDescriptor createOutputCommitForRollbackException(CommitDescriptor originalInputCommit,
			RepositoryNeedsRollbackException rollbackException) throws StorageException {
		List<RepositoryNeedsRollbackException> rollbackExceptions = new ArrayList<>();
		rollbackExceptions.add(rollbackException);
		try {
			// Resetting may itself need a rollback; that exception is added to the list rather
			// than replacing the first one.
			RepositoryChangeRetrieverUtils.resetCommitTree(originalInputCommit, getCommitTreeIndex());
		} catch (RepositoryNeedsRollbackException e) {
			// collect further rollback exceptions so that all of them are reported together
			rollbackExceptions.add(e);
		}
		RollbackRequestedCommitDescriptor rollbackRequestCommit = RollbackRequestedCommitDescriptor
				.createForExceptions(rollbackExceptions);
		LOGGER.warn(rollbackRequestCommit.getRollbackReason());
		return rollbackRequestCommit;
	}

	private void init() throws StorageException {
		LOGGER.debug("Input commit is " + getSchedulingCommit());
		defaultBranchName = commitDescriptorIndex.getDefaultBranchName();
	}

	/** Called for each node skipped by the commit tree node adjuster. */
	protected void reportSkippedNode(CommitTreeNode node) {
		// method in here for overriding.
	}

	/** Whether the execution at hand is a code upload. */
	protected boolean isCodeUpload() {
		// Subclasses that upload code override this so firstCodeCommitIndex is updated.
		return false;
	}

	private CommitDescriptor processCommitTreeNode(CommitTreeNode commitTreeNode, CommitTree commitTree,
			ICommitTreeNodeAdjuster commitTreeNodeAdjuster) throws StorageException {
		// The flag is set before extraction so the persisted tree already records this node as
		// processed.
		commitTreeNode.setProcessed();
		return RepositoryChangeRetrieverUtils.extractResultCommitAndPersist(commitTreeNode, commitTree,
				commitTreeNodeAdjuster, tree -> expandCommitTree((ICommitTree) tree));
	}

	/**
	 * Expands the commit tree with granularity transformation based on the {@link CommitGranularityConfiguration}
	 * from the project configuration.
	 * <p>
	 * If no such configuration exists, it will simply expand with all commits without any transformation.
	 *
	 * @return whether the underlying tree is exhausted.
	 */
	protected boolean expandCommitTree(ICommitTree commitTree) throws StorageException {
		// Read on each expansion, so a changed granularity setting applies to the next expansion.
		CommitGranularityConfiguration granularityConfiguration = projectMetaIndex
				.getValue(CommitGranularityConfiguration.class);

		// only apply transformation for non-trivial cases
		if (granularityConfiguration == null || granularityConfiguration.isAllCommits()) {
			return expandCommitTreeFromBaseStore(commitTree);
		}

		// Coarse case: the detailed tree is expanded with every commit and then reduced into the
		// given tree, so the result reports the detailed tree's exhaustion.
		CommitTree detailedTree = getCommitTreeIndex().loadDetailedTree();
		// apply expand to finest level of detail
		boolean exhausted = expandCommitTreeFromBaseStore(detailedTree);

		// apply granularity transformation
		try {
			CoarseRepositoryConnection.applyGranularityTransformation(detailedTree, commitTree,
					granularityConfiguration);
		} catch (RepositoryException e) {
			// this should not be possible
			throw new StorageException(
					"Had changes in underlying store, which should not be possible: " + e.getMessage(), e);
		}

		// return information whether underlying tree is exhausted
		return exhausted;
	}

	/**
	 * Takes care of the actual expanding of the commit tree from the commits in the upload branching layer.
	 *
	 * <p>
	 * Returns whether the tree was exhausted, i.e. whether no new node was added.
	 */
	protected boolean expandCommitTreeFromBaseStore(ICommitTree commitTree) throws StorageException {
		IBranchingLayer rawUploadBranchingLayer = getUploadBranchingLayer();

		// extract the commits from the upload
		List<ParentedCommitDescriptor> commits = HistoryUtils
				.extractCommitDescriptorsFromRawBranchedStore(rawUploadBranchingLayer);

		// Stays true only if no commit was added; a tree with no uploads also counts as exhausted.
		boolean exhausted = true;
		for (ParentedCommitDescriptor commit : commits) {
			// skip commits that are not newer than the latest revision already contained for their branch
			String latestRevision = commitTree.getLatestContainedRevisionForBranch(commit.getBranchName()).orElse("0");
			long timestamp = Long.parseLong(latestRevision);
			// Equal timestamps are skipped too, so re-running expansion never adds the same commit
			// twice.
			if (commit.getTimestamp() <= timestamp) {
				continue;
			}

			List<CommitTreeRevision> parentRevisions = new ArrayList<>();
			if (commit.getFirstParentCommit() != null) {
				CommitTreeRevision parentRevision = toCommitTreeRevision(commit.getFirstParentCommit());
				// Commits whose first parent is not in the tree yet are left out; a later
				// expansion can add them once the parent exists. Only the first parent is linked.
				if (!commitTree.nodeExists(parentRevision)) {
					continue;
				}
				parentRevisions.add(parentRevision);
			}

			// Set even if addNode later logs an inconsistency instead of adding the node.
			exhausted = false;
			addNode(commitTree, commit, parentRevisions);
		}

		return exhausted;
	}

	/**
	 * Adds a node for the given commit to the commit tree. An AssertionError thrown by the commit tree on an
	 * inconsistency is caught and a description of the situation is logged.
	 */
	protected void addNode(ICommitTree commitTree, ParentedCommitDescriptor commit,
			List<CommitTreeRevision> parentRevisions) throws StorageException {
		try {
			// An AssertionError from the tree is logged and swallowed so that one inconsistent
			// upload does not abort expansion of the rest.
			commitTree.addNode(toCommitTreeRevision(commit), commit.getTimestamp(), parentRevisions);
		} catch (AssertionError e) {
			LOGGER.error("Encountered inconsistency for external upload commit " + commit.toStringWithParents()
					+ ". External upload occurred on " + DateUtils.getUiFormattedDateString(commit.getTimestamp())
					+ ". Default branch name is " + defaultBranchName + ".", e);
		}
	}

	/** Builds a commit tree revision from a commit. */
	protected static CommitTreeRevision toCommitTreeRevision(CommitDescriptor commit) {
		// Revision id is the timestamp in decimal, e.g. 1700000000000 becomes "1700000000000",
		// with the branch name alongside.
		return new CommitTreeRevision(Long.toString(commit.getTimestamp()), commit.getBranchName());
	}

	/** @return the {@link CommitTreeIndex} that holds the {@link CommitTree}. */
	protected abstract CommitTreeIndex getCommitTreeIndex();

	/** @return the {@link IBranchingLayer} where the changes uploaded are stored. */
	protected abstract IBranchingLayer getUploadBranchingLayer();

	/** @return the identifier of the repository associated with this step's project. */
	protected abstract String getRepositoryIdentifier();

	/**
	 * Creates a periodic trigger for using this step in conjunction with the upload.
	 */
	public static void createPeriodicTrigger(ProjectCreationProxy proxy, TriggerBuilder changeTrigger)
			throws ProjectConfigurationException {
		changeTrigger.setSchedulingParameter(ESchedulingParameter.PERIOD_SECONDS,
				Long.toString(SCHEDULING_INTERVAL_IN_SECONDS));
		// Two warm-up iterations are configured besides the period; the trigger runs
		// output-isolated and at low priority.
		changeTrigger.setSchedulingParameter(ESchedulingParameter.WARM_UP_ITERATIONS, "2");
		changeTrigger.setSchedulingParameter(ESchedulingParameter.CONCURRENCY,
				ETriggerConcurrency.OUTPUT_ISOLATED.name());
		changeTrigger.setSchedulingParameter(ESchedulingParameter.LOW_PRIO, Boolean.toString(true));
		proxy.createTrigger(changeTrigger);
	}
}
