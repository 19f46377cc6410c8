package com.melnevo.index.repository.git;

import com.melnevo.index.repository.git.labeling.GitBranchPrioritizer;
import com.melnevo.index.repository.git.labeling.PathBuildingBranchLabeler;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.repository.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.repository.base.CommitTreeExpansionResult;
import org.solmerio.engine.index.repository.base.RepositoryConnectionBase;
import org.solmerio.engine.index.repository.base.RepositoryConnectorBaseParameterStep;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.run.PostponedRollbackIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.date.DurationUtils;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.CommitTimeRevFilter;
import org.eclipse.jgit.transport.RefSpec;

/** Provides access to the Git revision history of a repository. */
public class GitRepositoryConnection extends RepositoryConnectionBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * If no commit tree expansion happened for this time, we will force an
	 * expansion.
	 */
	private static final Duration MAXIMUM_TIME_BETWEEN_COMMIT_TREE_EXPANSIONS = DurationUtils.ONE_HOUR;

	/**
	 * Credentials are built once from user, password and an optional private key, and are shared
	 * with the repository.
	 */
	private final GitUtils.MelnevoGitCredentialsProvider credentials;

	/** Index for persisting optimization information. */
	protected final GitRepositoryInfoIndex gitInfoIndex;
	/** Start timestamp of the version range. */
	protected final long startTimestamp;
	protected final long endTimestamp;

	private final InternalProjectId projectId;

	/**
	 * The directory used to store the (possibly cloned) Git repository for local
	 * access.
	 */
	private final Path cloneDirectory;
	/** Git repository. */
	protected final GitMainRepository repository;
	/** Handle submodules */
	private final boolean includeSubModules;
	/** The recursion depth for submodules. */
	private final int subModuleRecursionDepth;

	/**
	 * Index of postponed rollbacks, used to avoid logging the same rollback reason
	 * repeatedly.
	 */
	private final PostponedRollbackIndex postponedRollbackIndex;
	/** Index storing the commit each branch points to. */
	private final GitBranchPointerIndex branchPointerIndex;
	/**
	 * This holds the last revision checked for local presence, so repeated requests for it skip
	 * the lookup.
	 */
	private String lastSynchronizedRevision = null;
	/**
	 * Component that discovers and prioritizes branches and assigns them to commits
	 */
	private final GitBranchPrioritizer branchPrioritizer;
	/**
	 * Component that labels commits with the best branch, using
	 * {@link #branchPrioritizer}.
	 */
	private PathBuildingBranchLabeler branchLabeler;

	/** Constructor. */
	public GitRepositoryConnection(RepositoryConnectorBaseParameterStep connectorBaseParameterStep,
			PatternList importantBranchPatterns, URI repositoryPath, String userName, String password,
			Path cloneDirectory, InternalProjectId projectId, GitRepositoryInfoIndex gitInfoIndex,
			PostponedRollbackIndex postponedRollbackIndex, GitBranchPointerIndex branchPointerIndex,
			boolean includeSubModules, int subModuleRecursionDepth,
			Optional<GitPrivateKeyOption> privateKeyOption) throws RepositoryException {
		super(connectorBaseParameterStep);
		this.credentials = GitUtils.createCredentialsProvider(userName, password, privateKeyOption
				.map(option -> option.privateKey).orElse(null));
		this.gitInfoIndex = gitInfoIndex;
		this.projectId = projectId;
		this.includeSubModules = includeSubModules;
		this.subModuleRecursionDepth = subModuleRecursionDepth;
		this.cloneDirectory = cloneDirectory;
		this.repository = new GitMainRepository(this, repositoryPath);
		// The start timestamp defaults to 1 and the end to Long.MAX_VALUE when no date or revision
		// is configured.
		this.startTimestamp = getTimestampForDateOrRevision(connectorBaseParameterStep.getStartDateOrRevision(),
				1L);
		this.endTimestamp = getTimestampForEndDateOrRevision(connectorBaseParameterStep.getEndDateOrRevision(),
				Long.MAX_VALUE);
		this.branchPrioritizer = new GitBranchPrioritizer(connectorBaseParameterStep.getDefaultBranchName(),
				importantBranchPatterns);
		this.postponedRollbackIndex = postponedRollbackIndex;
		this.branchPointerIndex = branchPointerIndex;
	}

	/** Handle submodules? */
	public boolean includeSubModules() {
		return includeSubModules;
	}

	/** The internal project id. */
	public InternalProjectId getProjectId() {
		return projectId;
	}

	/** The directory used to store the cloned Git repository */
	public Path getCloneDirectory() {
		return cloneDirectory;
	}

	/** The credentials provider used to authenticate to the upstream server. */
	public GitUtils.MelnevoGitCredentialsProvider getCredentials() {
		return credentials;
	}

	/** The JGit repository being accessed by this connection. */
	/* package */ Repository getRepository() {
		return repository.getRepository();
	}

	/** Returns the {@link GitMainRepository} */
	public GitMainRepository getMainRepository() {
		return repository;
	}

	/** The start timestamp of the version range. */
	public long getStartTimestamp() {
		return startTimestamp;
	}

	/** The branch prioritizer. */
	public GitBranchPrioritizer getBranchPrioritizer() {
		return branchPrioritizer;
	}

	@Override
	protected Optional<Long> convertRevisionToTimestamp(String revision) throws RepositoryException {
		synchronizeIfNecessary(revision);

		return repository.convertRevisionToTimestamp(revision);
	}

	@Override
	public String getLocationDescription() throws RepositoryException {
		return repository.getLocationDescription();
	}

	@Override
	public boolean isCommitTreeExpansionNeeded() throws RepositoryException {
		if (gitInfoIndex == null) {
			// Without an info index, always expand.
			return true;
		}

		try {
			return gitInfoIndex.isCommitTreeExpansionNeeded();
		} catch (StorageException e) {
			throw new RepositoryException("Reading expansion info failed", e);
		}
	}

	@Override
	public CommitTreeExpansionResult expandCommitTreeNodes(ICommitTree commitTree) throws RepositoryException {
		doSynchronize();

		try {
			// This must run before reading the info index, because a default branch change wipes
			// the stored branch labels that follow.
			clearGitInfoIndexIfDefaultBranchChanged();

			if (shouldSkipCommitTreeExpansion(commitTree)) {
				return CommitTreeExpansionResult.builder()
						.withFullyExpanded(true)
						.withPerformedActualWork(false)
						.build();
			}
			// An empty tree means a rebuild from scratch, so a pre-start root from an earlier tree
			// must not widen the start timestamp.
			if (commitTree.getAllNodes().isEmpty()) {
				gitInfoIndex.removePreStartRootNode();
			}

			Map<String, String> branchByCommitFromGitInfoIndex = gitInfoIndex.getBranchNamesByCommitName();

			Map<String, CommitGraphNode> nodesByName = runPathBuildingAlgorithmAndPersistResults(
					branchByCommitFromGitInfoIndex,
					commitTree);

			filterGitTree(nodesByName);

			// This may throw to request a rollback, so new nodes are inserted only when every
			// existing node still matches git.
			Set<String> existingCommits = checkIfRollbackNeededAndGetExistingCommits(commitTree, nodesByName);

			insertNewNodesIntoCommitTree(commitTree, nodesByName, existingCommits);

			if (includeSubModules) {
				repository.initAndSynchronizeSubModules(nodesByName.keySet(), subModuleRecursionDepth);
			}

			updateBranchPointerIndexFromGitRepository(nodesByName);

			// Without a remote, the "needed" flag is left as is, so expansion is not marked done.
			// Presumably this lets local repositories be re-examined.
			if (repository.hasRemoteConfiguration()) {
				setCommitTreeExpansionNeeded(false);
			}

			storeLastExpansionTimestamp();

			return CommitTreeExpansionResult.builder()
					.withFullyExpanded(true)
					.withPerformedActualWork(true)
					.build();
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * If the default branch got changed we cannot distinguish between the real head
	 * commits of the default
	 * branch and the head commits of it's parent branches. Prior branch names could
	 * have been set before
	 * connector configuration for the resulting commits and branches were modified.
	 * Therefore the Git info
	 * index needs to be cleaned up and recreated.
	 */
	private void clearGitInfoIndexIfDefaultBranchChanged() throws StorageException {
		if (gitInfoIndex == null) {
			return;
		}

		Optional<String> previousDefaultBranchName = gitInfoIndex.getPreviousDefaultBranchName();
		if (previousDefaultBranchName.isPresent()) {
			if (previousDefaultBranchName.get().equals(getDefaultBranchName())) {
				return;
			}
			gitInfoIndex.clearStore();
		}
		gitInfoIndex.setPreviousDefaultBranchName(getDefaultBranchName());
	}

	/**
	 * Determines whether we can skip the expansion, by checking multiple different
	 * conditions.
	 */
	private boolean shouldSkipCommitTreeExpansion(ICommitTree commitTree)
			throws StorageException, RepositoryException {
		// An overdue expansion always runs, even when nothing is flagged and the refs are
		// unchanged.
		boolean shouldExpandBasedOnTimePassed = shouldExpandBasedOnPassedTimeSinceLastExpansion();
		if (shouldExpandBasedOnTimePassed) {
			return false;
		}

		// Without a pending forced expansion and without the stored "needed" flag, expansion is
		// skipped with no ref check.
		if (!commitTree.isForceExpansionPending() && !isCommitTreeExpansionNeeded()) {
			return true;
		}

		// An empty commit tree is never skipped, so a fresh tree always gets built even when the
		// refs match.
		return !commitTree.getAllNodes().isEmpty() && areRepositoryRefsStillTheSame();
	}

	/**
	 * Checks whether the repository refs changed compared to the last expansion.
	 * Not only catches the
	 * case of a fast forward merge of a branch which advances it's HEAD to a
	 * different commit but various
	 * other cases, e.g. a branch that was added to the repository since the last run.
	 */
	private boolean areRepositoryRefsStillTheSame() throws RepositoryException {
		try {
			List<Ref> allRefs = repository.getRepository().getRefDatabase().getRefs();
			MessageDigest refMD5 = Digester.getMD5();
			for (Ref ref : allRefs) {
				if (!isRelevantRef(ref)) {
					continue;
				}
				refMD5.update(ref.getName().getBytes());
				refMD5.update(ref.getObjectId().getName().getBytes());
			}

			byte[] newRefMD5 = refMD5.digest();
			byte[] previousRefMD5 = gitInfoIndex.getRefsMD5();
			// Refs are hashed in the order the ref database returns them. Equal digests mean the
			// relevant ref names and targets are unchanged. A null previous digest, as on the
			// first run, always counts as changed.
			if (previousRefMD5 != null && Arrays.equals(newRefMD5, previousRefMD5)) {
				return true;
			}

			// The new digest is stored as soon as a change is detected, before the expansion runs.
			// A later failure therefore still leaves the new digest in place.
			gitInfoIndex.setRefsMD5(newRefMD5);
			return false;
		} catch (IOException | StorageException e) {
			throw new RepositoryException("Problem comparing previous ref md5 against current ref md5.", e);
		}
	}

	/**
	 * Runs the main logic, which consists of building the git commit tree,
	 * determining branches and
	 * labeling all commits with branch names using
	 * {@link PathBuildingBranchLabeler}.
	 */
	public Map<String, CommitGraphNode> runPathBuildingAlgorithmAndPersistResults(
			Map<String, String> branchByCommitFromGitInfoIndex,
			ICommitTree commitTree)
			throws StorageException, RepositoryException {
		// With an empty commit tree, previously stored labels are not used for resolving the
		// graph. The labeler and the persisted map still receive the stored map.
		boolean hasNoLatestRevisionsByBranchInfo = commitTree.isEmpty();
		Map<String, String> knownBranchNamesByCommitName = branchByCommitFromGitInfoIndex;

		if (hasNoLatestRevisionsByBranchInfo) {
			knownBranchNamesByCommitName = new HashMap<>();
		}

		Map<String, CommitGraphNode> nodesByName = buildCommitGraph(knownBranchNamesByCommitName);

		// Fix label for all commits contained in the commit tree
		Map<String, String> fixedCommitsToBranchName = new HashMap<>();
		for (ICommitTreeNode node : commitTree.getAllNodes()) {
			// Nodes in an unscheduled state are skipped as starting points, but they can still be
			// fixed when reached as parents of scheduled nodes.
			if (ECommitTreeNodeState.isUnScheduledState(node.getState())) {
				// Corner case: Nodes that are in UNSCHEDULED state might have inconsistent
				// parent information,
				// as their parents might have not been assigned a correct state. Those nodes
				// will be
				// scheduled and properly labeled anyway.
				continue;
			}
			fixNodeAndParents(node, fixedCommitsToBranchName, commitTree);
		}

		branchLabeler = new PathBuildingBranchLabeler(branchByCommitFromGitInfoIndex, fixedCommitsToBranchName,
				nodesByName, branchPrioritizer, this::isBranchNameIncludedOrDefaultBranch, repository);
		branchLabeler.setBranchLabelsForCommits();

		processLabeledNodes(nodesByName, commitTree);

		// Removal comes before anonymous labeling, so unlabeled chains reachable from heads are
		// dropped rather than given anonymous names. Both steps update the map that is persisted
		// afterwards.
		removeAllHeadCommitsAndParentsWithoutBranchName(nodesByName, branchByCommitFromGitInfoIndex);
		labelCommitsWithAnonymousBranchNames(nodesByName, branchByCommitFromGitInfoIndex);
		gitInfoIndex.persistBranchNamesByCommitName(branchByCommitFromGitInfoIndex);

		return nodesByName;
	}

	/**
	 * Fixes the node and all its parents. Adds all labeled commits with their
	 * labeled branch name to the
	 * given map.
	 */
	private static void fixNodeAndParents(ICommitTreeNode startNode, Map<String, String> fixedCommitsToBranchName,
			ICommitTree commitTree) {
		Stack<ICommitTreeNode> nodesToFix = new Stack<>();
		nodesToFix.push(startNode);

		while (!nodesToFix.isEmpty()) {
			ICommitTreeNode node = nodesToFix.pop();
			// Already fixed revisions are skipped, which stops the walk at shared ancestors and
			// merges.
			if (fixedCommitsToBranchName.containsKey(node.getRevision().getRevision())) {
				continue;
			}

			fixedCommitsToBranchName.put(node.getRevision().getRevision(), node.getRevision().getBranchName());

			for (CommitTreeRevision parentRevision : node.getParentRevisions()) {
				nodesToFix.push(commitTree.getNodeByRevision(parentRevision));
			}
		}
	}

	/**
	 * Callback method that can be called to process the labeled nodes before
	 * pruning the commit tree.
	 * Default implementation is a no-op.
	 */
	protected void processLabeledNodes(Map<String, CommitGraphNode> nodesByName, ICommitTree commitTree)
			throws RepositoryException, StorageException {
		// No-op per default.
	}

	/** Returns the list of refspecs used for synchronization. */
	protected Set<RefSpec> getRefSpecs() throws RepositoryException {
		return Collections.emptySet();
	}

	/** Get all known branch heads. */
	public Map<String, CommitGraphNode> buildCommitGraph(Map<String, String> branchNamesByCommitName)
			throws RepositoryException {
		Iterable<RevCommit> allCommits = loadAllRelevantCommits();

		// build nodes
		Map<String, CommitGraphNode> nodesByName = new HashMap<>();
		for (RevCommit commit : allCommits) {
			CommitGraphNode node = new GitCommitGraphNode(commit);
			nodesByName.put(commit.getName(), node);
		}

		// connect nodes
		for (CommitGraphNode node : CollectionUtils.sort(nodesByName.values())) {
			node.resolve(nodesByName, branchNamesByCommitName);
		}
		return nodesByName;
	}

	private Iterable<RevCommit> loadAllRelevantCommits() throws RepositoryException {
		try {
			RevWalk revWalk = new RevWalk(getRepository());
			// This begins at the configured start or, if a pre-start root node was stored, at that
			// node's earlier timestamp, so nodes recreated for it are not filtered out of the
			// walk.
			long minimalTimestamp = determineStartTimestamp();
			int startPointCount = 0;

			for (Ref ref : getRepository().getRefDatabase().getRefs()) {
				if (!isRelevantRef(ref)) {
					continue;
				}

				Optional<RevCommit> commit = determineCommitFromRef(ref, revWalk);
				if (commit.isEmpty()) {
					continue;
				}
				// Only HEAD and the default branch may pull the lower bound below the configured
				// start. This keeps the default branch head reachable even when it predates the
				// start timestamp, while other branches stay cut at the start.
				if (GitUtils.isHeadRef(ref)
						|| GitUtils.getBranchNameFromRef(ref).filter(getDefaultBranchName()::equals).isPresent()) {
					minimalTimestamp = Math.min(minimalTimestamp, GitUtils.getCommitTimestamp(commit.get()));
				}
				revWalk.markStart(revWalk.lookupCommit(commit.get()));
				++startPointCount;
			}
			// Zero start points means no relevant ref resolved to a commit. An empty walk would
			// silently produce an empty graph, so this fails loudly instead.
			if (startPointCount == 0) {
				throw new RepositoryException(
						"No head references found. A previous clone may have failed. Please clean the working directory: "
								+ repository.getLocalDirectory());
			}
			// The walk keeps commits at or after minimalTimestamp; after() is exclusive, so
			// subtracting one makes the bound inclusive. For example, minimalTimestamp 1000
			// becomes after(999), which still keeps a commit stamped exactly 1000.
			revWalk.setRevFilter(CommitTimeRevFilter.after(minimalTimestamp - 1));
			return revWalk;
		} catch (IOException | StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * The ref is peeled until it resolves to its final object, which handles annotated tags. Refs
	 * that fail to resolve or that point to non-commits yield empty.
	 */
	private Optional<RevCommit> determineCommitFromRef(Ref ref, RevWalk revWalk) throws IOException {
		while (!ref.isPeeled()) {
			ref = getRepository().getRefDatabase().peel(ref);
			if (ref == null) {
				// Resolution failed
				return Optional.empty();
			}
		}
		ObjectId objectId = ref.getPeeledObjectId() != null ? ref.getPeeledObjectId() : ref.getObjectId();
		try {
			return Optional.of(revWalk.parseCommit(objectId));
		} catch (MissingObjectException | IncorrectObjectTypeException e) {
			// Ignore non-resolution references (those that contain just a non-existent sha
			// or point to objects
			// other than commits).
			return Optional.empty();
		}
	}

	private long determineStartTimestamp() throws StorageException {
		Optional<String> preStartCommitId = gitInfoIndex.getPreStartRootNode();
		if (preStartCommitId.isEmpty()) {
			return startTimestamp;
		}
		Optional<Long> preStartCommitTimestamp = GitUtils.getTimestampFromRevision(getRepository(),
				preStartCommitId.get());
		if (preStartCommitTimestamp.isEmpty()) {
			return startTimestamp;
		}
		return Math.min(startTimestamp, preStartCommitTimestamp.get());
	}

	/** Returns whether the given ref should be included in commit tree creation. */
	protected boolean isRelevantRef(Ref ref) {
		if (GitUtils.isHeadRef(ref)) {
			return true;
		}
		Optional<String> branchName = GitUtils.getBranchNameFromRef(ref);
		if (branchName.isEmpty()) {
			// Ignore refs that are not branches, e.g. pull/change request refs.
			return false;
		}

		// The default branch always counts. Other branches count only when branching is enabled
		// and they match the configured patterns.
		return getDefaultBranchName().equals(branchName.get())
				|| (isBranchingEnabled() && getBranchPatternSupport().isIncluded(branchName.get()));
	}

	/**
	 * Removes all commits starting from all head revisions, as long as they have no
	 * branch name set. The removed commits are also removed from the given branch
	 * name map.
	 */
	private static void removeAllHeadCommitsAndParentsWithoutBranchName(
			Map<String, CommitGraphNode> nodesByName, Map<String, String> branchNamesByCommitName) {
		List<CommitGraphNode> headNodes = CollectionUtils.filter(nodesByName.values(), CommitGraphNode::isHead);

		filterNodes(headNodes, nodesByName,
				node -> !node.hasBranchNameSet(), CommitGraphNode::getParents,
				node -> branchNamesByCommitName.remove(node.getName()));
	}

	@Override
	protected void updateLiveBranches(ICommitTree commitTree) throws RepositoryException {
		commitTree.setLiveBranchNames(
				CollectionUtils.filter(
						branchLabeler.extractBranchesWithHeadCommit().values(),
						this::isBranchNameIncludedOrDefaultBranch));
	}

	/**
	 * For all unlabeled commits above the last labeled commits we label them with
	 * an "anonymous" branch
	 * name. This way we can create at least approximate information for
	 * authorship.
	 */
	private static void labelCommitsWithAnonymousBranchNames(Map<String, CommitGraphNode> nodesByName,
			Map<String, String> branchNamesByCommitName) {
		Set<String> existingBranchNames = new HashSet<>(
				CollectionUtils.map(nodesByName.values(), CommitGraphNode::getBranchName));
		List<CommitGraphNode> nodesWithoutBranch = CollectionUtils.filter(nodesByName.values(),
				node -> node.getBranchName() == null);
		// Newest commits are processed first, with ties broken by name in reverse for a stable
		// order. Each new name therefore starts at a tip and follows first parents until it
		// reaches an already labeled commit.
		nodesWithoutBranch.sort(Comparator.comparingLong(CommitGraphNode::getCommitTimestamp)
				.thenComparing(CommitGraphNode::getName)
				.reversed());

		int anonCounter = 1;

		for (CommitGraphNode node : nodesWithoutBranch) {
			// Earlier iterations may already have labeled this node while walking down from a
			// newer tip.
			if (node.getBranchName() != null) {
				continue;
			}
			String branchName = null;
			// The loop skips generated names that already label nodes, and the counter keeps
			// rising across nodes, so each anonymous chain gets a distinct name.
			while (branchName == null || existingBranchNames.contains(branchName)) {
				branchName = "_anonymous_" + anonCounter++;
			}
			while (node != null && node.getBranchName() == null) {
				node.setBranchName(branchName);
				branchNamesByCommitName.put(node.getName(), branchName);
				// for this branch we follow all parents and label them until we reach a labeled
				// commit
				node = node.getFirstParent();
			}
		}
	}

	/** Filters commits that are not included in the configured version range. */
	protected void filterGitTree(Map<String, CommitGraphNode> nodesByName) throws RepositoryException {
		List<CommitGraphNode> rootNodes = new ArrayList<>();
		List<CommitGraphNode> headNodes = new ArrayList<>();

		// Topological order lets ancestors be removed before their descendants are visited.
		for (CommitGraphNode node : CommitGraphNode.topSort(nodesByName.values())) {
			if (!isBranchNameIncludedOrDefaultBranch(node.getBranchName())) {
				node.remove();
				nodesByName.remove(node.getName());
			} else {
				if (node.isHead()) {
					headNodes.add(node);
				}
				if (node.isRoot()) {
					rootNodes.add(node);
				}
			}
		}

		// The head list is copied before head filtering removes nodes, so the default branch head
		// can still be found even when it lies after the end timestamp.
		List<CommitGraphNode> unfilteredHeadNodes = new ArrayList<>(headNodes);
		// Removal from the roots continues into successors only while each one is itself a root
		// older than the start. Heads are trimmed the same way towards parents when newer than the
		// end.
		filterNodes(rootNodes, nodesByName, node -> node.getCommitTimestamp() < this.startTimestamp && node.isRoot(),
				CommitGraphNode::getSuccessors);
		filterNodes(headNodes, nodesByName, node -> node.getCommitTimestamp() > this.endTimestamp && node.isHead(),
				CommitGraphNode::getParents);

		addDefaultBranchHeadIfNeeded(unfilteredHeadNodes, nodesByName);
	}

	/**
	 * If we have a starttimestamp that is after the HEAD of the default branch we
	 * would have no revisions to
	 * crawl. Therefore we add all revisions on the HEAD of the default branch to
	 * the revision graph.
	 */
	private void addDefaultBranchHeadIfNeeded(
			List<CommitGraphNode> unfilteredHeadNodes, Map<String, CommitGraphNode> nodesByName)
			throws RepositoryException {
		try {
			Optional<String> previousPreStartRootNodeId = gitInfoIndex.getPreStartRootNode();
			if (previousPreStartRootNodeId.isPresent()) {
				if (recreatePreStartNodes(nodesByName, previousPreStartRootNodeId.get(), unfilteredHeadNodes)) {
					return;
				}

				// we were unable to recreate nodes through previous state (likely force push on
				// main branch),
				// but we still have to include the HEAD of the default branch, therefore drop
				// the current
				// ID and recreate it below.
				gitInfoIndex.removePreStartRootNode();
			}
			String defaultBranchName = getDefaultBranchName();
			// If no default branch commit survived the filtering, the unfiltered default branch
			// head is added back and remembered as the pre-start root.
			if (nodesByName.values().stream()
					.noneMatch(node -> node.getBranchName().equals(defaultBranchName))) {

				CommitGraphNode headNode = unfilteredHeadNodes.stream()
						.filter(node -> node.getBranchName().equals(defaultBranchName)).findFirst()
						.orElseThrow(() -> new RepositoryException(
								"Repository does not contain HEAD commit on default branch"));
				nodesByName.put(headNode.getName(), headNode);
				gitInfoIndex.storePreStartRootNode(headNode.getName());
			}
		} catch (StorageException e) {
			throw new RepositoryException("Error when setting default branch head.", e);
		}
	}

	/**
	 * When the head of the default branch got re-written (e.g. via a force push),
	 * we need to preserve the
	 * original commit that we added for it (before all other commits of the
	 * default branch) as otherwise we will
	 * lose all previous revisions of files.
	 */
	private boolean recreatePreStartNodes(Map<String, CommitGraphNode> nodesByName,
			String previousPreStartRootNodeCommitId,
			List<CommitGraphNode> unfilteredHeadNodes) throws RepositoryException {
		Optional<RevCommit> previousPreStartRootNodeCommit = repository.getOptionalCommit(
				previousPreStartRootNodeCommitId);
		if (previousPreStartRootNodeCommit.isEmpty()) {
			return false;
		}

		Optional<CommitGraphNode> defaultBranchHead = unfilteredHeadNodes.stream()
				.filter(node -> node.isHead() &&
						node.getBranchName().equals(getDefaultBranchName()))
				.findFirst();
		if (defaultBranchHead.isEmpty()) {
			// The default branch does not exist anymore, therefore we don't need to preserve
			// the
			// pre-start node.
			return false;
		}

		Set<RevCommit> nodes = new HashSet<>();
		RevCommit next = repository.getCommit(defaultBranchHead.get().getName());
		nodes.add(next);
		// The walk follows first parents from the default branch head down to the stored pre-start
		// root. Reaching a parentless commit first means that root is no longer on the
		// first-parent chain.
		while (next.getParentCount() > 0
				&& !next.getName().equals(previousPreStartRootNodeCommit.get().getName())) {
			next = repository.getCommit(next.getParent(0).getName());
			nodes.add(next);
		}
		if (!next.getName().equals(previousPreStartRootNodeCommit.get().getName())) {
			throw new RepositoryException(
					"Could not preserve original pre start root commit. Probably a big/strange structure was committed at once?");
		}

		for (RevCommit commit : nodes) {
			CommitGraphNode node = new GitCommitGraphNode(commit);
			// Every commit on this chain is forced onto the default branch, replacing any existing
			// node of the same name in the map.
			node.setBranchName(getDefaultBranchName());
			nodesByName.put(node.getName(), node);
		}

		return true;
	}

	/**
	 * Filters the given base nodes and continues traversing the graph using the
	 * given adjacentNodeSupplier.
	 * Each node that matches the filterCondition will be removed and its adjacent
	 * nodes will be processed.
	 *
	 * @param baseNodes             the starting point for processing.
	 * @param nodesByName           the map of all nodes.
	 * @param filterCondition       a predicate to decide whether to remove the
	 *                              node.
	 * @param adjacentNodeSupplier  a function to get adjacent nodes (e.g., parents
	 *                              or successors).
	 */
	private static void filterNodes(List<CommitGraphNode> baseNodes, Map<String, CommitGraphNode> nodesByName,
			Predicate<CommitGraphNode> filterCondition,
			Function<CommitGraphNode, List<CommitGraphNode>> adjacentNodeSupplier) {
		filterNodes(baseNodes, nodesByName, filterCondition, adjacentNodeSupplier, null);
	}

	/**
	 * Filters the given base nodes and continues traversing the graph using the
	 * given adjacentNodeSupplier.
	 * Each node that matches the filterCondition will be removed and its adjacent
	 * nodes will be processed.
	 *
	 * @param baseNodes             the starting point for processing.
	 * @param nodesByName           the map of all nodes.
	 * @param filterCondition       a predicate to decide whether to remove the
	 *                              node.
	 * @param adjacentNodeSupplier  a function to get adjacent nodes (e.g., parents
	 *                              or successors).
	 * @param nodeAction            a consumer that performs an action on the node
	 *                              upon removal.
	 */
	private static void filterNodes(List<CommitGraphNode> baseNodes, Map<String, CommitGraphNode> nodesByName,
			Predicate<CommitGraphNode> filterCondition,
			Function<CommitGraphNode, List<CommitGraphNode>> adjacentNodeSupplier,
			Consumer<CommitGraphNode> nodeAction) {
		Stack<CommitGraphNode> nodesToProcess = new Stack<>();
		nodesToProcess.addAll(baseNodes);

		while (!nodesToProcess.isEmpty()) {
			CommitGraphNode node = nodesToProcess.pop();
			// A node that fails the condition ends that path; its neighbours are not visited
			// through it. The action runs after node.remove() and before the map removal.
			if (filterCondition.test(node)) {
				nodesToProcess.addAll(adjacentNodeSupplier.apply(node));
				node.remove();
				if (nodeAction != null) {
					nodeAction.accept(node);
				}
				nodesByName.remove(node.getName());
			}
		}
	}

	/**
	 * Checks all commit tree nodes for consistency with the git repository. If any
	 * node is inconsistent, a rollback per affected branch to just before the
	 * earliest inconsistent commit is requested. Otherwise returns the names of all
	 * commits contained in the commit tree.
	 */
	private Set<String> checkIfRollbackNeededAndGetExistingCommits(
			ICommitTree commitTree, Map<String, CommitGraphNode> nodesByName)
			throws RepositoryNeedsRollbackException, StorageException {
		Map<String, Long> rollbackTo = new HashMap<>();
		Map<String, String> warningsByBranch = new HashMap<>();
		Set<String> existingCommits = new HashSet<>();

		for (ICommitTreeNode commitNode : commitTree.getAllNodes()) {
			String commitName = commitNode.getRevision().getRevision();
			existingCommits.add(commitName);

			Pair<Boolean, String> isConsistentAndWarning = isConsistent(commitNode, nodesByName.get(commitName));
			if (!isConsistentAndWarning.getFirst()) {
				String branchName = commitNode.getRevision().getBranchName();
				// For each branch this keeps the earliest inconsistent commit's adjusted timestamp
				// minus one, so the rollback lands just before it. For example, inconsistent
				// commits at 500 and 300 on one branch give a rollback target of 299.
				rollbackTo.merge(branchName, commitNode.getAdjustedTimestamp().getAsLong() - 1, Math::min);
				// The warning is replaced only when this node set the current minimum, so each
				// branch reports the reason for its earliest inconsistency. The operands are
				// unboxed longs, so == compares values here.
				if (rollbackTo.get(branchName) == commitNode.getAdjustedTimestamp().getAsLong() - 1) {
					warningsByBranch.put(branchName, isConsistentAndWarning.getSecond());
				}
			}
		}

		if (!rollbackTo.isEmpty()) {
			StringBuilder builder = new StringBuilder(
					"Performing rollback to compensate for changed git structure. Reasons:");
			for (String warning : warningsByBranch.values()) {
				builder.append("\n").append(warning);
			}
			String rollbackReason = builder.toString();
			if (!postponedRollbackIndex.hasEntryWithSameReason(rollbackReason)) {
				LOGGER.warn(rollbackReason);
			}
			throw new RepositoryNeedsRollbackException(rollbackReason, rollbackTo);
		}

		return existingCommits;
	}

	/**
	 * Checks that the given {@link ICommitTreeNode} is consistent with the
	 * {@link CommitGraphNode} with
	 * regard to the parent commits.
	 *
	 * @return a pair of a boolean indicating whether the two nodes are consistent
	 *         and a string containing
	 *         a detailed explanation of a potential inconsistency or the empty
	 *         string if consistent.
	 */
	private Pair<Boolean, String> isConsistent(ICommitTreeNode commitNode, CommitGraphNode gitNode) {
		if (gitNode == null) {
			return Pair.createPair(false, "Encountered commit that is not present in the git repository any more: "
					+ commitNode + ". This was likely removed by a rebase or force push operation.");
		}

		String commitTreeBranchName = commitNode.getRevision().getBranchName();
		// A name mismatch always signals inconsistency. The branch importance check only chooses
		// the wording of the warning.
		if (!commitTreeBranchName.equals(gitNode.getBranchName())) {
			if (branchLabeler.getSuggestions().hasHigherImportance(gitNode.getBranchName(), commitTreeBranchName)) {
				return Pair.createPair(false, "Overwritten branch " + commitTreeBranchName + " with "
						+ gitNode.getBranchName() + " likely caused by a fast-forward merge.");
			}
			return Pair.createPair(false, "Branch name inconsistent between commit tree and git: "
					+ commitNode.getRevision() + " Git: " + gitNode.getName() + "@" + gitNode.getBranchName());
		}

		Set<String> commitParents = CollectionUtils.mapToSet(commitNode.getParentRevisions(),
				CommitTreeRevision::getRevision);
		List<String> gitParents = CollectionUtils.map(gitNode.getParents(), CommitGraphNode::getName);
		// Only git parents missing from the commit tree count as a mismatch. Extra commit-tree
		// parents, such as the latest-on-branch parent added during insertion, do not make a node
		// inconsistent.
		boolean parentListsEqual = commitParents.containsAll(gitParents);

		String warning = "";
		if (!parentListsEqual) {
			warning = "Parent commits in commit tree do not match parents in git. Commit tree node:" + commitNode
					+ " vs Git: " + gitParents;
		}
		return Pair.createPair(parentListsEqual, warning);
	}

	/**
	 * Inserts new nodes into the commit tree in top-sorted order, to ensure that
	 * parents are inserted before
	 * child nodes.
	 */
	private void insertNewNodesIntoCommitTree(ICommitTree commitTree, Map<String, CommitGraphNode> nodesByName,
			Set<String> existingCommits) throws StorageException {
		for (CommitGraphNode node : CommitGraphNode.topSort(nodesByName.values())) {
			if (existingCommits.contains(node.getName())) {
				continue;
			}
			List<CommitTreeRevision> parentRevisions = CollectionUtils.map(node.getParents(),
					parent -> new CommitTreeRevision(parent.getName(), parent.getBranchName()));

			addParentRevisionsBasedOnLatestCommitOnBranch(commitTree, node, parentRevisions);

			long timestamp = node.getCommitTimestamp();
			// Once a pre-start root is stored, timestamps are clamped up to the start. For
			// example, start 1000 and commit 800 give 1000.
			if (gitInfoIndex.getPreStartRootNode().isPresent()) {
				// With a pre-start root node, no node may be placed before the start timestamp.
				timestamp = Math.max(getStartTimestamp(), timestamp);
			}

			commitTree.addNode(new CommitTreeRevision(node.getName(), node.getBranchName()), timestamp,
					parentRevisions, LOGGER::warn);
		}
	}

	/**
	 * Adds the latest commit on the branch as first parent, if the branch already
	 * exists in the commit tree.
	 */
	private static void addParentRevisionsBasedOnLatestCommitOnBranch(ICommitTree commitTree, CommitGraphNode node,
			List<CommitTreeRevision> parentRevisions) {
		Optional<String> latestRevision = commitTree.getLatestContainedRevisionForBranch(node.getBranchName());

		if (latestRevision.isEmpty()) {
			return;
		}

		CommitTreeRevision latestCommitTreeRevision = new CommitTreeRevision(latestRevision.get(), node.getBranchName());
		if (parentRevisions.contains(latestCommitTreeRevision)) {
			return;
		}

		Optional<CommitTreeRevision> differentRevisionWithSameBranch = parentRevisions.stream()
				.filter(revision -> Objects.equals(revision.getBranchName(), node.getBranchName()))
				.findFirst();

		differentRevisionWithSameBranch.ifPresent(commitTreeRevision -> LOGGER.warn(
				"Attempting to add revision {} as first parent for node {} but already contains a " +
						"parent revision {} on same branch. Will use the new one, as it is the latest on " +
						"the branch. This is likely caused by a diamond in the git tree. Melnevo should " +
						"be able to work around it.",
				latestCommitTreeRevision, node, commitTreeRevision));

		// The latest tree revision on the branch becomes the first parent; the caller adds the node.
		parentRevisions.add(0, latestCommitTreeRevision);
	}

	/** {@inheritDoc} */
	@Override
	public RepositoryChangeSet getChangeSet(CommitTreeRevision revision, CommitTreeRevision parentRevision)
			throws RepositoryException {
		synchronizeIfNecessary(revision.getRevision());

		RevCommit commit = repository.getCommit(revision.getRevision());
		long commitTimestamp = new GitCommitGraphNode(commit).getCommitTimestamp();
		RepositoryChangeSet changes = new RepositoryChangeSet(revision.getRevision(),
				new CommitDescriptor(revision.getBranchName(), commitTimestamp),
				commit.getAuthorIdent().getName(), commit.getFullMessage(),
				getCodePatternSupport(), startTimestamp);

		repository.createChangeEntries(commit, repository.getCommit(parentRevision.getRevision()), changes,
				parentRevision.getBranchName(),
				"",
				subModuleRecursionDepth);

		return changes;
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> crawl(CommitTreeRevision revision) throws RepositoryException {
		synchronizeIfNecessary(revision.getRevision());

		return crawl(repository.getCommit(revision.getRevision()));
	}

	private void synchronizeIfNecessary(String revision) throws RepositoryException {
		// This skips repeated lookups for the same revision. A sync happens only when the commit
		// is missing locally.
		if (revision == null || revision.equals(lastSynchronizedRevision)) {
			return;
		}

		if (repository.getOptionalCommit(revision).isEmpty()) {
			doSynchronize();
		}
		lastSynchronizedRevision = revision;
	}

	/** Synchronizes the underlying Git repository, if possible. */
	public void synchronizeUsingRefSpecs() throws RepositoryException {
		repository.synchronize(getRefSpecs());
	}

	/**
	 * Synchronizes the underlying Git repository, if possible. In contrast to
	 * {@link #synchronizeUsingRefSpecs()} this
	 * has to be called whenever a repository synchronization from the origin is
	 * necessary, i.e. either when a
	 * revision is requested that is not yet in the local repository, or when a new
	 * commit tree is expanded. See
	 * {@link #onSynchronizeSuccessful()}.
	 */
	public void doSynchronize() throws RepositoryException {
		synchronizeUsingRefSpecs();
		onSynchronizeSuccessful();
	}

	/** Method that is called to perform additional actions after a synchronization. */
	protected void onSynchronizeSuccessful() throws RepositoryException {
	}

	/** Called for each commit while crawling. */
	private Set<String> crawl(RevCommit commit) throws RepositoryException {
		return repository.crawl(commit, subModuleRecursionDepth);
	}

	/** {@inheritDoc} */
	@Override
	public byte[] getContent(String path, CommitTreeRevision revision) throws RepositoryException {
		synchronizeIfNecessary(revision.getRevision());
		return repository.getContent(path, revision.getRevision(), subModuleRecursionDepth)
				.orElseThrow(() -> new RepositoryException(
						"File " + path + " not found for revision " + revision.getRevision()));
	}

	/** {@inheritDoc} */
	@Override
	public Pair<String, String> getAuthorAndCommitMessage(CommitTreeRevision revision,
			List<CommitTreeRevision> parentRevisions) throws RepositoryException {
		synchronizeIfNecessary(revision.getRevision());

		RevCommit commit = repository.getCommit(revision.getRevision());
		return new Pair<>(commit.getAuthorIdent().getName(), commit.getFullMessage());
	}

	/**
	 * Returns whether the last garbage collection is before the given threshold.
	 * Note: If no GC was
	 * executed it will be considered as before the given threshold and therefore
	 * return true.
	 */
	public boolean lastGarbageCollectionWasBefore(Instant threshold) throws StorageException {
		if (gitInfoIndex == null) {
			return false;
		}

		Optional<Instant> lastGcInstant = gitInfoIndex.getLastGarbageCollectionInstant();
		// With no recorded collection, this returns true so a collection is considered due.
		// Without an index it returns false.
		return lastGcInstant.map(instant -> instant.isBefore(threshold)).orElse(true);
	}

	public void storeGarbageCollectionNow() throws StorageException {
		if (gitInfoIndex == null) {
			return;
		}

		gitInfoIndex.storeGarbageCollectionTimestamp(Instant.now());
	}

	/**
	 * Returns whether an expansion is due because no expansion happened within
	 * {@link #MAXIMUM_TIME_BETWEEN_COMMIT_TREE_EXPANSIONS}, or none has been
	 * recorded yet.
	 */
	private boolean shouldExpandBasedOnPassedTimeSinceLastExpansion() throws StorageException {
		if (gitInfoIndex == null) {
			return false;
		}

		Optional<Instant> lastExpansionInstant = gitInfoIndex.getLastCommitTreeExpansion();
		// An overdue or never-recorded expansion forces one. For example, with a one-hour limit, a
		// last expansion 61 minutes ago makes this true.
		return lastExpansionInstant
				.map(instant -> instant.isBefore(Instant.now().minus(MAXIMUM_TIME_BETWEEN_COMMIT_TREE_EXPANSIONS)))
				.orElse(true);
	}

	/** Stores the timestamp of the last commit tree expansion. */
	private void storeLastExpansionTimestamp() throws StorageException {
		if (gitInfoIndex == null) {
			return;
		}
		gitInfoIndex.setLastCommitTreeExpansion(Instant.now());
	}

	@Override
	public void setCommitTreeExpansionNeeded(boolean expansionNeeded) throws StorageException {
		if (gitInfoIndex != null) {
			gitInfoIndex.setCommitTreeExpansionNeeded(expansionNeeded);
		}
	}

	@Override
	public void close() {
		if (repository != null) {
			repository.close();
		}
	}

	@Override
	public boolean isGerritConnection() {
		return false;
	}

	/** Updates the branchPointerIndex from the current Git repository state */
	private void updateBranchPointerIndexFromGitRepository(Map<String, CommitGraphNode> nodesByName)
			throws RepositoryException {
		Map<String, String> branchToShaMap = new HashMap<>();
		try (Git git = new Git(getRepository());
				RevWalk revWalk = new RevWalk(getMainRepository().getRepository())) {
			List<Ref> refs = git.branchList().setListMode(ListBranchCommand.ListMode.ALL).call();

			for (Ref ref : refs) {
				String branchName = ref.getName();
				// Skip remote-tracking refs, only local branches are considered.
				if (branchName.startsWith("refs/remotes/origin/")) {
					continue;
				}

				if (!branchName.startsWith("refs/heads/")) {
					continue;
				}

				branchName = StringUtils.stripPrefix(branchName, "refs/heads/");

				// This excludes a local branch literally named HEAD.
				if (branchName.equals("HEAD")) {
					continue;
				}

				Optional<RevCommit> commit = determineCommitFromRef(ref, revWalk);
				// Only branches whose tip survived filtering into the graph are recorded, and the
				// stored lookup is replaced with this map.
				if (commit.isPresent() && nodesByName.containsKey(commit.get().getName())) {
					branchToShaMap.put(branchName, commit.get().getName());
				}
			}
			branchPointerIndex.storeBranchPointerLookup(branchToShaMap);
		} catch (GitAPIException | IOException | StorageException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	public Long getGerritMinimalCreationTimestamp() {
		return null;
	}
}
