package com.melnevo.index.repository.git.gerrit;

import com.melnevo.index.repository.git.CommitGraphNode;
import com.melnevo.index.repository.git.GitPrivateKeyOption;
import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryInfoIndex;
import com.melnevo.index.repository.git.gerrit.data.ChangeInfo;
import com.melnevo.index.repository.git.gerrit.data.RevisionInfo;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.index.shared.GitUtils;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.transport.RefSpec;

/**
 * {@link GitRepositoryConnection} for projects that are using Gerrit as a code
 * review.
 */
public class GerritRepositoryConnection extends GitRepositoryConnection {

	/** The refspec pointing at gerrit change refs. */
	private static final String GERRIT_CHANGE_REF_PREFIX = "refs/changes/";

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The git configuration key name for saving the end of the last successful
	 * scan of Gerrit changes. The next scan starts from this timestamp.
	 *
	 * @see #getRefSpecs()
	 */
	private static final String LAST_GERRIT_UPDATE_KEY_NAME = "last-gerrit-update";

	/** The config section name for melnevo specific configurations */
	private static final String MELNEVO_GIT_SECTION_NAME = "melnevo";

	/** Searches for the Change-Id-line. */
	private static final Pattern CHANGE_ID_PATTERN = Pattern.compile("Change-Id:\\s+(\\w[0-9a-fA-F]+)\\b");

	/**
	 * Map to help with detecting duplicate patchsets of a Change which may happen
	 * in older Gerrit repos or if we fetch the same project multiple times and
	 * during the lifetime of one that Gerrit contains more patchsests. To
	 * discriminate we use the commit hash of the commit behind the patchset as
	 * this is accessible easily through jgit and represents a unique hash that is
	 * stored on the Gerrit branch HEAD (e.g. refs/changes/11/124811/112).
	 */
	private final Map<String, GerritCommitInformation> idToNodeInfo = new HashMap<>();

	/**
	 * Map of branches (pseudo-branches from Gerrit) to commit nodes.
	 */
	private final Map<String, List<CommitGraphNode>> branchNameToCommitGraphNodes = new HashMap<>();

	/** URI of the Gerrit instance. */
	private final URI gerritUrl;

	/** Name of the user for authentication against Gerrit. */
	private final String userName;

	/** Password/token of the user for authentication against Gerrit. */
	private final String password;

	/** The way clients should authenticate their requests to Gerrit. */
	private final ERestClientAuthenticationMode authenticationMode;

	/** Cookies sent with the requests to Gerrit. */
	private final List<String> cookieStringList;

	/** The number of seconds we wait for gerrit to answer before aborting a request. */
	private final int readTimeoutSeconds;

	private final String gerritProjectName;

	/** Map of commit hashes to all commit graph nodes contained. */
	private Map<String, CommitGraphNode> nodesByName = null;

	/**
	 * During {@link #getRefSpecs()}, we pre-compute the {@link System#currentTimeMillis()}
	 * we have searched gerrit for relevant changes (includes the {@link #endTimestamp} parameter).
	 * Depending on the validation outcome of this run, we will persist it to the git config
	 * directory (see {@link #onSynchronizeSuccessful()}).
	 */
	private Long potentialLastUpdateTimestamp = null;

	/** We don't want to scan changes that are older than this timestamp */
	private Long minimumCreationTimestamp = null;

	/**
	 * Creates a connection to the repository with the given parameters.
	 * 
	 * @throws URISyntaxException if creating the gerrit url fails
	 */
	public GerritRepositoryConnection(
			String connectionIdentifier, String defaultBranchName, IncludeExcludeAntPatternSupport codePatternSupport,
			IncludeExcludeAntPatternSupport testCodePatternSupport, String startDateOrRevision,
			String endDateOrRevision, boolean branchingEnabled, IncludeExcludeRegexSupport branchPatternSupport,
			PatternList importantBranchPatterns, URI gerritUrl, String userName, String password,
			String workingDirectory, String projectId, String gerritProjectName, GitRepositoryInfoIndex gitInfoIndex,
			boolean includeSubModules, int subModuleRecursionDepth, Optional<GitPrivateKeyOption> privateKeyOption,
			ERestClientAuthenticationMode authenticationMode, List<String> cookieStringList, int readTimeoutSeconds, String minimumCreationDateOrRevision) throws RepositoryException, URISyntaxException {
		super(connectionIdentifier, defaultBranchName, codePatternSupport, testCodePatternSupport, startDateOrRevision,
				endDateOrRevision, branchingEnabled, branchPatternSupport, importantBranchPatterns,
				new URI(StringUtils.ensureEndsWith(gerritUrl.toString(), "/") + gerritProjectName), userName, password,
				workingDirectory, projectId, gitInfoIndex, includeSubModules, subModuleRecursionDepth, privateKeyOption);

		this.gerritUrl = gerritUrl;
		this.userName = userName;
		this.password = password;
		this.authenticationMode = authenticationMode;
		this.cookieStringList = cookieStringList;
		this.readTimeoutSeconds = readTimeoutSeconds;
		this.gerritProjectName = gerritProjectName;

		if (!StringUtils.isEmpty(minimumCreationDateOrRevision)) {
			this.minimumCreationTimestamp = getTimestampForDateOrRevision(minimumCreationDateOrRevision, startTimestamp);
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * This implementation overrides the super implementation and retrieves the ref
	 * specs via the Gerrit REST API.
	 */
	@Override
	protected Set<RefSpec> getRefSpecs() throws RepositoryException {
		Instant startOfGetRefSpecs = Instant.now();

		long scanStartTimestamp = getScanStartTimestamp();
		// Clamp the scan end to now so a future end date never marks changes not yet created as
		// scanned; this value is later persisted as the next scan start.
		long scanEndTimestamp = Math.min(System.currentTimeMillis(), endTimestamp);
		// This happens when the persisted last update or the minimum creation date lies beyond the
		// end date, e.g. start 2000 ms and end 1500 ms; nothing is fetched and no timestamp is
		// stored.
		if (scanStartTimestamp > scanEndTimestamp) {
			LOGGER.warn(
					"Gerrit change scan start {} ({}) is after current scan end {} ({}). Skipping fetch of ref specs.",
					() -> DateUtils.getUiFormattedDateString(scanStartTimestamp), () -> scanStartTimestamp,
					() -> DateUtils.getUiFormattedDateString(scanEndTimestamp), () -> scanEndTimestamp);
			return Collections.emptySet();
		}

		Set<RefSpec> refSpecsToPull;

		try {
			// The REST API does not accept the "a/" prefix on project names.
			String apiReadyProjectName = StringUtils.stripPrefix(gerritProjectName, "a/");

			LOGGER.info("Fetching changes between {} ({}) and {} ({}) for Gerrit project: {}",
					() -> DateUtils.getUiFormattedDateString(scanStartTimestamp), () -> scanStartTimestamp,
					() -> DateUtils.getUiFormattedDateString(scanEndTimestamp), () -> scanEndTimestamp,
					() -> gerritProjectName);

			List<ChangeInfo> changesToPull = createGerritRestClient().getChangesBetween(apiReadyProjectName,
					scanStartTimestamp, scanEndTimestamp);

			refSpecsToPull = calculateRefSpecs(filterIrrelevantChanges(changesToPull, scanStartTimestamp));
		} catch (IOException | ServiceCallException e) {
			throw new RepositoryException("Problem extracting refs for project: " + gerritProjectName, e);
		}

		LOGGER.info(() -> "Searching for refs to fetch from Gerrit took: "
				+ ChronoUnit.MILLIS.between(startOfGetRefSpecs, Instant.now()) + " ms");

		// Set only after all REST calls succeeded, so a failed scan leaves the stored start
		// untouched and the same window is scanned again next time.
		potentialLastUpdateTimestamp = scanEndTimestamp;

		return refSpecsToPull;
	}

	/**
	 * Keeps only changes whose current revision was created strictly after the scan start. With a
	 * minimum creation date, merged and abandoned changes are dropped, and revisions older than
	 * that date are removed in place from each change's revision map.
	 */
	private List<ChangeInfo> filterIrrelevantChanges(List<ChangeInfo> changesToPull, long scanStartTimestamp) {
		Stream<ChangeInfo> changesToFilter = changesToPull.stream();
		if (minimumCreationTimestamp != null) {
			changesToFilter = changesToFilter
					.filter(change -> !"MERGED".equals(change.status) && !"ABANDONED".equals(change.status));
			Instant minimumCreationInstant = Instant.ofEpochMilli(minimumCreationTimestamp);
			// peek mutates the ChangeInfo objects themselves; the removal takes effect only
			// because the stream is collected below, and it runs before the current-revision
			// filter, so a change whose current revision is too old then has no current revision
			// and is dropped.
			changesToFilter = changesToFilter.peek(change -> change.revisions
					.entrySet().removeIf(revisionInfoEntry -> revisionInfoEntry.getValue().getCreationInstant()
							.isBefore(minimumCreationInstant)));
		}
		Instant lastScanInstant = Instant.ofEpochMilli(scanStartTimestamp);
		changesToFilter = changesToFilter.filter(change -> {
			Optional<RevisionInfo> revisionInfo = change.getCurrentRevisionInfo();
			// isAfter is strict, so a revision created exactly at the scan start is excluded.
			return revisionInfo.filter(info -> info.getCreationInstant().isAfter(lastScanInstant)).isPresent();
		});
		return changesToFilter.collect(Collectors.toList());
	}

	@Override
	protected void onSynchronizeSuccessful() throws RepositoryException {
		super.onSynchronizeSuccessful();

		// Null when getRefSpecs was not called or returned early, so no scan window is recorded.
		if (potentialLastUpdateTimestamp == null) {
			return;
		}

		try {
			// we only save the time after the endtimestamp here, after we are sure that we have successfully
			// processed our remaining statements in synchronize(), to avoid accidentally saving the timestamp
			// of a changeset we had/still might have issues with fetching the code.
			LOGGER.info("Persisting last update for Gerrit changes: {} ({})",
					() -> DateUtils.getUiFormattedDateString(potentialLastUpdateTimestamp),
					() -> potentialLastUpdateTimestamp);

			StoredConfig config = repository.getRepository().getConfig();
			config.setLong(MELNEVO_GIT_SECTION_NAME, null, LAST_GERRIT_UPDATE_KEY_NAME,
					potentialLastUpdateTimestamp);
			// Persisting to the repository's git config makes the next scan start survive
			// restarts; see getScanStartTimestamp.
			config.save();
		} catch (IOException e) {
			throw new RepositoryException("Problem persisting config.", e);
		}

	}

	/**
	 * Creates the set of ref specs containing one entry each for every patchset of
	 * every change. If one patchset of a change is already contained in the local
	 * repo because of a fetch during a previous analysis, we skip adding the
	 * remaining patchsets of this change.
	 */
	private Set<RefSpec> calculateRefSpecs(List<ChangeInfo> changesToPull) throws IOException {
		LOGGER.debug(() -> "Computing ref specs based on  " + changesToPull.size() + " change infos from Gerrit: " + changesToPull);

		Set<RefSpec> refSpecsToPull = new HashSet<>();

		for (ChangeInfo changeInfo : changesToPull) {
			// extract last two digits from the change number and
			// make sure it has at least two digits by adding leading 0s (e.g. 01, 21, 58)
			String bucketNumber = String.format("%02d", changeInfo.number);
			bucketNumber = bucketNumber.substring(bucketNumber.length() - 2);
			String refBaseString = GERRIT_CHANGE_REF_PREFIX + bucketNumber + "/" + changeInfo.number + "/";
			Optional<RevisionInfo> revisionInfo = changeInfo.getCurrentRevisionInfo();
			// Changes without a current revision are skipped entirely, even if other revisions
			// remain.
			if (revisionInfo.isEmpty()) {
				continue;
			}
			for (final RevisionInfo revision : changeInfo.revisions.values()) {
				// Example: "refs/changes/60/123460/34"
				final String patchSetRef = refBaseString + revision.number;
				// The break relies on the revision map's iteration order; any patchset already
				// present locally stops the remaining patchsets of this change from being added.
				if (this.repository.getRepository().exactRef(patchSetRef) != null) {
					// If a previous analysis fetched one patchset of this change, skip the rest
					// at this point. We assume that patchsets can not be removed from Gerrit.
					break;
				}
				// The leading "+" allows a forced, non-fast-forward update of the local ref.
				final RefSpec refSpec = new RefSpec(
						"+" + patchSetRef + ":" + patchSetRef);
				refSpecsToPull.add(refSpec);
			}
		}
		return refSpecsToPull;
	}

	/** {@inheritDoc} */
	@Override
	protected void processLabeledNodes(Map<String, CommitGraphNode> nodesByName) throws RepositoryException {
		this.nodesByName = nodesByName;
		// Order matters: the maps must be filled before pruning, branches are labelled before
		// linearizing, and virtual merges use the linearized branch lists.
		fillIdToNodeInfoMap();

		// first, we remove the otherwsie consistently added nodes based on Gerrit merges (Local State + Destination
		// Branch) from the graph
		removeInconsistentNodesFromGraph();
		// now we build out the local copy of the branches as indicated by Gerrit
		buildAndLabelReviewBranches();
		linearizeReviewBranches();

		createVirtualMergeCommits();
	}

	/** Reads the current map of Gerrit branch names with their HEAD and fills it into a HashMap. */
	private void fillIdToNodeInfoMap() throws RepositoryException {
		idToNodeInfo.clear();

		for (GerritCommitInformation gerritCommitInformation : GerritUtils
				.parseChangeReferences(this.repository.getChangeRefs())) {
			String commitHash = gerritCommitInformation.getCommitHash();
			// The first ref seen for a commit hash wins; later duplicates are only logged.
			if (idToNodeInfo.containsKey(commitHash)) {
				LOGGER.warn("Found multiple review branches for " + commitHash + ". New: "
						+ gerritCommitInformation.getBranchName() + ", Existing: "
						+ idToNodeInfo.get(commitHash).getBranchName() + ". Skipping new one.");
				continue;
			}
			idToNodeInfo.put(commitHash, gerritCommitInformation);
		}
	}

	/**
	 * Returns a list of virtual branches (this is a mapping for Gerrit branches).
	 *
	 * @return the list of Gerrit branches
	 */
	public List<String> getVirtualBranches() throws RepositoryException {
		return CollectionUtils.map(
				GerritUtils.parseChangeReferences(this.repository.getChangeRefs()),
				GerritCommitInformation::getBranchName);
	}

	/**
	 * Removes Gerrit commits without a proper (non-anonymous) branch name from the
	 * graph, since they would result in incorrect revision timelines. Their parents
	 * and successors are connected directly to each other.
	 */
	private void removeInconsistentNodesFromGraph() {
		final Set<CommitGraphNode> nodesToRemove = new HashSet<>();
		for (Map.Entry<String, CommitGraphNode> entry : this.nodesByName
				.entrySet()) {
			CommitGraphNode node = entry.getValue();
			String branchName = node.getBranchName();

			// if the node is found in the Gerrit map, use Gerrit's branch name instead
			if (idToNodeInfo.containsKey(node.getName())) {
				branchName = idToNodeInfo.get(node.getName()).getBranchName();
			}

			// A node is removed only when it carries a Change-Id and has no usable branch name
			// (empty or anonymous); '&&' binds tighter than '||'.
			if (!StringUtils.isEmpty(branchName) && !GitUtils.isAnonymousBranchName(branchName) || !isGerritCommit(node)) {
				continue;
			}

			removeNodeFromAndAdjustParentsAndSuccessors(node);

			nodesToRemove.add(node);
		}

		// only remove after the above iteration to avoid modifying the map while iterating it
		for (CommitGraphNode gitCommitGraphNode : nodesToRemove) {
			this.nodesByName.remove(gitCommitGraphNode.getName());
		}
	}

	/**
	 * Removes a given node from the graph and replaces the node in all parent/child relations with its
	 * opposed counterpart.
	 */
	private static void removeNodeFromAndAdjustParentsAndSuccessors(CommitGraphNode node) {
		List<CommitGraphNode> successors = node.getSuccessors();
		for (CommitGraphNode successor : successors) {
			// Successors take over the removed node's parents and the parents its successors, so
			// ancestry stays connected across the gap.
			successor.replaceParent(node, node.getParents());
		}

		for (CommitGraphNode parent : node.getParents()) {
			parent.replaceSuccessor(node, node.getSuccessors());
		}
	}

	/**
	 * Labels nodes that belong to a Gerrit change with the review branch name (if
	 * they have no branch name yet) and collects the nodes of each review branch.
	 */
	private void buildAndLabelReviewBranches() {
		this.branchNameToCommitGraphNodes.clear();

		for (CommitGraphNode node : this.nodesByName.values()) {
			String commitHash = extractCommitHash(node);
			if (!idToNodeInfo.containsKey(commitHash)) {
				// not containing a reviewed change
				continue;
			}

			String reviewBranchName = idToNodeInfo.get(commitHash).getBranchName();
			// An existing branch name is kept; only unlabelled nodes get the review branch name.
			if (!node.hasBranchNameSet()) {
				node.setBranchName(reviewBranchName);
			}

			if (!GerritUtils.isGerritBranch(node.getBranchName())) {
				continue;
			}

			// Grouped under the review branch name even when the node kept a different name that
			// still counts as a Gerrit branch.
			this.branchNameToCommitGraphNodes.computeIfAbsent(reviewBranchName, x ->
					new ArrayList<>()).add(node);
		}
	}

	private void linearizeReviewBranches() {
		this.branchNameToCommitGraphNodes.values().forEach(this::linearizeReviewBranch);
	}

	/**
	 * Make sure the Patch Sets in the Gerrit change are evenly distributed in a
	 * linear path and each Patch Set builds on the previous Patch Set only.
	 */
	private void linearizeReviewBranch(List<CommitGraphNode> nodesToLinearize) {
		// Every node here came from idToNodeInfo, so the lookup is not null; sorting by patch set
		// number gives the chain order.
		nodesToLinearize.sort(Comparator.comparingInt(node -> idToNodeInfo.get(node.getName()).getPatchSetNumber()));

		Optional<GerritCommitGraphNode> lastEncounteredNode = Optional.empty();
		for (CommitGraphNode gitCommitGraphNode : nodesToLinearize) {
			// The replacement node is stored under the same hash, so later lookups through
			// nodesByName see the Gerrit variant.
			GerritCommitGraphNode gerritCommitGraphNode = GerritCommitGraphNode.replaceWithGerritNode(gitCommitGraphNode);

			this.nodesByName.put(extractCommitHash(gitCommitGraphNode), gerritCommitGraphNode);
			// Each patch set gets its predecessor as first parent, forming a linear chain.
			lastEncounteredNode.ifPresent(gerritCommitGraphNode::addAsFirstParent);

			lastEncounteredNode = Optional.of(gerritCommitGraphNode);
		}

		removeSharedParentsOnReviewBranch(
				// the nodes were replaced with their Gerrit variants above, so look up the current ones
				CollectionUtils.map(nodesToLinearize, node -> this.nodesByName.get(extractCommitHash(node))));
	}

	/**
	 * Removes the parents a patch set shares with its previous patch set, so that
	 * each patch set only builds on its predecessor.
	 */
	private static void removeSharedParentsOnReviewBranch(List<CommitGraphNode> orderedNodesToLinearize) {
		// each step compares a node with its predecessor, so we stop at index 1
		for (int i = orderedNodesToLinearize.size() - 1; i > 0; i--) {
			CommitGraphNode currentNode = orderedNodesToLinearize.get(i);
			CommitGraphNode parentNode = orderedNodesToLinearize.get(i - 1);
			// Walks from the end so each node is compared with its predecessor's parents as they
			// were, since removal only touches the later node.
			CollectionUtils.intersectionSet(currentNode.getParents(), parentNode.getParents())
					.forEach(currentNode::removeParent);
		}
	}

	/**
	 * Processes the graph for every {@link CommitGraphNode} and
	 * create virtual merge commits.
	 */
	private void createVirtualMergeCommits() {
		for (Map.Entry<String, CommitGraphNode> entry : this.nodesByName.entrySet()) {
			CommitGraphNode node = entry.getValue();
			String branchName = node.getBranchName();
			if (!shouldCreateVirtualMerge(node, branchName)) {
				continue;
			}

			GerritCommitInformation gerritCommitInformation = this.idToNodeInfo.get(entry.getKey());
			if (gerritCommitInformation == null) {
				continue;
			}

			branchName = gerritCommitInformation.getBranchName();
			List<CommitGraphNode> reviewBranchNodes = branchNameToCommitGraphNodes.get(branchName);

			if (CollectionUtils.isNullOrEmpty(reviewBranchNodes)) {
				continue;
			}

			createVirtualMergeCommitOnNode(node, reviewBranchNodes);
		}

	}

	private static boolean shouldCreateVirtualMerge(CommitGraphNode node, String branchName) {
		// Only single-parent Gerrit commits on a non-review branch qualify, e.g. a change already
		// landed on its destination branch.
		return !StringUtils.isEmpty(branchName) && isGerritCommit(node)
				&& node.getParents().size() == 1 && !GerritUtils.isGerritBranch(branchName);
	}

	private void createVirtualMergeCommitOnNode(CommitGraphNode node, List<CommitGraphNode> reviewBranchNodes) {
		GerritCommitGraphNode gerritCommitGraphNode = GerritCommitGraphNode.replaceWithGerritNode(node);

		// This also updates the node in our working copy for the review branch logic below
		this.nodesByName.put(extractCommitHash(node), gerritCommitGraphNode);

		// Patch set numbers start at 1, so patch set n maps to list index n - 2, the previous
		// patch set; patch set 1 gives -1 and has no candidate parent.
		int previousNodeIndex = idToNodeInfo.get(node.getName()).getPatchSetNumber() - 2;

		if (previousNodeIndex < 0) {
			LOGGER.warn("Did not find a potential parent for " + node.getName());
			return;
		}
		if (previousNodeIndex >= reviewBranchNodes.size()) {
			// Clamped to the last review node when fewer patch sets were fetched than the number
			// suggests, e.g. patch set 9 with 3 nodes uses index 2.
			previousNodeIndex = reviewBranchNodes.size() - 1;
		}

		// The cast holds because linearizeReviewBranch already replaced every review branch node
		// with a GerritCommitGraphNode.
		GerritCommitGraphNode latestGerritReviewCommit = (GerritCommitGraphNode) this.nodesByName.get(
				extractCommitHash(reviewBranchNodes.get(previousNodeIndex)));
		latestGerritReviewCommit.addSuccessor(gerritCommitGraphNode);
		gerritCommitGraphNode.addNewParent(latestGerritReviewCommit);
	}

	private static boolean isGerritCommit(CommitGraphNode node) {
		return !GerritRepositoryConnection.extractChangeId(
				node.getCommitMessage()).isEmpty();
	}

	private static String extractCommitHash(CommitGraphNode gitCommitGraphNode) {
		return gitCommitGraphNode.getName();
	}


	/**
	 * Extracts the Change-Id of a commit message given by a Gerrit review. Returns
	 * an empty {@link Optional} if no Change-Id was found.
	 */
	public static Optional<String> extractChangeId(String commitMessage) {
		// find() matches anywhere in the message, so the first Change-Id line counts, not only a
		// trailer at the end.
		Matcher matcher = CHANGE_ID_PATTERN.matcher(commitMessage);
		if (matcher.find()) {
			return Optional.of(matcher.group(1));
		}
		return Optional.empty();
	}

	/** Creates a new {@link GerritRestClient} */
	private GerritRestClient createGerritRestClient() {
		return new GerritRestClient(this.gerritUrl.toString(), this.userName, this.password,
				cookieStringList, readTimeoutSeconds, authenticationMode);
	}

	/**
	 * Reads the git config data to figure out whether we need to limit the range of changes we update
	 * from the previously known last update timestamp of a changeset we have rather than the project creation date.
	 * If minimumCreationTime is set, it will act as a lower bound for the whole process to avoid processing
	 * changes that do not belong to the project.
	 */
	private long getScanStartTimestamp() {
		// A persisted last update replaces this lower bound completely, since getLong only falls
		// back to it when the key is absent.
		long minimumScanTimestamp = startTimestamp;
		if (minimumCreationTimestamp != null) {
			minimumScanTimestamp = Math.max(startTimestamp, minimumCreationTimestamp);
		}

		StoredConfig gitConfig = this.repository.getRepository().getConfig();
		return gitConfig.getLong(MELNEVO_GIT_SECTION_NAME, LAST_GERRIT_UPDATE_KEY_NAME,
				minimumScanTimestamp);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * This implementation includes Gerrit refs.
	 */
	@Override
	protected boolean isRelevantRef(Ref ref) {
		// Change refs are accepted here even when the base class would filter them out, so fetched
		// patchsets stay visible.
		if (!ref.getName().isEmpty()
				&& ref.getName().startsWith(GERRIT_CHANGE_REF_PREFIX)) {
			return true;
		}
		return super.isRelevantRef(ref);
	}
}
