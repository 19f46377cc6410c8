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
import org.solmerio.engine.index.shared.RollbackLogMessage;
import org.solmerio.engine.index.util.HistoryUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * An abstract base class for external upload change retriever. Subclasses take care of particular differences,
 * depending on if the upload is pre-commit or post-commit.
 */
public abstract class ExternalUploadChangeRetrieverBase extends PeriodicAnalysisStepBase {

	/**
	 * Ten minutes, which is 600 seconds, used as the trigger period.
	 */
	private static final long SCHEDULING_INTERVAL_IN_SECONDS = Duration.ofMinutes(10).getSeconds();

	private static final Logger LOGGER = LogManager.getLogger();

	/** The {@link TimestampAdjustmentIndex} */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	public TimestampAdjustmentIndex timestampAdjustmentIndex;

	/** Keeps track of which code commits have been processed on which branches */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected FirstCodeCommitIndex firstCodeCommitIndex;

	/** The {@link CommitDescriptorIndex}. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	public CommitDescriptorIndex commitDescriptorIndex;

	/** Read access to the {@link MetaIndex} to check the set commit granularity**/
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MetaIndex projectMetaIndex;

	/**
	 * The default branch of the repository. Is initialized from the {@link CommitDescriptorIndex} at the beginning of a
	 * run.
	 */
	protected String defaultBranchName;

	@Override
	protected CommitDescriptor executeAndReturnCommitResult() throws StorageException {
		// A null scheduling commit means the step runs only to refresh the scheduling hints and
		// processes no commit.
		CommitDescriptor originalInputCommit = getSchedulingCommit();

		init();

		try {
			CommitTree commitTree = getCommitTreeIndex().loadTree();
			if (originalInputCommit == null) {
				// With no input commit the last expanded timestamp is reset, so the next expansion
				// rescans the uploads.
				commitTree.resetLastExpandedTimestamp();
			}

			ICommitTreeNodeAdjuster commitTreeNodeAdjuster = getCommitTreeNodeAdjuster();

			// The 60 passed here and below is the polling interval in seconds.
			CommitTreeNode commitTreeNode = RepositoryChangeRetrieverUtils.extractNextCommitTreeNode(commitTree,
					originalInputCommit, tree -> expandCommitTree((ICommitTree) tree), commitTreeNodeAdjuster,
					60);
			// When no node is ready the tree is still persisted, so the expansion done so far is
			// not lost.
			if (commitTreeNode == null) {
				commitTree.persist();
				return null;
			}

			if (originalInputCommit == null) {
				return createHintsOnlyCommitResult(commitTree);
			}

			// The first processed code commit is recorded per branch; getCommitTreeNodeAdjuster
			// uses it to skip earlier nodes.
			if (isCodeUpload()) {
				firstCodeCommitIndex.insertCodeCommit(commitTreeNode.getAdjustedCommitDescriptor());
			}

			return processCommitTreeNode(commitTreeNode, commitTree, commitTreeNodeAdjuster,
					60);
		} catch (RepositoryNeedsRollbackException e) {
			// A rollback request is returned as the step result instead of being thrown.
			return createOutputCommitForRollbackException(originalInputCommit, e);
		} catch (StorageException | RepositoryException e) {
			// Storage and repository failures are logged and the run yields no commit; the next
			// periodic run tries again.
			LOGGER.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Returns the {@link ICommitTreeNodeAdjuster} to be used for {@link CommitTreeNode} processing
	 */
	protected ICommitTreeNodeAdjuster getCommitTreeNodeAdjuster() throws StorageException {
		// The mapping is read fresh on each run, so commits inserted in earlier runs take effect.
		Map<String, Long> branchToFirstCodeCommit = firstCodeCommitIndex.getBranchToFirstCodeCommitMapping();
		return new SkipNodesBeforeFirstCodeCommit(timestampAdjustmentIndex, branchToFirstCodeCommit,
				this::reportSkippedNode);
	}

	/**
	 * Creates a {@link CommitDescriptor} that does not output a commit but only updates the hints.
	 *
	 * @param commitTree
	 * 		The {@link CommitTree} to extract the current hints for active branches from
	 * @return A hints only commit descriptor.
	 */
	private static CommitDescriptor createHintsOnlyCommitResult(CommitTree commitTree) throws StorageException {
		List<CommitDescriptor> schedulingHints = new ArrayList<>();
		List<CommitDescriptor> schedulingPreAnnouncements = new ArrayList<>();

		commitTree.extractAndUpdateSchedulableCommits(schedulingHints, schedulingPreAnnouncements);
		// The hints are extracted first and then persisted, so the updated hint state is saved
		// with the tree.
		commitTree.persist();

		return RichCommitDescriptor.createHintsOnlyDescriptor(schedulingHints, schedulingPreAnnouncements);
	}

	/**
	 * Resetting the tree can request a rollback of its own; both requests are then collected into
	 * one descriptor.
	 */
	private CommitDescriptor createOutputCommitForRollbackException(CommitDescriptor originalInputCommit,
			RepositoryNeedsRollbackException rollbackException) throws StorageException {
		List<RepositoryNeedsRollbackException> rollbackExceptions = new ArrayList<>();
		rollbackExceptions.add(rollbackException);

		try {
			RepositoryChangeRetrieverUtils
					.resetCommitTree(originalInputCommit, getCommitTreeIndex(), rollbackException.getRollbackId());
		} catch (RepositoryNeedsRollbackException e) {
			rollbackExceptions.add(e);
		}

		RollbackRequestedCommitDescriptor rollbackRequestCommit = RollbackRequestedCommitDescriptor
				.createForExceptions(rollbackExceptions,
						null);

		LOGGER.warn(new RollbackLogMessage(rollbackRequestCommit.getRollbackReason(),
				rollbackRequestCommit.getRollbackId()));

		return rollbackRequestCommit;
	}

	/**
	 * Initializes this run's input parameters.
	 */
	private void init() throws StorageException {
		LOGGER.debug("Input commit is " + getSchedulingCommit());

		defaultBranchName = commitDescriptorIndex.getDefaultBranchName();
	}

	/**
	 * Hook for subclasses to run checks for each skipped node
	 */
	protected void reportSkippedNode(CommitTreeNode node) {
		// hook empty by default
	}

	/**
	 * Returns true in case this index step is to upload analysis results on a repository based on the current
	 * repository state. For pre-commit uploads (no relation to a commit) this returns false.
	 */
	protected boolean isCodeUpload() {
		return false;
	}

	/**
	 * Takes the given {@link CommitTreeNode} as the next result commit, stores its positional hints (for future
	 * extraction of commits) and returns the node's wrapped {@link CommitDescriptor}.
	 *
	 * @param pollingIntervalSeconds
	 * 		The polling interval in seconds.
	 */
	private CommitDescriptor processCommitTreeNode(CommitTreeNode commitTreeNode, CommitTree commitTree,
			ICommitTreeNodeAdjuster commitTreeNodeAdjuster, int pollingIntervalSeconds) throws StorageException,
			RepositoryException {
		// The node must be marked processed before the adjustment below runs, as the comment below
		// notes.
		commitTreeNode.setProcessed();

		// Timestamps are adjusted only after the node has been marked as processed
		commitTreeNodeAdjuster.adjustTimestamps(commitTree.getAllRawNodes());
		return RepositoryChangeRetrieverUtils
				.extractResultCommitAndPersist(commitTreeNode, commitTree, commitTreeNodeAdjuster,
						tree -> expandCommitTree((ICommitTree) tree),
						pollingIntervalSeconds);
	}

	/**
	 * Expands a commit tree and returns true if <b>no commits were added</b>.
	 */
	private boolean expandCommitTree(ICommitTree commitTree)
			throws RepositoryException {
		try {
			CommitGranularityConfiguration granularityConfiguration = projectMetaIndex
					.getValue(CommitGranularityConfiguration.class);

			// With no configuration, a configuration of all commits, or a subclass that opts out,
			// the tree is expanded directly from the uploads.
			if (granularityConfiguration == null || granularityConfiguration.isAllCommits() ||
					!shouldApplyCommitGranularityTransformation()) {
				return expandCommitTreeFromBaseStore(commitTree);
			}

			// Expand the detailed tree and derive the coarse tree from it
			CommitTree detailedTree = getCommitTreeIndex().loadDetailedTree();
			// The detailed tree decides whether the uploads are exhausted; the coarse tree is only
			// derived from it.
			boolean exhausted = expandCommitTreeFromBaseStore(detailedTree);
			CoarseRepositoryConnection
					.applyGranularityTransformation(detailedTree, commitTree, granularityConfiguration,
							shouldPreserveInitialCommit());

			return exhausted;
		} catch (StorageException e) {
			throw new RepositoryException("Had changes in underlying storage system: " + e.getMessage(), e);
		}
	}

	/**
	 * Returns true in case the {@link CommitGranularityConfiguration} should be applied.
	 */
	protected boolean shouldApplyCommitGranularityTransformation() {
		return true;
	}

	/**
	 * Returns whether the initial commit should be preserved for the commit granularity transformation.
	 */
	protected boolean shouldPreserveInitialCommit() {
		return false;
	}

	/**
	 * Gathers all commits that have not yet been added to the given commit tree from the raw branching layer with the
	 * external uploads.
	 */
	private boolean expandCommitTreeFromBaseStore(ICommitTree commitTree) throws StorageException,
			RepositoryNeedsRollbackException {
		IBranchingLayer rawUploadBranchingLayer = getUploadBranchingLayer();
		List<ParentedCommitDescriptor> commits = HistoryUtils
				.extractCommitDescriptorsFromRawBranchedStore(rawUploadBranchingLayer);

		// The result stays true only if no commit in this pass is added to the tree.
		boolean exhausted = true;
		for (ParentedCommitDescriptor commit : commits) {
			String branchName = commit.getBranchName();
			Optional<String> latestContainedRevisionForBranch = commitTree.getLatestContainedRevisionForBranch(branchName);

			validateLatestContainedRevisionForBranch(latestContainedRevisionForBranch, commit);

			// Revisions are upload timestamps kept as strings. With no revision yet, the bound is
			// "0", so every commit with a positive timestamp passes.
			if (commit.getTimestamp() <= Long.parseLong(latestContainedRevisionForBranch.orElse("0"))) {
				// Revisions already added to the tree must not be added again
				continue;
			}

			// Add parent nodes only if they also exist in the commit tree, otherwise the tree will complain about
			// non-existing nodes.
			// Also add the latest contained revision as parent to ensure that the commits found between the latest and
			// the current one are included as necessary.
			List<CommitTreeRevision> parentRevisions = new ArrayList<>();
			if (commit.getFirstParentCommit() != null) {
				CommitTreeRevision parentRevision = toCommitTreeRevision(commit.getFirstParentCommit());
				if (!commitTree.nodeExists(parentRevision)) {
					// A commit whose parent is not yet in the tree is skipped in this pass and
					// does not clear the exhausted flag.
					continue;
				}
				parentRevisions.add(parentRevision);
			}

			// The branch's latest revision goes first in the parent list unless it is already the
			// first parent, so no parent appears twice.
			if (latestContainedRevisionForBranch.isPresent() && !CollectionUtils.anyMatch(parentRevisions,
					parentRevision -> parentRevision.getBranchName().equals(branchName) && parentRevision.getRevision()
							.equals(latestContainedRevisionForBranch.get()))) {
				parentRevisions.add(0,
						new CommitTreeRevision(latestContainedRevisionForBranch.get(), branchName));
			}

			exhausted = false;
			addNode(commitTree, commit, parentRevisions);
		}

		return exhausted;
	}

	/**
	 * Hook that allows subclasses to control whether it is valid for their index to have a commit for the latest
	 * contained revisions or not.
	 */
	protected void validateLatestContainedRevisionForBranch(Optional<String> latestContainedRevisionForBranch,
			ParentedCommitDescriptor commit) throws RepositoryNeedsRollbackException {
		// no validation by default
	}

	/** Adds a node to the commit tree. */
	protected void addNode(ICommitTree commitTree, ParentedCommitDescriptor commit, List<CommitTreeRevision> parents)
			throws StorageException {
		try {
			commitTree.addNode(toCommitTreeRevision(commit),
					commit.getTimestamp(), parents);
		} catch (AssertionError e) {
			// A node the tree rejects with an AssertionError is logged and skipped, so one
			// inconsistent upload does not stop the expansion.
			LOGGER.error("Encountered inconsistency for external upload commit " + commit.toStringWithParents()
					+ ". External upload occurred on "
					+ DateTimeUtils.getUiFormattedDateString(commit.getTimestamp())
					+ ". Default branch name is " + defaultBranchName + ".", e);
		}
	}

	/** Convert a {@link CommitDescriptor} to a {@link CommitTreeRevision}. */
	protected static CommitTreeRevision toCommitTreeRevision(CommitDescriptor commit) {
		// The upload timestamp serves as the revision, which is why revisions are parsed as longs
		// in the comparison above.
		return new CommitTreeRevision(Long.toString(commit.getTimestamp()), commit.getBranchName());
	}

	/**
	 * Returns the {@link CommitTreeIndex} of a repository.
	 *
	 * Subclasses should override to setup their necessary injection.
	 */
	protected abstract CommitTreeIndex getCommitTreeIndex();

	/**
	 * Returns the raw upload {@link IBranchingLayer} of a repository.
	 *
	 * Subclasses should override to setup their necessary injection.
	 */
	protected abstract IBranchingLayer getUploadBranchingLayer();

	/** Returns the identifier of the repository into which results are uploaded. */
	protected abstract String getRepositoryIdentifier();

	/**
	 * Creates and submits a periodic trigger on the given {@link ProjectCreationProxy} and configures it with the
	 * appropriate parameters from this class.
	 *
	 * @throws ProjectConfigurationException
	 * 		if the given {@link TriggerBuilder} is malformed
	 */
	public static void createPeriodicTrigger(ProjectCreationProxy proxy, TriggerBuilder changeTrigger)
			throws ProjectConfigurationException {
		proxy.createTrigger(configurePeriodicTrigger(changeTrigger));
	}

	/**
	 * Configures the given {@link TriggerBuilder} to run at a set regular interval.
	 */
	public static TriggerBuilder configurePeriodicTrigger(TriggerBuilder changeTrigger) {
		changeTrigger.setSchedulingParameter(ESchedulingParameter.PERIOD_SECONDS,
				Long.toString(SCHEDULING_INTERVAL_IN_SECONDS));
		// The trigger runs two warm-up iterations.
		changeTrigger.setSchedulingParameter(ESchedulingParameter.WARM_UP_ITERATIONS,
				"2");
		changeTrigger.setSchedulingParameter(ESchedulingParameter.CONCURRENCY,
				ETriggerConcurrency.OUTPUT_ISOLATED.name());

		// Every trigger except the pre-commit retriever runs at low priority; the check compares
		// simple class names.
		if (!PreCommitUploadChangeRetriever.class.getSimpleName().equals(changeTrigger.getSimpleBlockName())) {
			changeTrigger.setSchedulingParameter(ESchedulingParameter.LOW_PRIO,
					Boolean.toString(true));
		}

		return changeTrigger;
	}
}
