package com.melnevo.index.repository.git;

import com.melnevo.index.repository.git.labeling.GitBranchPrioritizer;
import com.melnevo.index.repository.git.labeling.PathBuildingBranchLabeler;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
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
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.index.option.RepositoryCloneOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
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
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.CommitTimeRevFilter;
import org.eclipse.jgit.transport.RefSpec;

/**
 * Repository connection to a git repository. Builds a commit graph from all
 * relevant refs, labels the commits with branch names and inserts new commits
 * into the commit tree.
 */
public class GitRepositoryConnection extends RepositoryConnectionBase {

	private static final Duration MAXIMUM_TIME_BETWEEN_COMMIT_TREE_EXPANSIONS = Duration.ofHours(1);

	/** The timestamp of the first commit that should be part of the git graph. */
	protected final long startTimestamp;

	/** The timestamp of the last commit that should be part of the git graph. */
	protected final long endTimestamp;

	/** Internal identifier of the project, this connection is running on. */
	private final InternalProjectId projectId;

	/** The working directory of this repository. */
	private final String workingDirectory;

	/** The repository connection. */
	protected final GitMainRepository repository;

	private final boolean includeSubModules;

	private final int subModuleRecursionDepth;

	private final GitUtils.MelnevoGitCredentialsProvider credentials;

	private final GitRepositoryInfoIndex gitInfoIndex;

	private final PostponedRollbackIndex postponedRollbackIndex;

	/**
	 * Last revision passed to {@link #synchronizeIfNecessary(String)}. This is so
	 * that repeated requests for the same revision do not trigger multiple
	 * repository synchronizations.
	 */
	private String lastSynchronizedRevision = null;

	private final GitBranchPrioritizer branchPrioritizer;

	private static final Logger LOGGER = LogManager.getLogger();

	private PathBuildingBranchLabeler branchLabeler;

	/** Create a {@link RepositoryConnectionBase} for a git repository from the parameter objects of a {@link GitRepositoryConnector}. */
	public GitRepositoryConnection(RepositoryConnectorBaseParameterStep baseParameters, GitRepositoryConnectorParameterStep gitParameters, URI repositoryPath, String userName, String password, Optional<GitPrivateKeyOption> privateKeyOption) throws RepositoryException {
		this(baseParameters.getConnectionIdentifier(), baseParameters.getDefaultBranchName(), baseParameters.getCodePatternSupport(), baseParameters.getTestCodePatternSupport(), baseParameters.getStartDateOrRevision(), baseParameters.getEndDateOrRevision(), baseParameters.isBranchingEnabled(), baseParameters.getBranchPatternSupport(), gitParameters.getImportantBranchPatterns(), repositoryPath, userName, password, getCloneDirectory(gitParameters.getServerOptionIndex()), gitParameters.getProjectId(), gitParameters.getInfoIndex(), gitParameters.getPostponedRollbackIndex(), gitParameters.isIncludeSubModules(), gitParameters.getSubModuleRecursionDepth(), privateKeyOption);
	}

	/** Returns the configured folder for repository clones, or {@code null} (the default) if there are no server options. */
	private static String getCloneDirectory(ServerOptionIndex serverOptionIndex) throws RepositoryException {
		if (serverOptionIndex == null) {
			return null;
		}
		try {
			return RepositoryCloneOption.getRepositoryCloneDirectory(serverOptionIndex).toString();
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/** Create a {@link RepositoryConnectionBase} for a git repository. */
	public GitRepositoryConnection(String connectionIdentifier, String defaultBranchName, IncludeExcludeAntPatternSupport codePatternSupport, IncludeExcludeAntPatternSupport testCodePatternSupport, String startDateOrRevision, String endDateOrRevision, boolean branchingEnabled, IncludeExcludeRegexSupport branchPatternSupport, PatternList importantBranchPatterns, URI repositoryPath, String userName, String password, String workingDirectory, InternalProjectId projectId, GitRepositoryInfoIndex gitInfoIndex, PostponedRollbackIndex postponedRollbackIndex, boolean includeSubModules, int subModuleRecursionDepth, Optional<GitPrivateKeyOption> privateKeyOption) throws RepositoryException {
		super(connectionIdentifier, defaultBranchName, codePatternSupport, testCodePatternSupport, startDateOrRevision, endDateOrRevision, branchingEnabled, branchPatternSupport);
		this.credentials = GitUtils.createCredentialsProvider(userName, password, privateKeyOption.map(option -> option.privateKey).orElse(null));
		this.gitInfoIndex = gitInfoIndex;
		this.projectId = projectId;
		this.includeSubModules = includeSubModules;
		this.subModuleRecursionDepth = subModuleRecursionDepth;
		this.workingDirectory = computeWorkingDirectory(workingDirectory);
		this.repository = new GitMainRepository(this, repositoryPath);
		// A start of 1 when none is configured is the earliest timestamp that passes the start
		// filter.
		this.startTimestamp = getTimestampForDateOrRevision(startDateOrRevision, 1);
		this.endTimestamp = getTimestampForEndDateOrRevision(endDateOrRevision, Long.MAX_VALUE);

		branchPrioritizer = new GitBranchPrioritizer(defaultBranchName, importantBranchPatterns);
		this.postponedRollbackIndex = postponedRollbackIndex;
	}

	public boolean includeSubModules() {
		return includeSubModules;
	}

	public InternalProjectId getProjectId() {
		return projectId;
	}

	/** Returns the working directory of this connection. */
	public String getWorkingDirectory() {
		return workingDirectory;
	}

	/** Returns the folder under which the repository (and its submodules) are cloned: the working directory. */
	public Path getCloneDirectory() {
		return Paths.get(workingDirectory);
	}

	/** Returns whether this connection reads a Gerrit repository (whose clones are kept apart); here false. */
	public boolean isGerritConnection() {
		return false;
	}

	/** Returns the minimal creation time of the Gerrit changes that are read, or {@code null} (not Gerrit). */
	public Long getGerritMinimalCreationTimestamp() {
		return null;
	}

	public GitUtils.MelnevoGitCredentialsProvider getCredentials() {
		return credentials;
	}

	/** Returns the repository. */
	Repository getRepository() {
		return repository.getRepository();
	}

	public GitMainRepository getMainRepository() {
		return repository;
	}

	/** Returns the start timestamp. */
	public long getStartTimestamp() {
		return startTimestamp;
	}

	/** Returns the branch prioritizer. */
	public GitBranchPrioritizer getBranchPrioritizer() {
		return branchPrioritizer;
	}

	@Override
	protected Optional<Long> convertRevisionToTimestamp(String revision) throws RepositoryException {
		synchronizeIfNecessary(revision);
		return repository.convertRevisionToTimestamp(revision);
	}

	/**
	 * Return the given working directory or a default if none is given. The default
	 * working directory is the global workspace directory.
	 */
	protected static String computeWorkingDirectory(String workingDirectory) {
		if (StringUtils.isEmpty(workingDirectory)) {
			return FileSystemUtils.getWorkspaceDir().getAbsolutePath();
		}

		return workingDirectory;
	}

	@Override
	public String getLocationDescription() throws RepositoryException {
		return repository.getLocationDescription();
	}

	@Override
	public boolean isCommitTreeExpansionNeeded() throws RepositoryException {
		if (gitInfoIndex == null) {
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
		// Do synchronize repo
		doSynchronize();

		try {
			// This must run before the skip check, because clearing the store also drops the
			// stored ref digest and expansion timestamp. That forces a rebuild after a
			// default-branch change.
			clearGitInfoIndexIfDefaultBranchChanged();

			if (shouldSkipCommitTreeExpansion(commitTree)) {
				return CommitTreeExpansionResult.builder().withFullyExpanded(true).withPerformedActualWork(false).build();
			}

			// An empty tree means indexing starts over, so a stored pre-start root from an earlier
			// run must not narrow or extend the new graph.
			if (commitTree.getAllNodes().isEmpty()) {
				gitInfoIndex.removePreStartRootNode();
			}

			Map<String, String> branchByCommitFromGitInfoIndex = gitInfoIndex
					.getBranchNamesByCommitName();

			Map<String, CommitGraphNode> nodesByName = runPathBuildingAlgorithmAndPersistResults(branchByCommitFromGitInfoIndex,
					commitTree);

			// delete unimportant commits, i.e. cut out all commits that are
			// irrelevant on branches
			filterGitTree(nodesByName);

			// if there were rewritten commits (i.e. force push/rebase/ ...) we
			// need to prune the commit tree from the first inconsistency onwards
			// as it is not a strict superset in this case and can no longer be
			// trusted. We identify an inconsistency as soon as we encounter a
			// commit by name that already is in the commit tree, but has
			// different parents, i.e. is different than the one in git.
			Set<String> existingCommits = checkIfRollbackNeededAndGetExistingCommits(commitTree, nodesByName);

			// add all commits that are not already in the commit tree to the
			// commit tree
			insertNewNodesIntoCommitTree(commitTree, nodesByName, existingCommits);

			if (includeSubModules) {
				repository.initAndSynchronizeSubModules(nodesByName.keySet(), subModuleRecursionDepth);
			}
			// The flag is cleared only for repositories with a remote. Without one, every run
			// keeps expanding.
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

	private void clearGitInfoIndexIfDefaultBranchChanged() throws StorageException {
		if (gitInfoIndex == null) {
			return;
		}

		// If the default branch name has changed, the indexed data is no longer valid, as the new default branch
		// name may start the commit tree on a different node compared to the previous default branch name.
		Optional<String> previousDefaultBranchName = gitInfoIndex.getPreviousDefaultBranchName();
		// With no stored name, this is the first run, and the current name is only recorded. Only
		// a stored name that differs clears the store.
		if (previousDefaultBranchName.isPresent()) {
			if (previousDefaultBranchName.get().equals(defaultBranchName)) {
				return;
			} else {
				gitInfoIndex.clearStore();
			}
		}

		gitInfoIndex.setPreviousDefaultBranchName(defaultBranchName);
	}

	private boolean shouldSkipCommitTreeExpansion(ICommitTree commitTree) throws StorageException, RepositoryException {
		// Once the interval has passed since the last expansion, or none is recorded, expansion is
		// forced even if the stored flag says none is needed.
		boolean shouldExpandBasedOnTimePassed = shouldExpandBasedOnPassedTimeSinceLastExpansion();
		if (shouldExpandBasedOnTimePassed) {
			return false;
		}
		if (!commitTree.isForceExpansionPending() && !isCommitTreeExpansionNeeded()) {
			return true;
		}
		// An empty commit tree is always expanded. Otherwise, expansion is skipped only when the
		// relevant refs hash to the stored digest. The digest check also stores the new digest as
		// a side effect.
		return !commitTree.getAllNodes().isEmpty() && areRepositoryRefsStillTheSame();
	}

	private boolean areRepositoryRefsStillTheSame() throws RepositoryException {
		try {
			List<Ref> allRefs = repository.getRepository().getRefDatabase().getRefs();
			MessageDigest refMD5 = Digester.getMD5();
			for (Ref ref : allRefs) {
				if (!isRelevantRef(ref)) {
					continue;
				}
				// The digest covers ref names and target ids in the order the ref database returns
				// them, so a change in that order also counts as a change. getBytes uses the
				// platform charset.
				refMD5.update(ref.getName().getBytes());
				refMD5.update(ref.getObjectId().getName().getBytes());
			}

			byte[] newRefMD5 = refMD5.digest();
			byte[] previousRefMD5 = gitInfoIndex.getRefsMD5();
			// A missing previous digest counts as changed. The new digest is stored only when it
			// differs, so the first call after a ref change returns false and the next identical
			// call returns true.
			if (previousRefMD5 != null && Arrays.equals(newRefMD5, previousRefMD5)) {
				return true;
			}
			gitInfoIndex.setRefsMD5(newRefMD5);
			return false;
		} catch (IOException | StorageException e) {
			throw new RepositoryException("Problem comparing previous ref md5 against current ref md5.", e);
		}
	}

	public Map<String, CommitGraphNode> runPathBuildingAlgorithmAndPersistResults(Map<String, String> branchByCommitFromGitInfoIndex, ICommitTree commitTree) throws StorageException, RepositoryException {
		boolean hasNoLatestRevisionsByBranchInfo = commitTree.isEmpty();

		Map<String, String> knownBranchNamesByCommitName = branchByCommitFromGitInfoIndex;
		// For an empty tree, stored labels are ignored while building the graph. The same stored
		// map is still handed to the labeler and persisted below, so it is updated in place.
		if (hasNoLatestRevisionsByBranchInfo) {
			knownBranchNamesByCommitName = new HashMap<>();
		}
		Map<String, CommitGraphNode> nodesByName = buildCommitGraph(knownBranchNamesByCommitName);

		Map<String, String> fixedCommitsToBranchName = new HashMap<>();
		for (ICommitTreeNode node : commitTree.getAllNodes()) {
			// Revisions already scheduled in the commit tree keep their branch, together with all
			// their ancestors, so the labeler cannot relabel commits the tree depends on.
			if (!ECommitTreeNodeState.isUnScheduledState(node.getState())) {
				fixNodeAndParents(node, fixedCommitsToBranchName, commitTree);
			}
		}

		branchLabeler = new PathBuildingBranchLabeler(branchByCommitFromGitInfoIndex, fixedCommitsToBranchName, nodesByName,
				branchPrioritizer, this::isBranchNameIncludedOrDefaultBranch, repository);

		// set branches for *all* commits available in git, as we may need to keep commits in the commit tree, which are
		// not relevant for the actual analysis.
		branchLabeler.setBranchLabelsForCommits();

		// this is an extension point for subclasses to implement any additional behavior.
		processLabeledNodes(nodesByName, commitTree);

		// This order matters. Unlabeled heads are removed first, so only the remaining unlabeled
		// inner commits receive anonymous names.
		removeAllHeadCommitsAndParentsWithoutBranchName(nodesByName, branchByCommitFromGitInfoIndex);
		labelCommitsWithAnonymousBranchNames(nodesByName, branchByCommitFromGitInfoIndex);
		gitInfoIndex.persistBranchNamesByCommitName(branchByCommitFromGitInfoIndex);

		return nodesByName;
	}

	private static void fixNodeAndParents(ICommitTreeNode startNode, Map<String, String> fixedCommitsToBranchName, ICommitTree commitTree) {
		Stack<ICommitTreeNode> nodesToFix = new Stack<>();
		nodesToFix.push(startNode);
		while (!nodesToFix.isEmpty()) {
			ICommitTreeNode node = nodesToFix.pop();
			// Nodes reached through several children are recorded once. The first branch name seen
			// wins, and the loop stays finite on shared ancestry.
			if (fixedCommitsToBranchName.containsKey(node.getRevision().getRevision())) {
				continue;
			}

			fixedCommitsToBranchName.put(node.getRevision().getRevision(), node.getRevision().getBranchName());

			for (CommitTreeRevision parentRevision : node.getParentRevisions()) {
				nodesToFix.push(commitTree.getNodeByRevision(parentRevision));
			}
		}
	}

	protected void processLabeledNodes(Map<String, CommitGraphNode> nodesByName, ICommitTree commitTree) throws RepositoryException {
	}

	protected Set<RefSpec> getRefSpecs() throws RepositoryException {
		return Collections.emptySet();
	}

	/**
	 * Build a Git commit graph based on a git repository, including all commits
	 * reachable from the relevant refs.
	 */
	public Map<String, CommitGraphNode> buildCommitGraph(Map<String, String> branchNamesByCommitName) throws RepositoryException {
		Iterable<RevCommit> allCommits = loadAllRelevantCommits();
		Map<String, CommitGraphNode> nodesByName = new HashMap<>();
		for (RevCommit commit : allCommits) {
			CommitGraphNode node = new GitCommitGraphNode(commit);
			nodesByName.put(commit.getName(), node);
		}
		// Nodes are resolved in sorted order so resolution, and any labels it takes from the map,
		// is deterministic across runs.
		for (CommitGraphNode node : CollectionUtils.sort(nodesByName.values())) {
			node.resolve(nodesByName, branchNamesByCommitName);
		}
		return nodesByName;
	}

	/**
	 * Load all commits that are not older than {@link #startTimestamp}, or than the
	 * head commit of HEAD or the default branch if that is older.
	 * <p>
	 * It takes into account if we ever encountered an earlier start timestamp and
	 * configured it as a bases for the index ("pre node"), so that we don't load
	 * commits that are even older than those.
	 */
	private Iterable<RevCommit> loadAllRelevantCommits() throws RepositoryException {
		try {
			RevWalk revWalk = new RevWalk(getRepository());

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

				if (GitUtils.isHeadRef(ref) || GitUtils.getBranchNameFromRef(ref).filter(defaultBranchName::equals).isPresent()) {
					// The window is widened so the tip of HEAD or the default branch is always
					// loaded, even if it is older than the configured start. If the start is 2000
					// and the default branch tip is at 1500, loading begins at 1500.
					minimalTimestamp = Math.min(minimalTimestamp, GitUtils.getCommitTimestamp(commit.get()));
				}

				revWalk.markStart(revWalk.lookupCommit(commit.get()));
				startPointCount++;
			}

			// Zero start points means no relevant ref could be resolved to a commit. An unmarked
			// RevWalk would yield nothing, so this fails early instead.
			if (startPointCount == 0) {
				throw new RepositoryException("No head references found. A previous clone may have failed. Please clean the working directory: " + repository.getLocalDirectory());
			}

			// NOTE: the effect of the following assignment is to return all commits that
			// are at least as new as this timestamp. Thus, the following effectively
			// implements "after", although
			// org.eclipse.jgit.revwalk.filter.CommitTimeRevFilter.after(long) seems wrong at
			// first glance.
			revWalk.setRevFilter(CommitTimeRevFilter.after(minimalTimestamp - 1));
			// The RevWalk itself is returned as the Iterable, so the walk runs only when the
			// caller iterates it. It is never closed here.
			return revWalk;
		} catch (IOException | StorageException e) {
			throw new RepositoryException(e);
		}
	}

	private Optional<RevCommit> determineCommitFromRef(Ref ref, RevWalk revWalk) throws IOException {
		// Peeling can take more than one step for annotated tags. A null result means the ref
		// cannot be resolved, and it is skipped instead of failing the whole load.
		while (!ref.isPeeled()) {
			ref = getRepository().getRefDatabase().peel(ref);

			if (ref == null) {
				return Optional.empty();
			}
		}

		// A peeled object id exists only for annotated tags. For plain refs, the object id is the
		// commit itself.
		ObjectId objectId = ref.getPeeledObjectId();
		if (objectId == null) {
			objectId = ref.getObjectId();
		}

		try {
			// Refs that point to trees or blobs, or to objects missing locally, yield empty so the
			// caller skips them.
			return Optional.of(revWalk.parseCommit(objectId));
		} catch (MissingObjectException | IncorrectObjectTypeException e) {
			// The ref does not point to a commit that can be parsed.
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
		// The earlier of the configured start and any recorded pre-start root is used. That keeps
		// commits back to the pre-start root in the graph once it has been stored.
		return Math.min(startTimestamp, preStartCommitTimestamp.get());
	}

	/**
	 * Checks whether the given ref should be consumed by the given connection.
	 */
	protected boolean isRelevantRef(Ref ref) {
		if (GitUtils.isHeadRef(ref)) {
			return true;
		}
		Optional<String> branchName = GitUtils.getBranchNameFromRef(ref);
		if (branchName.isEmpty()) {
			return false;
		}
		return defaultBranchName.equals(branchName.get())
				|| (branchingEnabled && branchPatternSupport.isIncluded(branchName.get()));
	}

	/**
	 * Removes all head nodes without a branch name, together with their parents
	 * that have no branch name either, and drops them from the given branch names.
	 */
	private static void removeAllHeadCommitsAndParentsWithoutBranchName(Map<String, CommitGraphNode> nodesByName, Map<String, String> branchNamesByCommitName) {
		List<CommitGraphNode> headNodes = CollectionUtils.filter(nodesByName.values(), CommitGraphNode::isHead);
		filterNodes(headNodes, nodesByName, node -> !node.hasBranchNameSet(), CommitGraphNode::getParents,
				node -> branchNamesByCommitName.remove(node.getName()));
	}

	protected void updateLiveBranches(ICommitTree commitTree) throws RepositoryException {
		commitTree.setLiveBranchNames(CollectionUtils.filter(branchLabeler.extractBranchesWithHeadCommit().extractFirstList(), this::isBranchNameIncludedOrDefaultBranch));
	}

	private static void labelCommitsWithAnonymousBranchNames(Map<String, CommitGraphNode> nodesByName, Map<String, String> branchNamesByCommitName) {
		Set<String> existingBranchNames = new HashSet<>(CollectionUtils.map(nodesByName.values(), CommitGraphNode::getBranchName));

		List<CommitGraphNode> nodesWithoutBranch = CollectionUtils.filter(nodesByName.values(), node -> node.getBranchName() == null);

		// Sort by latest commit first, to assign nicer numbers to branches
		nodesWithoutBranch.sort(Comparator.comparingLong(CommitGraphNode::getCommitTimestamp).thenComparing(CommitGraphNode::getName).reversed());

		int anonCounter = 1;
		for (CommitGraphNode node : nodesWithoutBranch) {
			// An earlier iteration may have labeled this node while walking the first-parent chain
			// of a newer node.
			if (node.getBranchName() != null) {
				continue;
			}
			String branchName = null;
			// Numbers already used by existing branch names are skipped. If "_anonymous_1" exists,
			// the next free name is "_anonymous_2". The counter is never reused within a call.
			while (branchName == null || existingBranchNames.contains(branchName)) {
				branchName = "_anonymous_" + anonCounter++;
			}
			// Only the first-parent chain is labeled, up to the first commit that already has a
			// branch. Side parents get their own anonymous names later.
			while (node != null && node.getBranchName() == null) {
				node.setBranchName(branchName);
				branchNamesByCommitName.put(node.getName(), branchName);
				node = node.getFirstParent();
			}
		}
	}

	/**
	 * Removes nodes whose branch is neither included nor the default branch, and
	 * cuts the git tree at root nodes before the start and head nodes after the
	 * end timestamp.
	 */
	protected void filterGitTree(Map<String, CommitGraphNode> nodesByName) throws RepositoryException {
		List<CommitGraphNode> rootNodes = new ArrayList<>();
		List<CommitGraphNode> headNodes = new ArrayList<>();

		// Topological order lets removals run against a consistent graph. A removed node is also
		// dropped from the map, so later steps never see it.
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

		// We also need unfiltered head nodes to determine the head of the default branch later on
		List<CommitGraphNode> unfilteredHeadNodes = new ArrayList<>(headNodes);

		// filter nodes that are root nodes but are not reached anyway because of the
		// start revision
		filterNodes(rootNodes, nodesByName, node -> node.getCommitTimestamp() < startTimestamp && node.isRoot(),
				CommitGraphNode::getSuccessors);
		// filter nodes that are head nodes but are not reached anyway because of the
		// end revision
		filterNodes(headNodes, nodesByName, node -> node.getCommitTimestamp() > endTimestamp && node.isHead(),
				CommitGraphNode::getParents);

		// Restore head node of default branch for uninitialized commit trees
		addDefaultBranchHeadIfNeeded(unfilteredHeadNodes, nodesByName);
	}

	private void addDefaultBranchHeadIfNeeded(List<CommitGraphNode> unfilteredHeadNodes, Map<String, CommitGraphNode> nodesByName) throws RepositoryException {
		try {
			// Try to reuse the previous pre-start root node id
			Optional<String> previousPreStartRootNodeId = gitInfoIndex.getPreStartRootNode();
			if (previousPreStartRootNodeId.isPresent()) {
				// When the old pre-start root is still on the default branch's first-parent line,
				// that line is rebuilt and no new head is chosen.
				if (recreatePreStartNodes(nodesByName, previousPreStartRootNodeId.get(), unfilteredHeadNodes)) {
					return;
				} else {
					// The previous root node is not reachable anymore, so we need to remove it
					gitInfoIndex.removePreStartRootNode();
				}
			}

			// If the tree has no default branch node, just recalculate the default branch head node
			if (nodesByName.values().stream().noneMatch(node -> node.getBranchName().equals(defaultBranchName))) {
				CommitGraphNode headNode = unfilteredHeadNodes.stream()
						.filter(node -> node.getBranchName().equals(defaultBranchName))
						.findFirst().orElseThrow(() -> new RepositoryException("Repository does not contain HEAD commit on default branch"));
				nodesByName.put(headNode.getName(), headNode);
				// The restored head is remembered as the pre-start root, so later runs load
				// history back to it even though it is older than the start timestamp.
				gitInfoIndex.storePreStartRootNode(headNode.getName());
			}
		} catch (StorageException e) {
			throw new RepositoryException("Error when setting default branch head.", e);
		}
	}

	/**
	 * Rebuild the default branch along the first parents from its head down to the
	 * previous preStart root node.
	 *
	 * @param previousPreStartRootNodeCommitId id of the previous preStart root node
	 * @param unfilteredHeadNodes list of unfiltered commit graph nodes, used to determine the head of the default branch.
	 * @return {@code true} if the previous preStart root node is still part of the commit graph.
	 */
	private boolean recreatePreStartNodes(Map<String, CommitGraphNode> nodesByName, String previousPreStartRootNodeCommitId, List<CommitGraphNode> unfilteredHeadNodes) throws RepositoryException {
		Optional<RevCommit> previousPreStartRootNodeCommit = repository.getOptionalCommit(previousPreStartRootNodeCommitId);
		if (previousPreStartRootNodeCommit.isEmpty()) {
			// previous pre start root node is not part of git repository anymore.
			return false;
		}

		// Find the head commit of the default branch
		Optional<CommitGraphNode> defaultBranchHead = unfilteredHeadNodes.stream()
				.filter(node -> node.isHead() && node.getBranchName().equals(defaultBranchName))
				.findFirst();

		if (defaultBranchHead.isEmpty()) {
			// default branch is not part of git repository anymore
			return false;
		}

		Set<RevCommit> nodes = new HashSet<>();
		RevCommit next = repository.getCommit(defaultBranchHead.get().getName());

		nodes.add(next);

		// This walks first parents only. A pre-start root that is reachable only through a merge's
		// second parent is not found, and the check below then throws.
		while (next.getParentCount() > 0 && !next.getName().equals(previousPreStartRootNodeCommit.get().getName())) {
			next = repository.getCommit(next.getParent(0).getName());
			nodes.add(next);
		}

		// This holds when the walk ended at a parentless commit that is not the target. A target
		// that is itself a parentless root passes.
		if (!next.getName().equals(previousPreStartRootNodeCommit.get().getName())) {
			throw new RepositoryException(
					"Could not preserve original pre start root commit. Probably a big/strange structure was committed at once?");
		}

		// The rebuilt nodes are new, unresolved GitCommitGraphNodes labeled with the default
		// branch. They replace any existing map entries with the same names.
		for (RevCommit commit : nodes) {
			CommitGraphNode node = new GitCommitGraphNode(commit);
			node.setBranchName(defaultBranchName);
			nodesByName.put(node.getName(), node);
		}

		return true;
	}

	/** Removes all nodes matching the filter condition. */
	private static void filterNodes(List<CommitGraphNode> baseNodes, Map<String, CommitGraphNode> nodesByName, Predicate<CommitGraphNode> filterCondition, Function<CommitGraphNode, List<CommitGraphNode>> adjacentNodeSupplier) {
		filterNodes(baseNodes, nodesByName, filterCondition, adjacentNodeSupplier, null);
	}

	private static void filterNodes(List<CommitGraphNode> baseNodes, Map<String, CommitGraphNode> nodesByName, Predicate<CommitGraphNode> filterCondition, Function<CommitGraphNode, List<CommitGraphNode>> adjacentNodeSupplier, Consumer<CommitGraphNode> nodeAction) {
		Stack<CommitGraphNode> nodesToProcess = new Stack<>();
		nodesToProcess.addAll(baseNodes);
		while (!nodesToProcess.isEmpty()) {
			CommitGraphNode node = nodesToProcess.pop();
			if (filterCondition.test(node)) {
				// to prevent endless recursion when there are loops with only one old commit we
				// need to retrieve all parents/successors BEFORE removing
				// them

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
	 * Checks all nodes of the commit tree for consistency with the git graph and
	 * throws a {@link RepositoryNeedsRollbackException} if any is inconsistent.
	 * Otherwise returns the names of all commits already in the commit tree.
	 */
	private Set<String> checkIfRollbackNeededAndGetExistingCommits(ICommitTree commitTree, Map<String, CommitGraphNode> nodesByName) throws RepositoryNeedsRollbackException, StorageException {
		Map<String, Long> rollbackTo = new HashMap<>();
		Map<String, String> warningsByBranch = new HashMap<>();
		Set<String> existingCommits = new HashSet<>();

		for (ICommitTreeNode commitNode : commitTree.getAllNodes()) {
			String commitName = commitNode.getRevision().getRevision();
			existingCommits.add(commitName);

			Pair<Boolean, String> isConsistentAndWarning = isConsistent(commitNode, nodesByName.get(commitName));
			if (!isConsistentAndWarning.getFirst()) {
				String branchName = commitNode.getRevision().getBranchName();
				// Each branch keeps the earliest inconsistent timestamp minus one, so the rollback
				// ends just before the first bad commit.
				rollbackTo.merge(branchName, commitNode.getAdjustedTimestamp().getAsLong() - 1, Math::min);
				// The warning is replaced only when this node set the new minimum. Ties overwrite,
				// so the last node with the earliest timestamp supplies the message. The ==
				// compares boxed Longs and so depends on Long caching.
				if (rollbackTo.get(branchName) == commitNode.getAdjustedTimestamp().getAsLong() - 1) {
					warningsByBranch.put(branchName, isConsistentAndWarning.getSecond());
				}
			}
		}

		if (!rollbackTo.isEmpty()) {
			StringBuilder builder = new StringBuilder(
					"Git structure was changed. Probably a force push/rebase has been done:");
			for (String warning : warningsByBranch.values()) {
				builder.append("\n").append(warning);
			}
			String rollbackReason = builder.toString();
			// Only warn if no postponed rollback with the same reason is known yet
			if (!postponedRollbackIndex.hasEntryWithSameReason(rollbackReason)) {
				LOGGER.warn(rollbackReason);
			}

			throw new RepositoryNeedsRollbackException(rollbackReason, rollbackTo);
		}

		return existingCommits;
	}

	/**
	 * Checks whether this commit node is included in the given git node, i.e. has the same branch name and all parents
	 * of the git node are among the parents of the commit tree node.
	 */
	private static Pair<Boolean, String> isConsistent(ICommitTreeNode commitNode, CommitGraphNode gitNode) {
		if (gitNode == null) {
			return Pair.createPair(false,
					"Encountered commit that is not present in the git repository any more: " + commitNode);
		}

		if (!commitNode.getRevision().getBranchName().equals(gitNode.getBranchName())) {
			return Pair.createPair(false, "Branch name inconsistent between commit tree and git: "
					+ commitNode.getRevision() + " Git: " + gitNode.getName() + "@" + gitNode.getBranchName());
		}

		Set<String> commitParents = CollectionUtils.mapToSet(commitNode.getParentRevisions(),
				CommitTreeRevision::getRevision);
		List<String> gitParents = CollectionUtils.map(gitNode.getParents(), CommitGraphNode::getName);
		// This is a subset check, not equality. Extra parents in the commit tree, such as ones
		// added from the latest commit on a branch, stay consistent.
		boolean parentListsEqual = commitParents.containsAll(gitParents);
		String warning = "";
		if (!parentListsEqual) {
			warning = "Parent commits in commit tree do not match parents in git. Commit tree node:"
					+ commitNode + " vs Git: " + gitParents;
		}
		return Pair.createPair(parentListsEqual, warning);
	}

	/**
	 * This goes over all nodes in topological order and inserts those that are not
	 * yet in the commit tree.
	 */
	private static void insertNewNodesIntoCommitTree(ICommitTree commitTree, Map<String, CommitGraphNode> nodesByName, Set<String> existingCommits) {
		// Topological order ensures parents are inserted before their children.
		for (CommitGraphNode node : CommitGraphNode.topSort(nodesByName.values())) {
			if (existingCommits.contains(node.getName())) {
				// we can skip already processed nodes
				continue;
			}

			List<CommitTreeRevision> parentRevisions = CollectionUtils.map(node.getParents(),
					parent -> new CommitTreeRevision(parent.getName(), parent.getBranchName()));
			addParentRevisionsBasedOnLatestCommitOnBranch(commitTree, node, parentRevisions);

			commitTree.addNode(new CommitTreeRevision(node.getName(), node.getBranchName()),
					node.getCommitTimestamp(), parentRevisions, LOGGER::warn);
		}
	}

	/**
	 * Try to improve continuity of the commit tree by explicitly adding the latest commit on the branch as first
	 * parent if not already present. If a different parent on the same branch exists, a warning is logged and the
	 * latest commit is still added.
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

		differentRevisionWithSameBranch.ifPresent(commitTreeRevision -> LOGGER.warn("Attempting to add revision {} as first parent for node {} but already contains a parent revision {} on same branch. Will use the new one, as it is the latest on the branch.", latestCommitTreeRevision, node, commitTreeRevision));

		// The latest commit on the branch becomes the first parent, ahead of any git parent on the
		// same branch.
		parentRevisions.add(0, latestCommitTreeRevision);
	}

	@Override
	public RepositoryChangeSet getChangeSet(CommitTreeRevision revision, CommitTreeRevision parentRevision) throws RepositoryException {
		synchronizeIfNecessary(revision.getRevision());

		RevCommit commit = repository.getCommit(revision.getRevision());
		long commitTimestamp = new GitCommitGraphNode(commit).getCommitTimestamp();

		RepositoryChangeSet changes = new RepositoryChangeSet(revision.getRevision(),
				new CommitDescriptor(revision.getBranchName(), commitTimestamp),
				commit.getAuthorIdent().getName(), commit.getFullMessage(), codePatternSupport, startTimestamp);
		repository.createChangeEntries(commit, repository.getCommit(parentRevision.getRevision()),
				changes, parentRevision.getBranchName(), "", subModuleRecursionDepth);
		return changes;
	}

	@Override
	public Set<String> crawl(CommitTreeRevision revision) throws RepositoryException {
		synchronizeIfNecessary(revision.getRevision());
		return crawl(repository.getCommit(revision.getRevision()));
	}

	/**
	 * Synchronizes the repository if the given revision is not available locally.
	 *
	 * @see #lastSynchronizedRevision
	 */
	private void synchronizeIfNecessary(String revision) throws RepositoryException {
		// A null revision skips synchronization entirely. Repeating the same revision is a no-op,
		// even if it was never found.
		if (revision == null || revision.equals(lastSynchronizedRevision)) {
			return;
		}

		// Some revisions are only available after a non-local synchronization.
		if (repository.getOptionalCommit(revision).isEmpty()) {
			doSynchronize();
		}
		lastSynchronizedRevision = revision;
	}

	public void synchronizeUsingRefSpecs() throws RepositoryException {
		repository.synchronize(getRefSpecs());
	}

	public void doSynchronize() throws RepositoryException {
		synchronizeUsingRefSpecs();
		onSynchronizeSuccessful();
	}

	protected void onSynchronizeSuccessful() throws RepositoryException {
	}

	/**
	 * Returns all files that are available for the commit with the given id.
	 */
	private Set<String> crawl(RevCommit commit) throws RepositoryException {
		return repository.crawl(commit, subModuleRecursionDepth);
	}

	@Override
	public byte[] getContent(String path, CommitTreeRevision revision) throws RepositoryException {
		synchronizeIfNecessary(revision.getRevision());
		return repository.getContent(path, revision.getRevision(), subModuleRecursionDepth)
				.orElseThrow(() -> new RepositoryException("File " + path + " not found for revision " + revision.getRevision()));
	}

	@Override
	public Pair<String, String> getAuthorAndCommitMessage(CommitTreeRevision revision, List<CommitTreeRevision> parentRevisions) throws RepositoryException {
		synchronizeIfNecessary(revision.getRevision());
		RevCommit commit = repository.getCommit(revision.getRevision());
		return new Pair<>(commit.getAuthorIdent().getName(), commit.getFullMessage());
	}

	@Override
	public boolean lastGarbageCollectionWasBefore(Instant threshold) throws StorageException {
		if (gitInfoIndex == null) {
			// Without an info index no garbage collection timestamp is stored.
			return false;
		}

		Optional<Instant> lastGcInstant = gitInfoIndex.getLastGarbageCollectionInstant();
		// When no timestamp is stored, collection counts as overdue.
		return lastGcInstant.map(instant -> instant.isBefore(threshold)).orElse(true);
	}

	@Override
	public void storeGarbageCollectionNow() throws StorageException {
		if (gitInfoIndex == null) {
			// See lastGarbageCollectionWasBefore
			return;
		}
		gitInfoIndex.storeGarbageCollectionTimestamp(Instant.now());
	}

	private boolean shouldExpandBasedOnPassedTimeSinceLastExpansion() throws StorageException {
		if (gitInfoIndex == null) {
			return false;
		}

		Optional<Instant> lastExpansionInstant = gitInfoIndex.getLastCommitTreeExpansion();
		return lastExpansionInstant
				.map(instant -> instant.isBefore(Instant.now().minus(MAXIMUM_TIME_BETWEEN_COMMIT_TREE_EXPANSIONS)))
				.orElse(true);
	}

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

}
