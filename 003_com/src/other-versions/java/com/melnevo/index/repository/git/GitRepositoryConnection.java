package com.melnevo.index.repository.git;

import com.melnevo.index.repository.git.labeling.GitBranchPrioritizer;
import com.melnevo.index.repository.git.labeling.PathBuildingBranchLabeler;

import java.io.IOException;
import java.net.URI;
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
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.repository.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.repository.base.CommitTreeExpansionResult;
import org.solmerio.engine.index.repository.base.RepositoryConnectionBase;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.GitUtils;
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

/** An adapter to git repositories. */
public class GitRepositoryConnection extends RepositoryConnectionBase {

	private static final Logger LOGGER = LogManager.getLogger();
	private static final Duration MAXIMUM_TIME_BETWEEN_COMMIT_TREE_EXPANSIONS = Duration.ofHours(1);

	/** Access information for the git repository. */
	private final GitUtils.MelnevoGitCredentialsProvider credentials;

	private final GitRepositoryInfoIndex gitInfoIndex;

	/** The configured start timestamp. */
	protected final long startTimestamp;

	/** The configured end timestamp. */
	protected final long endTimestamp;

	/** The project ID. */
	private final String projectId;

	/** Working directory to use. */
	private final String workingDirectory;

	/** The main repository. */
	protected final GitMainRepository repository;

	/** Should include Git Submodules */
	private final boolean includeSubModules;

	private final int subModuleRecursionDepth;

	private String lastSynchronizedRevision = null;

	private final GitBranchPrioritizer branchPrioritizer;

	private PathBuildingBranchLabeler branchLabeler;

	public GitRepositoryConnection(String connectionIdentifier, String defaultBranchName, IncludeExcludeAntPatternSupport codePatternSupport, IncludeExcludeAntPatternSupport testCodePatternSupport, String startDateOrRevision, String endDateOrRevision, boolean branchingEnabled, IncludeExcludeRegexSupport branchPatternSupport, PatternList importantBranchPatterns, URI repositoryPath, String userName, String password, String workingDirectory, String projectId, GitRepositoryInfoIndex gitInfoIndex, boolean includeSubModules, int subModuleRecursionDepth, Optional<GitPrivateKeyOption> privateKeyOption) throws RepositoryException {
		super(connectionIdentifier, defaultBranchName, codePatternSupport, testCodePatternSupport, startDateOrRevision,
				endDateOrRevision, branchingEnabled, branchPatternSupport);
		this.credentials = GitUtils.createCredentialsProvider(userName, password,
				privateKeyOption.map(option -> option.privateKey).orElse(null));
		this.gitInfoIndex = gitInfoIndex;
		this.projectId = projectId;
		this.includeSubModules = includeSubModules;
		this.subModuleRecursionDepth = subModuleRecursionDepth;
		this.workingDirectory = computeWorkingDirectory(workingDirectory);
		this.repository = new GitMainRepository(this, repositoryPath);
		// Defaults 1 and Long.MAX_VALUE leave the range unbounded when no start or end is given.
		this.startTimestamp = getTimestampForDateOrRevision(startDateOrRevision, 1L);
		this.endTimestamp = getTimestampForEndDateOrRevision(endDateOrRevision, Long.MAX_VALUE);
		this.branchPrioritizer = new GitBranchPrioritizer(defaultBranchName, importantBranchPatterns);
	}

	public boolean includeSubModules() {
		return includeSubModules;
	}

	/** Getter. */
	public String getProjectId() {
		return projectId;
	}

	/** Returns the working directory */
	public String getWorkingDirectory() {
		return workingDirectory;
	}

	/** Get credentials for this repository */
	public GitUtils.MelnevoGitCredentialsProvider getCredentials() {
		return credentials;
	}

	/** Returns the underlying repository instance. */
	Repository getRepository() {
		return repository.getRepository();
	}

	/** Returns the wrapper around the underlying repository instance. */
	public GitMainRepository getMainRepository() {
		return repository;
	}

	/** Returns the configured start timestamp. */
	public long getStartTimestamp() {
		return startTimestamp;
	}

	public GitBranchPrioritizer getBranchPrioritizer() {
		return branchPrioritizer;
	}

	protected Optional<Long> convertRevisionToTimestamp(String revision) throws RepositoryException {
		synchronizeIfNecessary(revision);
		return repository.convertRevisionToTimestamp(revision);
	}

	/** Returns the working directory to be used */
	protected static String computeWorkingDirectory(String workingDirectory) {
		// A null or empty directory falls back to the workspace directory.
		if (StringUtils.isEmpty(workingDirectory)) {
			return FileSystemUtils.getWorkspaceDir().getAbsolutePath();
		}
		return workingDirectory;
	}

	public String getLocationDescription() throws RepositoryException {
		return repository.getLocationDescription();
	}

	public boolean isCommitTreeExpansionNeeded() throws RepositoryException {
		if (gitInfoIndex == null) {
			// without a gitInfoIndex we always expand
			return true;
		}
		try {
			return gitInfoIndex.isCommitTreeExpansionNeeded();
		} catch (StorageException e) {
			throw new RepositoryException("Reading expansion info failed", e);
		}
	}

	public CommitTreeExpansionResult expandCommitTreeNodes(ICommitTree commitTree) throws RepositoryException {
		doSynchronize();
		try {

			// A changed default branch clears the whole store, labels included, before anything is
			// read from it.
			clearGitInfoIndexIfDefaultBranchChanged();

			if (shouldSkipCommitTreeExpansion(commitTree)) {
				return CommitTreeExpansionResult.builder()
						.withFullyExpanded(true)
						.withPerformedActualWork(false)
						.build();
			}

			// Starting from an empty tree drops any earlier pre-start root, so the start bound is
			// not widened by a stale commit.
			if (commitTree.getAllNodes().isEmpty()) {
				// the expansion starts from scratch, so any previous pre-start root node is dropped
				gitInfoIndex.removePreStartRootNode();
			}
			Map<String, String> branchByCommitFromGitInfoIndex = gitInfoIndex.getBranchNamesByCommitName();

			Map<String, CommitGraphNode> nodesByName =
					runPathBuildingAlgorithmAndPersistResults(branchByCommitFromGitInfoIndex, commitTree);
			filterGitTree(nodesByName);
			Set<String> existingCommits = checkIfRollbackNeededAndGetExistingCommits(commitTree, nodesByName);
			insertNewNodesIntoCommitTree(commitTree, nodesByName, existingCommits);

			if (includeSubModules) {
				repository.initAndSynchronizeSubModules(nodesByName.keySet(), subModuleRecursionDepth);
			}

			// The needed flag is cleared only for repositories with a remote, so those without one
			// keep expanding.
			if (repository.hasRemoteConfiguration()) {
				setCommitTreeExpansionNeeded(false);
			}

			storeLastExpansionTimestamp();

			return CommitTreeExpansionResult.builder()
					.withFullyExpanded(true)
					.withPerformedActualWork(true).build();
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	private void clearGitInfoIndexIfDefaultBranchChanged() throws StorageException {
		if (gitInfoIndex == null) {
			return;
		}
		Optional<String> previousDefaultBranchName = gitInfoIndex.getPreviousDefaultBranchName();
		if (previousDefaultBranchName.isPresent()) {
			// An unchanged name keeps the store; a missing name is only recorded, with nothing
			// cleared.
			if (previousDefaultBranchName.get().equals(defaultBranchName)) {
				return;
			}
			gitInfoIndex.clearStore();
		}
		gitInfoIndex.setPreviousDefaultBranchName(defaultBranchName);
	}

	private boolean shouldSkipCommitTreeExpansion(ICommitTree commitTree) throws StorageException, RepositoryException {
		boolean shouldExpandBasedOnTimePassed = shouldExpandBasedOnPassedTimeSinceLastExpansion();
		// More than an hour since the last expansion forces one, whatever the other flags say.
		if (shouldExpandBasedOnTimePassed) {
			return false;
		}

		if (commitTree.isForceExpansionPending() || isCommitTreeExpansionNeeded()) {
			// An empty commit tree always expands; otherwise a forced or flagged expansion is
			// skipped only when the hashed refs match the stored hash.
			return !commitTree.getAllNodes().isEmpty() && areRepositoryRefsStillTheSame();
		}
		// Neither an hour has passed nor is an expansion pending or needed, so the expansion is
		// skipped.
		return true;

	}

	/**
	 * Compares the current MD5 hash of the refs of the repository to the MD5 hash of the refs when the commit tree was
	 * last persisted and returns true if nothing changed since.
	 */
	public boolean areRepositoryRefsStillTheSame() throws RepositoryException {
		try {
			List<Ref> allRefs = repository.getRepository().getRefDatabase().getRefs();

			MessageDigest refMD5 = Digester.getMD5();
			for (Ref ref : allRefs) {
				if (!isRelevantRef(ref)) {
					continue;
				}

				// Ref name and object id are both hashed, so renaming a ref or moving it to
				// another commit changes the digest.
				refMD5.update(ref.getName().getBytes());
				refMD5.update(ref.getObjectId().getName().getBytes());
			}

			byte[] newRefMD5 = refMD5.digest();
			byte[] previousRefMD5 = gitInfoIndex.getRefsMD5();

			// With no stored hash the refs count as changed, so the first comparison always
			// returns false.
			if (previousRefMD5 != null && Arrays.equals(newRefMD5, previousRefMD5)) {
				return true;
			}

			// The new hash is stored as a side effect, so a second call with unchanged refs
			// returns true.
			gitInfoIndex.setRefsMD5(newRefMD5);
			return false;
		} catch (IOException | StorageException e) {
			throw new RepositoryException("Problem comparing previous ref md5 against current ref md5.", e);
		}
	}

	/**
	 * Builds the commit graph, labels its commits with branch names using the path building algorithm and persists
	 * the resulting branch names in the git info index.
	 */
	public Map<String, CommitGraphNode> runPathBuildingAlgorithmAndPersistResults(Map<String, String> branchByCommitFromGitInfoIndex, ICommitTree commitTree) throws StorageException, RepositoryException {
		boolean hasNoLatestRevisionsByBranchInfo = commitTree.isEmpty();
		// Known labels are only passed to graph building when the commit tree already has content;
		// an empty tree starts labeling from nothing.
		Map<String, String> knownBranchNamesByCommitName = branchByCommitFromGitInfoIndex;
		if (hasNoLatestRevisionsByBranchInfo) {
			knownBranchNamesByCommitName = new HashMap<>();
		}
		Map<String, CommitGraphNode> nodesByName = buildCommitGraph(knownBranchNamesByCommitName);

		// Commits already scheduled in the commit tree keep their branch names so the labeler
		// cannot relabel them.
		Map<String, String> fixedCommitsToBranchName = new HashMap<>();
		for (ICommitTreeNode node : commitTree.getAllNodes()) {
			if(!ECommitTreeNodeState.isUnScheduledState(node.getState())) {
				fixedCommitsToBranchName.put(node.getRevision().getRevision(), node.getRevision().getBranchName());
			}
		}

		branchLabeler = new PathBuildingBranchLabeler(branchByCommitFromGitInfoIndex, fixedCommitsToBranchName, nodesByName, branchPrioritizer, this::isBranchNameIncludedOrDefaultBranch, repository);
		branchLabeler.setBranchLabelsForCommits();

		processLabeledNodes(nodesByName);
		// Removes labels from the map as well, so persisted labels match the graph that remains.
		removeAllHeadCommitsAndParentsWithoutBranchName(nodesByName, branchByCommitFromGitInfoIndex);
		labelCommitsWithAnonymousBranchNames(nodesByName, branchByCommitFromGitInfoIndex);
		// The map passed in is changed in place by the steps above and then persisted.
		gitInfoIndex.persistBranchNamesByCommitName(branchByCommitFromGitInfoIndex);

		return nodesByName;
	}

	/**
	 * Subclasses may override this to process the results of the path building algorithm before final filtering and
	 * anonymous label assignment.
	 */
	protected void processLabeledNodes(Map<String, CommitGraphNode> nodesByName) throws RepositoryException {
		// subclasses may override if necessary
	}

	/**
	 * Subclasses may override and return a non-empty set of ref specs to work with to synchronize the repository before
	 * expanding the commit tree. The set contains the refs that should be synchronized, as ref specs must be specified
	 * to update the local copy with the remote repository.
	 */
	protected Set<RefSpec> getRefSpecs() throws RepositoryException {
		return Collections.emptySet();
	}

	/**
	 * Builds a commit graph from the Git repository cutting off commits before the configured start.
	 */
	public Map<String, CommitGraphNode> buildCommitGraph(Map<String, String> branchNamesByCommitName) throws RepositoryException {
		Iterable<RevCommit> allCommits = loadAllRelevantCommits();

		Map<String, CommitGraphNode> nodesByName = new HashMap<>();

		for (RevCommit commit : allCommits) {
			CommitGraphNode node = new GitCommitGraphNode(commit);
			nodesByName.put(commit.getName(), node);
		}

		// Resolves nodes in sorted order so parent links are built deterministically.
		for (CommitGraphNode node : CollectionUtils.sort(nodesByName.values())) {
			node.resolve(nodesByName, branchNamesByCommitName);
		}
		return nodesByName;
	}

	/**
	 * Loads all commits that are reachable by at least one of the references recognized as relevant by
	 * {@link #isRelevantRef(Ref)}. The time span is limited to the start timestamp, or to the commit timestamp of the
	 * pre-start root node, the head or the default branch head if that is older. Commits that are newer than the
	 * configured end date are loaded as well, as they may have a relevant commit as parent.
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
				// HEAD and the default branch head can pull the lower bound below the configured
				// start, so their heads are loaded even if older than the start.
				if (GitUtils.isHeadRef(ref) || (GitUtils.getBranchNameFromRef(ref).filter(name -> this.defaultBranchName.equals(name)).isPresent())) {
					minimalTimestamp = Math.min(minimalTimestamp, GitUtils.getCommitTimestamp(commit.get()));
				}
				revWalk.markStart(revWalk.lookupCommit(commit.get()));
				startPointCount++;
			}

			// No relevant ref resolved to a commit; an empty walk would otherwise look like an
			// empty history.
			if (startPointCount == 0) {
				throw new RepositoryException("No head references found. A previous clone may have failed. Please clean the working directory: " + repository.getLocalDirectory());
			}

			// -1 to include the commit at the minimal timestamp
			revWalk.setRevFilter(CommitTimeRevFilter.after(minimalTimestamp - 1));
			return revWalk;
		} catch (IOException | StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/** Determines the commit referred to by the given ref. */
	private Optional<RevCommit> determineCommitFromRef(Ref ref, RevWalk revWalk) throws IOException {
		// Annotated tags may need repeated peeling before they reach a commit.
		while (!ref.isPeeled()) {
			ref = getRepository().getRefDatabase().peel(ref);
			if (ref == null) {
				// refs that cannot be peeled (e.g. dangling references) are silently ignored
				return Optional.empty();
			}
		}
		// A peeled ref carries the target in the peeled id; an unpeeled one that needed no peeling
		// carries it in the object id.
		ObjectId objectId = ref.getPeeledObjectId();
		if (objectId == null) {
			objectId = ref.getObjectId();
		}
		try {
			return Optional.of(revWalk.parseCommit(objectId));
		} catch (MissingObjectException | IncorrectObjectTypeException e) {
			// refs that do not point to a parseable commit are ignored
			return Optional.empty();
		}
	}

	/**
	 * Returns the configured start timestamp, or the commit timestamp of the stored pre-start root node if that is
	 * older.
	 */
	private long determineStartTimestamp() throws StorageException {
		Optional<String> preStartCommitId = gitInfoIndex.getPreStartRootNode();
		if (preStartCommitId.isEmpty()) {
			return startTimestamp;
		}
		Optional<Long> preStartCommitTimestamp = GitUtils.getTimestampFromRevision(getRepository(), preStartCommitId.get());
		if (preStartCommitTimestamp.isEmpty()) {
			return startTimestamp;
		}
		// Goes back to the stored pre-start root so its history is loaded again on later
		// expansions.
		return Math.min(startTimestamp, preStartCommitTimestamp.get());
	}

	/**
	 * Default implementation that only considers the head reference and the default branch when branching is disabled.
	 * When branching is enabled, all refs that at least match the branch pattern are considered relevant.
	 */
	protected boolean isRelevantRef(Ref ref) {
		if (GitUtils.isHeadRef(ref)) {
			return true;
		}

		Optional<String> branchName = GitUtils.getBranchNameFromRef(ref);
		if (branchName.isEmpty()) {
			return false;
		}
		// The default branch always counts, even with branching disabled or when the pattern
		// excludes it.
		return defaultBranchName.equals(branchName.get())
				|| (branchingEnabled && branchPatternSupport.isIncluded(branchName.get()));
	}

	/**
	 * Removes all head commits, and transitively their parents, that do not have a branch name set by the path
	 * building algorithm, so we do not compute a diff pointing to a commit that is not a predecessor node in the
	 * commit tree.
	 */
	private static void removeAllHeadCommitsAndParentsWithoutBranchName(Map<String, CommitGraphNode> nodesByName,
																				  Map<String, String> branchNamesByCommitName) {
		List<CommitGraphNode> headNodes = CollectionUtils.filter(nodesByName.values(), CommitGraphNode::isHead);
		filterNodes(headNodes, nodesByName, node -> !node.hasBranchNameSet(), CommitGraphNode::getParents,
				node -> branchNamesByCommitName.remove(node.getName()));
	}

	/** Updates the live branches based on the branches that have a head commit. */
	protected void updateLiveBranches(ICommitTree commitTree) throws RepositoryException {
		commitTree.setLiveBranchNames(CollectionUtils.filter(
				branchLabeler.extractBranchesWithHeadCommit().extractFirstList(), this::isBranchNameIncludedOrDefaultBranch));
	}

	/**
	 * Commits that are not part of a branch are labeled using the format {@code _anonymous_<number>}.
	 */
	private static void labelCommitsWithAnonymousBranchNames(Map<String, CommitGraphNode> nodesByName, Map<String, String> branchNamesByCommitName) {
		Set<String> existingBranchNames = new HashSet<>(CollectionUtils.map(nodesByName.values(), CommitGraphNode::getBranchName));

		List<CommitGraphNode> nodesWithoutBranch = CollectionUtils.filter(nodesByName.values(), node -> node.getBranchName() == null);
		// Newest first, by timestamp then name in reverse, so each anonymous branch starts at a
		// tip and walks back along first parents.
		nodesWithoutBranch.sort(Comparator.comparingLong(CommitGraphNode::getCommitTimestamp).thenComparing(CommitGraphNode::getName).reversed());
		int anonCounter = 1;

		for (CommitGraphNode node : nodesWithoutBranch) {
			if (node.getBranchName() != null) {
				// node may have acquired an anonymous branch name from its descendant
				continue;
			}

			// this node is the commit of a new anonymous branch

			// find a new anonymous branch label which is not yet used
			String branchName = null;
			// Skips counter values already used as branch names, so _anonymous_1 taken by an
			// existing node leads to _anonymous_2.
			while (branchName == null || existingBranchNames.contains(branchName)) {
				branchName = "_anonymous_" + anonCounter++;
			}

			// label the node and walk backwards while nodes do not have a label
			while (node != null && node.getBranchName() == null) {
				node.setBranchName(branchName);
				branchNamesByCommitName.put(node.getName(), branchName);
				node = node.getFirstParent();
			}
		}
	}

	/**
	 * Filters the graph by the included branches and the configured start and end timestamps.
	 */
	private void filterGitTree(Map<String, CommitGraphNode> nodesByName) throws RepositoryException {
		List<CommitGraphNode> rootNodes = new ArrayList<>();
		List<CommitGraphNode> headNodes = new ArrayList<>();

		// filter branches that are not included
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

		// Copied before the end-date filter changes headNodes, so the default branch head is still
		// available if everything on it was cut.
		List<CommitGraphNode> unfilteredHeadNodes = new ArrayList<>(headNodes);

		// cut off commits before start
		filterNodes(rootNodes, nodesByName, node -> node.getCommitTimestamp() < startTimestamp && node.isRoot(),
				CommitGraphNode::getSuccessors);
		// cut off commits after endDate
		filterNodes(headNodes, nodesByName, node -> node.getCommitTimestamp() > endTimestamp && node.isHead(),
				CommitGraphNode::getParents);

		addDefaultBranchHeadIfNeeded(unfilteredHeadNodes, nodesByName);
	}

	/**
	 * Checks whether the default branch head should be added.
	 */
	private void addDefaultBranchHeadIfNeeded(List<CommitGraphNode> unfilteredHeadNodes, Map<String, CommitGraphNode> nodesByName)
			throws RepositoryException {
		try {
			// check if node was added already because we jumped far enough back in time at the beginning to preserve the original root
			Optional<String> previousPreStartRootNodeId = gitInfoIndex.getPreStartRootNode();
			if (previousPreStartRootNodeId.isPresent()) {
				// Once the old pre-start history is found again it is kept, and no extra default
				// branch head is added.
				if (recreatePreStartNodes(nodesByName, previousPreStartRootNodeId.get(), unfilteredHeadNodes)) {
					return;
				}
				// The stored pre-start root can no longer be rebuilt, so it is dropped before a
				// new one may be stored.
				gitInfoIndex.removePreStartRootNode();
			}

			// Every node remaining here has a branch name from labeling, so equals is not called
			// on null.
			if (nodesByName.values().stream().noneMatch(node -> node.getBranchName().equals(this.defaultBranchName))) {
				// default branch disappeared, but we need it as root
				// use the unfiltered head node of the default branch
				CommitGraphNode headNode = unfilteredHeadNodes.stream()
						.filter(node -> node.getBranchName().equals(this.defaultBranchName))
						.findFirst()
						.orElseThrow(() -> new RepositoryException("Repository does not contain HEAD commit on default branch"));
				nodesByName.put(headNode.getName(), headNode);
				// store it as the new pre start root node
				this.gitInfoIndex.storePreStartRootNode(headNode.getName());
			}
		} catch (StorageException e) {
			throw new RepositoryException("Error when setting default branch head.", e);
		}
	}

	/**
	 * Tries to retrieve the current root node and its history until the given pre start root node commit id. If
	 * successful, recreates lost nodes from the commits and returns true as we then retained the original pre start
	 * history and don't have to add the default branch head node. Otherwise, returns false.
	 */
	private boolean recreatePreStartNodes(Map<String, CommitGraphNode> nodesByName, String previousPreStartRootNodeCommitId,
										  List<CommitGraphNode> unfilteredHeadNodes) throws RepositoryException {
		Optional<RevCommit> previousPreStartRootNodeCommit = repository.getOptionalCommit(previousPreStartRootNodeCommitId);
		if (previousPreStartRootNodeCommit.isEmpty()) {
			// the previous pre start root node could not be found locally
			return false;
		}

		Optional<CommitGraphNode> defaultBranchHead = unfilteredHeadNodes.stream()
				.filter(node -> node.isHead() && node.getBranchName().equals(this.defaultBranchName))
				.findFirst();
		if (defaultBranchHead.isEmpty()) {
			// we found no default branch head commit
			return false;
		}

		Set<RevCommit> nodes = new HashSet<>();
		RevCommit next = this.repository.getCommit(defaultBranchHead.get().getName());
		nodes.add(next);
		// we walk along the first parents until we reach the previous pre start root node commit or the beginning of the new root history
		// if we do not have the same pre start root node commit anymore, we do not have it in this set
		while (next.getParentCount() > 0 && !next.getName()
				.equals(previousPreStartRootNodeCommit.get().getName())) {
			next = this.repository.getCommit(next.getParent(0).getName());
			nodes.add(next);
		}
		// Reaching a root commit without meeting the stored commit means the history is no longer
		// identical.
		if (!next.getName().equals(previousPreStartRootNodeCommit.get().getName())) {
			throw new RepositoryException(
					"Could not preserve original pre start root commit. Probably a big/strange structure was committed at once?");
		}
		// we have found the previous pre start root node and added all commits since to nodes
		// we can thus conclude that we still have an identical history with maybe some additional commits at the beginning
		// therefore we want to preserve its content and cut off the part before
		for (RevCommit commit : nodes) {
			CommitGraphNode node = new GitCommitGraphNode(commit);
			node.setBranchName(defaultBranchName);
			nodesByName.put(node.getName(), node);
		}
		return true;
	}

	/**
	 * Remove all nodes that satisfy the filter condition and collect all nodes that can be reached by navigating from
	 * the removed nodes over the adjacent nodes using the given function.
	 */
	private static void filterNodes(List<CommitGraphNode> baseNodes, Map<String, CommitGraphNode> nodesByName,
									Predicate<CommitGraphNode> filterCondition, Function<CommitGraphNode, List<CommitGraphNode>> adjacentNodeSupplier) {
		filterNodes(baseNodes, nodesByName, filterCondition, adjacentNodeSupplier, null);
	}

	/**
	 * Remove all nodes that satisfy the filter condition and collect all nodes that can be reached by navigating from
	 * the removed nodes over the adjacent nodes using the given function.
	 */
	private static void filterNodes(List<CommitGraphNode> baseNodes, Map<String, CommitGraphNode> nodesByName,
									Predicate<CommitGraphNode> filterCondition, Function<CommitGraphNode, List<CommitGraphNode>> adjacentNodeSupplier,
									Consumer<CommitGraphNode> nodeAction) {
		Stack<CommitGraphNode> nodesToProcess = new Stack<>();
		// Works as a stack, so removal goes depth-first along the adjacent nodes of each removed
		// node.
		nodesToProcess.addAll(baseNodes);

		while (!nodesToProcess.isEmpty()) {
			CommitGraphNode node = nodesToProcess.pop();
			if (filterCondition.test(node)) {
				// Neighbours are read before remove() detaches the node, since it may no longer
				// list them after that.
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
	 * If we recognize that a commit in the commit tree is not consistent with the Git structure, we accumulate the
	 * timestamp - 1 which points to the state before that wrong commit. The smallest such timestamp is kept per
	 * branch and a rollback is requested if any inconsistency was found.
	 */
	private static Set<String> checkIfRollbackNeededAndGetExistingCommits(ICommitTree commitTree,
																								 Map<String, CommitGraphNode> nodesByName) throws RepositoryNeedsRollbackException {
		Map<String, Long> rollbackTo = new HashMap<>();
		Map<String, String> warningsByBranch = new HashMap<>();
		Set<String> existingCommits = new HashSet<>();

		for (ICommitTreeNode commitNode : commitTree.getAllNodes()) {
			String commitName = commitNode.getRevision().getRevision();
			existingCommits.add(commitName);
			Pair<Boolean, String> isConsistentAndWarning = isConsistent(commitNode, nodesByName.get(commitName));
			if (!isConsistentAndWarning.getFirst()) {
				String branchName = commitNode.getRevision().getBranchName();
				// Keeps the smallest rollback timestamp per branch. A commit at 1000 and one at
				// 800 on the same branch leave 799.
				rollbackTo.merge(branchName, commitNode.getAdjustedTimestamp().getAsLong() - 1L, Math::min);
				// Compares boxed Long from the map with a primitive, so it unboxes; true only when
				// this node set the branch minimum, so the warning kept is the one for the
				// earliest inconsistent commit.
				if (rollbackTo.get(branchName) == commitNode.getAdjustedTimestamp().getAsLong() - 1) {
					warningsByBranch.put(branchName, isConsistentAndWarning.getSecond());
				}
			}
		}

		if (!rollbackTo.isEmpty()) {
			// at least one inconsistency detected - ask for rollback!
			StringBuilder builder = new StringBuilder(
					"Git structure was changed. Probably a force push/rebase has been done:");
			for (String warning : warningsByBranch.values()) {
				builder.append("\n").append(warning);
			}
			LOGGER.warn(builder.toString());
			throw new RepositoryNeedsRollbackException(builder.toString(), rollbackTo);
		}
		return existingCommits;
	}

	private static Pair<Boolean, String> isConsistent(ICommitTreeNode commitNode, CommitGraphNode gitNode) {
		if (gitNode == null) {
			return Pair.createPair(false,
					"Encountered commit that is not present in the git repository any more: " + commitNode);
		}
		if (!commitNode.getRevision().getBranchName().equals(gitNode.getBranchName())) {
			return Pair.createPair(false, "Branch name inconsistent between commit tree and git: " + commitNode.toString() + " Git: " + gitNode);
		}

		Set<String> commitParents = CollectionUtils.mapToSet(commitNode.getParentRevisions(),
				CommitTreeRevision::getRevision);
		List<String> gitParents = CollectionUtils.map(gitNode.getParents(), CommitGraphNode::getName);

		// Checks only that every git parent is in the commit tree; order and extra commit-tree
		// parents are ignored.
		boolean parentListsEqual = commitParents.containsAll(gitParents);

		// parents do not need to be in the same order. this is only the case for branch points, i.e.
		// commits whose parents are on different branches. since the ordering for such commits is
		// irrelevant when performing diffs, we can simply ignore them here

		String warning = "";
		if (!parentListsEqual) {
			warning = "Parent commits in commit tree do not match parents in git. Commit tree:" +
					commitParents + " vs Git: " + gitParents;
		}
		return Pair.createPair(parentListsEqual, warning);
	}

	private static void insertNewNodesIntoCommitTree(ICommitTree commitTree,
													 Map<String, CommitGraphNode> nodesByName, Set<String> existingCommits) {
		// Topological order puts parents into the tree before their children.
		for (CommitGraphNode node : CommitGraphNode.topSort(nodesByName.values())) {
			if (existingCommits.contains(node.getName())) {
				continue;
			}

			List<CommitTreeRevision> parentRevisions = CollectionUtils.map(node.getParents(),
					parent -> new CommitTreeRevision(parent.getName(), parent.getBranchName()));
			// Ties the new node to the newest commit the tree already has on its branch, so diffs
			// are taken against a predecessor in the tree.
			Optional<String> latestRevision = commitTree.getLatestContainedRevisionForBranch(node.getBranchName());
			if (latestRevision.isPresent()) {
				CommitTreeRevision latestCommitTreeRevision = new CommitTreeRevision(latestRevision.get(), node.getBranchName());
				if (!parentRevisions.contains(latestCommitTreeRevision)) {
					Optional<CommitTreeRevision> differentRevisionWithSameBranch = parentRevisions.stream()
							.filter(revision -> Objects.equals(revision.getBranchName(), node.getBranchName()))
							.findFirst();
					differentRevisionWithSameBranch.ifPresent(commitTreeRevision -> LOGGER
							.error("Attempting to add revision {} as first parent for node {} but already contains a parent revision {} on same branch.",
							latestCommitTreeRevision, node, commitTreeRevision));
					// The latest branch revision goes first so it acts as the first parent.
					parentRevisions.add(0, latestCommitTreeRevision);
				}
			}

			commitTree.addNode(new CommitTreeRevision(node.getName(), node.getBranchName()), node.getCommitTimestamp(),
					parentRevisions, LOGGER::warn);
		}
	}

	public RepositoryChangeSet getChangeSet(CommitTreeRevision revision, CommitTreeRevision parentRevision)
			throws RepositoryException {
		synchronizeIfNecessary(revision.getRevision());

		RevCommit commit = repository.getCommit(revision.getRevision());
		long commitTimestamp = new GitCommitGraphNode(commit).getCommitTimestamp();
		RepositoryChangeSet changes = new RepositoryChangeSet(revision.getRevision(),
				new CommitDescriptor(revision.getBranchName(), commitTimestamp), commit.getAuthorIdent()
				.getName(), commit.getFullMessage(), codePatternSupport, startTimestamp);

		repository.createChangeEntries(commit, repository.getCommit(parentRevision.getRevision()), changes, parentRevision.getBranchName(), "", subModuleRecursionDepth);
		return changes;
	}

	public Set<String> crawl(CommitTreeRevision revision) throws RepositoryException {
		synchronizeIfNecessary(revision.getRevision());
		return crawl(repository.getCommit(revision.getRevision()));
	}

	private void synchronizeIfNecessary(String revision) throws RepositoryException {
		// Calls repeated for the same revision skip the lookup; null never triggers a sync.
		if (revision == null || revision.equals(lastSynchronizedRevision)) {
			return;
		}
		// Fetches only when the commit is missing locally.
		if (repository.getOptionalCommit(revision).isEmpty()) {
			doSynchronize();
		}
		lastSynchronizedRevision = revision;
	}

	/* Calculates ref specs and performs actual repository synchronization. */
	public void synchronizeUsingRefSpecs() throws RepositoryException {
		repository.synchronize(getRefSpecs());
	}

	/**
	 * Synchronizes using {@link #synchronizeUsingRefSpecs()} and additional actions defined in
	 * {@link #onSynchronizeSuccessful()}.
	 */
	public void doSynchronize() throws RepositoryException {
		synchronizeUsingRefSpecs();
		onSynchronizeSuccessful();
	}

	/** Callback to be executed after a successful (initial) repository synchronization. */
	protected void onSynchronizeSuccessful() throws RepositoryException {
		// hook method to be overridden in subclasses
	}

	/**
	 * Crawls the repository at the given commit, including submodules up to the configured recursion depth.
	 */
	private Set<String> crawl(RevCommit commit) throws RepositoryException {
		return repository.crawl(commit, subModuleRecursionDepth);
	}

	@Override
	public byte[] getContent(String path, CommitTreeRevision revision) throws RepositoryException {
		synchronizeIfNecessary(revision.getRevision());
		return repository.getContent(path, revision.getRevision(), subModuleRecursionDepth).orElseThrow(() -> new RepositoryException("File " + path + " not found for revision " + revision.getRevision()));
	}

	public Pair<String, String> getAuthorAndCommitMessage(CommitTreeRevision revision,
														  List<CommitTreeRevision> parentRevisions) throws RepositoryException {
		synchronizeIfNecessary(revision.getRevision());
		RevCommit commit = repository.getCommit(revision.getRevision());
		return new Pair<>(commit.getAuthorIdent().getName(), commit.getFullMessage());
	}

	public boolean lastGarbageCollectionWasBefore(Instant threshold) throws StorageException {
		if (gitInfoIndex == null) {
			return false;
		}
		Optional<Instant> lastGcInstant = gitInfoIndex.getLastGarbageCollectionInstant();
		// No recorded collection counts as overdue.
		return lastGcInstant.map(instant -> instant.isBefore(threshold))
				.orElse(true);
	}

	public void storeGarbageCollectionNow() throws StorageException {
		if (gitInfoIndex == null) {
			return;
		}
		gitInfoIndex.storeGarbageCollectionTimestamp(Instant.now());
	}

	/**
	 * Returns whether a commit tree expansion should be done independent of any other conditions such as file changes
	 * based on how much time has passed since the last commit tree expansion.
	 */
	private boolean shouldExpandBasedOnPassedTimeSinceLastExpansion() throws StorageException {
		if (gitInfoIndex == null) {
			// without a gitInfoIndex we rely on other conditions
			return false;
		}
		Optional<Instant> lastExpansionInstant = gitInfoIndex.getLastCommitTreeExpansion();
		// No recorded expansion forces one.
		return lastExpansionInstant.map(instant -> instant.isBefore(Instant.now().minus(MAXIMUM_TIME_BETWEEN_COMMIT_TREE_EXPANSIONS)))
				.orElse(true);
	}

	/** Stores the timestamp of the commit tree expansion into the Git info index store. */
	private void storeLastExpansionTimestamp() throws StorageException {
		if (gitInfoIndex == null) {
			return;
		}
		gitInfoIndex.setLastCommitTreeExpansion(Instant.now());
	}

	public void setCommitTreeExpansionNeeded(boolean expansionNeeded) throws StorageException {
		if (gitInfoIndex != null) {
			gitInfoIndex.setCommitTreeExpansionNeeded(expansionNeeded);
		}
	}

	public void close() {
		if (repository != null) {
			repository.close();
		}
	}

}
