package com.melnevo.index.repository.git.gerrit;

import com.melnevo.index.merge_request.EMergeRequestStatus;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.merge_request.MergeRequestProvider;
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
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.run.PostponedRollbackIndex;
import com.melnevo.index.repository.git.GitUtils;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.transport.RefSpec;

/**
 * A connection to a gerrit repository.
 */
public class GerritRepositoryConnection extends GitRepositoryConnection {

	/**
	 * All gerrit patch set branch references start with this reference name.
	 */
	private static final String GERRIT_CHANGE_REF_PREFIX = "refs/changes/";

	/**
	 * Local logger instance.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The config key name of the last gerrit update timestamp.
	 */
	private static final String LAST_GERRIT_UPDATE_KEY_NAME = "last-gerrit-update";

	/**
	 * Files-changed limit for commits from Gerrit.
	 */
	private static final int MAX_GERRIT_FILES_CHANGED_PER_COMMIT = Integer
			.getInteger(EFeatureToggle.GERRIT_PATCHSET_MAX_FILES_CHANGED_FILTER_COUNT.getId(), 1000);

	/**
	 * The git config section name for melnevo internal config.
	 */
	private static final String MELNEVO_GIT_SECTION_NAME = "melnevo";

	/**
	 * URL to the gerrit instance.
	 */
	private final URI gerritUrl;

	/**
	 * The user name used when accessing the REST API.
	 */
	private final String userName;

	/**
	 * The password used when accessing the REST API.
	 */
	private final String password;

	/**
	 * Authentication mode.
	 */
	private final ERestClientAuthenticationMode authenticationMode;

	/**
	 * The cookies sent with the REST requests, in the format of {@link GerritRestClient}.
	 */
	private final List<String> cookieStringList;

	/**
	 * The number of seconds that the client should wait for data to be sent from the server before timing out.
	 */
	private final int readTimeoutSeconds;

	/**
	 * The name of the gerrit project.
	 */
	private final String gerritProjectName;

	/**
	 * The last gerrit update timestamp. This may be temporary and only persisted on {@link #onSynchronizeSuccessful()}.
	 */
	private Long potentialLastUpdateTimestamp = null;

	/**
	 * The minimum time stamp that we attempt to find relevant changes for.
	 * <p>
	 * This may be <code>null</code>.
	 */
	private Long minimumCreationTimestamp = null;

	/**
	 * Whether to fetch merged changes.
	 */
	private final boolean fetchMergedChanges;

	/**
	 * How to find the merge request the revision corresponds to
	 */
	private final MergeRequestIndex mergeRequestIndex;

	/**
	 * Constructor.
	 *
	 * @param connectionIdentifier          identifier of the connection as passed to the connector's constructor in the
	 *                                      project configuration
	 * @param defaultBranchName             see {@link AGitWorkingDirectoryRepositoryConnector}
	 * @param codePatternSupport            see {@link AGitWorkingDirectoryRepositoryConnector}
	 * @param testCodePatternSupport        see {@link AGitWorkingDirectoryRepositoryConnector}
	 * @param startDateOrRevision           see {@link AGitWorkingDirectoryRepositoryConnector}
	 * @param endDateOrRevision             see {@link AGitWorkingDirectoryRepositoryConnector}
	 * @param branchingEnabled              see {@link AGitWorkingDirectoryRepositoryConnector}
	 * @param branchPatternSupport          see {@link AGitWorkingDirectoryRepositoryConnector}
	 * @param importantBranchPatterns       see {@link AGitWorkingDirectoryRepositoryConnector}
	 * @param workingDirectory              see {@link AGitWorkingDirectoryRepositoryConnector}
	 * @param mergeRequestIndex             see {@link MergeRequestIndex}
	 *
	 * @param gerritUrl                     URL to the gerrit instance.
	 * @param gerritProjectName             the name of the gerrit project.
	 * @param includeSubModules             see {@link #includeSubModules}
	 * @param subModuleRecursionDepth       see {@link #subModuleRecursionDepth}
	 * @param privateKeyOption              see {@link GitPrivateKeyOption}
	 * @param authenticationMode            authentication mode
	 * @param cookieStringList              the cookies sent with the REST requests, in the format of
	 *                                      {@link GerritRestClient}
	 * @param readTimeoutSeconds            the number of seconds that the client should wait for data to be sent from
	 *                                      the server before timing out
	 * @param minimumCreationDateOrRevision the minimum time stamp (the revisions must be newer than it) that we attempt
	 *                                      to find relevant changes for. Should be provided as date (UTC, format
	 *                                      yyyy-MM-dd HH:mm:ss) or as revision pattern (like <code>COMMIT-SHA^</code>).
	 *                                      May be <code>null</code> or empty to not filter for creation date.
	 */
	public GerritRepositoryConnection(String connectionIdentifier, String defaultBranchName,
			IncludeExcludeAntPatternSupport codePatternSupport,
			IncludeExcludeAntPatternSupport testCodePatternSupport, String startDateOrRevision,
			String endDateOrRevision, boolean branchingEnabled,
			IncludeExcludeRegexSupport branchPatternSupport, PatternList importantBranchPatterns, URI gerritUrl,
			String userName, String password, String workingDirectory, InternalProjectId projectId,
			String gerritProjectName, GitRepositoryInfoIndex gitInfoIndex,
			PostponedRollbackIndex postponedRollbackIndex, MergeRequestIndex mergeRequestIndex, boolean includeSubModules,
			int subModuleRecursionDepth, Optional<GitPrivateKeyOption> privateKeyOption,
			ERestClientAuthenticationMode authenticationMode, List<String> cookieStringList, int readTimeoutSeconds,
			String minimumCreationDateOrRevision, boolean fetchMergedChanges)
			throws RepositoryException, URISyntaxException {
		super(connectionIdentifier, defaultBranchName, codePatternSupport, testCodePatternSupport, startDateOrRevision,
				endDateOrRevision, branchingEnabled, branchPatternSupport, importantBranchPatterns,
				new URI(StringUtils.ensureEndsWith(gerritUrl.toString(), "/") + gerritProjectName), userName,
				password, workingDirectory, projectId, gitInfoIndex, postponedRollbackIndex,
				includeSubModules, subModuleRecursionDepth, privateKeyOption);
		this.mergeRequestIndex = mergeRequestIndex;
		this.gerritUrl = gerritUrl;
		this.userName = userName;
		this.password = password;
		this.authenticationMode = authenticationMode;
		this.cookieStringList = cookieStringList;
		this.readTimeoutSeconds = readTimeoutSeconds;

		this.gerritProjectName = gerritProjectName;
		this.fetchMergedChanges = fetchMergedChanges;
		if (!StringUtils.isEmpty(minimumCreationDateOrRevision)) {
			minimumCreationTimestamp = getTimestampForDateOrRevision(minimumCreationDateOrRevision, startTimestamp);
		}

		// Without this include pattern, branches named "gerrit/..." could be excluded by the
		// user's branch pattern.
		this.branchPatternSupport.addIncludePattern("gerrit/.*");
	}

	@Override
	protected void updateLiveBranches(ICommitTree commitTree) throws RepositoryException {
		/*
		  Gerrit branches are considered to be anonymous by the commit tree and are therefore not considered to be live
		  by super.updateLiveBranches. We make exception by adding them here explicitly.
		 */
		super.updateLiveBranches(commitTree);
		// The list is copied so Gerrit branch names can be appended to the live branches the
		// superclass already set.
		List<String> liveBranchNames = new ArrayList<>(commitTree.getLiveBranchNames());
		commitTree.getAllKnownBranchNames().stream()
				.filter(GerritUtils::isGerritBranch)
				.forEach(liveBranchNames::add);
		commitTree.setLiveBranchNames(liveBranchNames);
	}

	/**
	 * Calculate which ref specs need to be pulled from Gerrit to get the new changes.
	 */
	@Override
	protected Set<RefSpec> getRefSpecs() throws RepositoryException {
		Instant startOfGetRefSpecs = Instant.now();
		long scanStartTimestamp = getScanStartTimestamp();
		// The window never extends past the configured end timestamp or past the current time.
		long scanEndTimestamp = Math.min(System.currentTimeMillis(), endTimestamp);
		// This happens when the persisted last update or the minimum creation timestamp lies after
		// the end of the window; nothing is fetched and the stored timestamp stays unchanged.
		if (scanStartTimestamp > scanEndTimestamp) {
			LOGGER.warn("Gerrit change scan start {} ({}) is after current scan end {} ({}). " +
							"Skipping fetch of ref specs.", () -> DateUtils.getUiFormattedDateString(scanStartTimestamp),
					() -> scanStartTimestamp, () -> DateUtils.getUiFormattedDateString(scanEndTimestamp),
					() -> scanEndTimestamp);
			return Collections.emptySet();
		}

		Set<RefSpec> refSpecsToPull;
		try {
			// The REST API expects the project name without the "a/" prefix that the git URL may
			// carry.
			String apiReadyProjectName = StringUtils.stripPrefix(gerritProjectName, "a/");

			LOGGER.info("Fetching changes between {} ({}) and {} ({}) for Gerrit project: {}",
					() -> DateUtils.getUiFormattedDateString(scanStartTimestamp), () -> scanStartTimestamp,
					() -> DateUtils.getUiFormattedDateString(scanEndTimestamp), () -> scanEndTimestamp,
					() -> gerritProjectName);
			List<ChangeInfo> changesToPull =
					createGerritRestClient().getChangesBetween(apiReadyProjectName, scanStartTimestamp, scanEndTimestamp);
			LOGGER.debug(() -> "Fetched " + changesToPull.size() + " change infos from Gerrit: " + changesToPull);

			// Merge request statuses are updated from all fetched changes, before abandoned and
			// merged ones are filtered out of the fetch.
			updateStatusOfExistingMergeRequests(changesToPull, scanStartTimestamp);

			refSpecsToPull = calculateRefSpecs(
					filterIrrelevantChanges(changesToPull, scanStartTimestamp));

			LOGGER.debug(() -> "Pulling " + refSpecsToPull.size() + " ref specs from Gerrit: " + refSpecsToPull);
		} catch (IOException | ServiceCallException | StorageException e) {
			throw new RepositoryException("Problem extracting refs for project: " + gerritProjectName, e);
		}

		LOGGER.info(() -> "Searching for refs to fetch from Gerrit took: " +
				ChronoUnit.MILLIS.between(startOfGetRefSpecs, Instant.now()) + " ms");

		// The end of the scan window is only held in memory here; it is written to the git config
		// in onSynchronizeSuccessful, so a failed synchronization rescans the same window next
		// time.
		potentialLastUpdateTimestamp = scanEndTimestamp;
		return refSpecsToPull;
	}

	/**
	 * If {@link #mergeRequestIndex} is set, updates the status of the {@link MergeRequest}s belonging to changes that
	 * were updated after the scan start.
	 */
	private void updateStatusOfExistingMergeRequests(List<ChangeInfo> changesToPull, long scanStartTimestamp)
			throws StorageException {
		if (mergeRequestIndex == null) {
			return;
		}

		// Only changes updated strictly after the scan start are considered; a change updated
		// exactly at the start instant is skipped.
		List<ChangeInfo> updatedChangeInfos = CollectionUtils.filter(changesToPull,
				change -> change.getUpdatedInstant().isAfter(Instant.ofEpochMilli(scanStartTimestamp)));

		for (ChangeInfo updatedChange : updatedChangeInfos) {
			Optional<RevisionInfo> revisionInfo = updatedChange.getCurrentRevisionInfo();
			if (revisionInfo.isEmpty()) {
				continue;
			}

			// Collects the commit hashes whose revision equals the current revision, which is
			// normally just the current patch set's hash.
			List<String> commitHashes = CollectionUtils
					.filterAndMap(updatedChange.revisions.entrySet(),
							entry -> revisionInfo.get().equals(entry.getValue()),
							Map.Entry::getKey);

			for (String hash : commitHashes) {
				updateMergeRequestFromCommitHash(hash, updatedChange);
			}
		}

	}

	private void updateMergeRequestFromCommitHash(String hash, ChangeInfo updatedChange) throws StorageException {
		Optional<MergeRequest> mergeRequest = mergeRequestIndex.getMergeRequest(hash);
		if (mergeRequest.isEmpty()) {
			return;
		}

		// An abandoned or merged change is stored again with status OTHER or MERGED and its other
		// fields copied, not removed: the status is no part of a merge request's equality, and
		// removing it would lose its identifier, which only a rebuild of the index gives back.
		// Any other status leaves it unchanged.
		if ("ABANDONED".equals(updatedChange.status) || "MERGED".equals(updatedChange.status)) {
			MergeRequest updatedMergeRequest = new MergeRequest(mergeRequest.get().identifier,
					"MERGED".equals(updatedChange.status) ? EMergeRequestStatus.MERGED : EMergeRequestStatus.OTHER,
					mergeRequest.get().title,
					new MergeRequestProvider.SourceBranchAndCommit(mergeRequest.get().sourceBranch,
							mergeRequest.get().sourceHead),
					mergeRequest.get().targetBranch);
			mergeRequestIndex.reassociateMergeRequest(updatedMergeRequest);
		}
	}

	/**
	 * Keep only the changes that have a relevant patchset.
	 */
	private List<ChangeInfo> filterIrrelevantChanges(List<ChangeInfo> changesToPull, long scanStartTimestamp) {
		Stream<ChangeInfo> changesToFilter = changesToPull.stream();

		changesToFilter = changesToFilter.filter(change -> {
			if ("ABANDONED".equals(change.status)) {
				return false;
			}

			if (this.fetchMergedChanges) {
				return true;
			} else
				// do not search for patchsets of merged changes
				return !"MERGED".equals(change.status);
		});

		if (minimumCreationTimestamp != null) {
			Instant minimumCreationInstant = Instant.ofEpochMilli(this.minimumCreationTimestamp);

			/*
			 Only keep (already named) revisions which are newer than the minimum creation timestamp.
			 */
			changesToFilter = changesToFilter.peek(change -> change.revisions.entrySet()
					.removeIf(revisionInfoEntry -> revisionInfoEntry.getValue().getCreationInstant()
							.isBefore(minimumCreationInstant)));
		}

		/*
		 Keep only changes whose current patchset was created after the last scan.
		 */
		Instant lastScanInstant = Instant.ofEpochMilli(scanStartTimestamp);
		// If the current revision was removed by the creation filter or is missing, the change is
		// dropped; a patch set created exactly at the scan start is also dropped.
		changesToFilter = changesToFilter.filter(change -> {
					Optional<RevisionInfo> revisionInfo = change.getCurrentRevisionInfo();
					return revisionInfo.filter(info -> info.getCreationInstant().isAfter(lastScanInstant)).isPresent();
				}
		);

		return changesToFilter.collect(Collectors.toList());
	}

	@Override
	protected void onSynchronizeSuccessful() throws RepositoryException {
		super.onSynchronizeSuccessful();
		// Nothing is persisted when getRefSpecs did not complete in this run.
		if (potentialLastUpdateTimestamp == null) {
			return;
		}

		try {
			LOGGER.info("Persisting last update for Gerrit changes: {} ({})",
					() -> DateUtils.getUiFormattedDateString(potentialLastUpdateTimestamp),
					() -> potentialLastUpdateTimestamp);
			StoredConfig config = repository.getRepository().getConfig();
			// The timestamp is stored in the repository's own git config under section "melnevo"
			// with no subsection, so it lives and is lost together with the working directory.
			config.setLong(MELNEVO_GIT_SECTION_NAME, null, LAST_GERRIT_UPDATE_KEY_NAME, potentialLastUpdateTimestamp);
			config.save();
		} catch (IOException e) {
			throw new RepositoryException("Problem persisting config.", e);
		}
	}

	/**
	 * Check which patch set references should be fetch and return them as ref specs (but only if the refs do not
	 * already exist locally).
	 */
	private Set<RefSpec> calculateRefSpecs(List<ChangeInfo> changesToPull) throws IOException {
		LOGGER.debug(() -> "Computing ref specs based on  " + changesToPull.size() + " change infos from Gerrit: " + changesToPull);
		Set<RefSpec> refSpecsToPull = new HashSet<>();
		for (ChangeInfo changeInfo : changesToPull) {
			// Gerrit shards change refs by the last two digits of the change number, zero-padded:
			// change 7 gives bucket "07" and change 12345 gives "45", so the ref base is
			// "refs/changes/45/12345/".
			String bucketNumber = String.format("%02d", changeInfo.number);
			bucketNumber = bucketNumber.substring(bucketNumber.length() - 2);
			String refBaseString = GERRIT_CHANGE_REF_PREFIX + bucketNumber + "/" + changeInfo.number + "/";

			Optional<RevisionInfo> revisionInfo = changeInfo.getCurrentRevisionInfo();

			// A change without a current revision yields no refs.
			if (revisionInfo.isEmpty()) {
				continue;
			}

			// Every revision left in the change is fetched, not only the current one; revisions
			// older than the minimum creation timestamp were already dropped in
			// filterIrrelevantChanges.
			for (RevisionInfo revision : changeInfo.revisions.values()) {
				String patchSetRef = refBaseString + revision.number;
				if (this.repository.getRepository().exactRef(patchSetRef) != null) {
					continue;
				}

				// The leading "+" forces the update even when it is not a fast-forward, and the
				// ref maps onto the same name locally so later calls to exactRef can find it and
				// skip it.
				refSpecsToPull.add(new RefSpec("+" + patchSetRef + ":" + patchSetRef));
			}
		}
		return refSpecsToPull;
	}

	@Override
	protected void processLabeledNodes(Map<String, CommitGraphNode> nodesByName, ICommitTree commitTree)
			throws RepositoryException {
		Map<String, GerritCommitInfo> gitRevisionToGerritCommitInfo = createGitRevisionToGerritCommitInfo();

		LOGGER.debug(() -> "Git revision to Gerrit commit infos: " + gitRevisionToGerritCommitInfo);

		DiffFormatter differ = GitUtils.createDiffFormatter(repository.getRepository());

		for (CommitGraphNode commitGraphNode : nodesByName.values()) {
			String revision = extractGitRevision(commitGraphNode);
			GerritCommitInfo gerritCommitInfo = gitRevisionToGerritCommitInfo.get(revision);
			if (gerritCommitInfo == null) {
				// this is not a patch-set commit (see refs/changes/--/--/--)
				continue;
			}

			// A node already carrying a named, non-anonymous branch keeps that name; only
			// anonymous or unnamed patch-set commits get the Gerrit branch name.
			if (commitGraphNode.hasBranchNameSet() && !GitUtils.isAnonymousBranchName(commitGraphNode.getBranchName())) {
				// some user created a master branch that points to this
				LOGGER.debug("Revision {} already has a branch name set {}", () -> revision, commitGraphNode::getBranchName);
				continue;
			}

			// A patch set with too many changed files, or one whose diff fails, stays unlabeled
			// and is therefore not imported as a Gerrit branch.
			if (patchSetDiffTooLarge(differ, commitGraphNode)) {
				continue;
			}

			LOGGER.debug("Labeling revision {} to Gerrit branch {}", () -> revision, gerritCommitInfo::getBranchName);
			commitGraphNode.setBranchName(gerritCommitInfo.getBranchName());
		}
	}

	/**
	 * Changes to this patch set exceed the limit as defined by
	 * {@link EFeatureToggle#GERRIT_PATCHSET_MAX_FILES_CHANGED_FILTER_COUNT}. Thus, the patch set diff is considered to
	 * be too large.
	 */
	private static boolean patchSetDiffTooLarge(DiffFormatter differ, CommitGraphNode commitGraphNode) {
		if (commitGraphNode.getFirstParent() == null) {
			// Without a parent there is nothing to diff against.
			return false;
		}

		try {
			List<DiffEntry> diffs = differ
					.scan(commitGraphNode.getFirstParent().getCommit().getTree(), commitGraphNode.getCommit().getTree());
			// The limit is inclusive: with the default of 1000, exactly 1000 changed files still
			// counts as acceptable.
			if (diffs.size() <= MAX_GERRIT_FILES_CHANGED_PER_COMMIT) {
				// The change can be considered to be sane.
				return false;
			}
			return true;
		} catch (IOException e) {
			LOGGER.warn("Could not calculate diff between '" + commitGraphNode.getFirstParent().getCommit().getName() +
					"' and '" + commitGraphNode.getCommit().getName() + "'. Skipping...");
			// A failed diff is treated like an oversized one, so the node is skipped rather than
			// labeled.
			return true;
		}
	}

	/**
	 * Create a unique relation from revision to gerrit commit info.
	 */
	private Map<String, GerritCommitInfo> createGitRevisionToGerritCommitInfo() throws RepositoryException {
		Collection<GerritCommitInfo> gerritCommitInfos =
				GerritUtils.parseChangeReferences(repository.getChangeRefs());
		Map<String, GerritCommitInfo> gitRevisionToGerritCommitInfos = new HashMap<>(gerritCommitInfos.size());
		for (GerritCommitInfo gerritCommitInfo : gerritCommitInfos) {
			String gitRevision = gerritCommitInfo.getCommitHash();
			// When several change refs point to the same commit, the first one found wins and
			// later ones are only logged.
			if (gitRevisionToGerritCommitInfos.containsKey(gitRevision)) {
				LOGGER.error("Found multiple Gerrit changes for revision {}: {}, {}", () -> gitRevision,
						() -> gerritCommitInfo, () -> gitRevisionToGerritCommitInfos.get(gitRevision));
				continue;
			}

			gitRevisionToGerritCommitInfos.put(gitRevision, gerritCommitInfo);
		}
		return gitRevisionToGerritCommitInfos;
	}

	/**
	 * Overridden to additionally remove root nodes on Gerrit change branches.
	 */
	@Override
	protected void filterGitTree(Map<String, CommitGraphNode> nodesByName) throws RepositoryException {
		super.filterGitTree(nodesByName);

		// Nodes are visited in topological order, but only parentless nodes on Gerrit branches are
		// removed; their successors stay in the map.
		for (CommitGraphNode node : CollectionUtils.topSortNoCyclesExpected(nodesByName.values(),
				CommitGraphNode::getSuccessors)) {
			if (node.isRoot() && GerritUtils.isGerritBranch(node.getBranchName())) {
				LOGGER.warn("Removing node on Gerrit change branch which has no parent to avoid expensive import " +
						"commits on Gerrit change branches: {}", node);
				node.remove();
				nodesByName.remove(node.getName());
			}
		}
	}

	public List<String> getVirtualBranches() throws RepositoryException {
		return CollectionUtils.map(GerritUtils.parseChangeReferences(repository.getChangeRefs()),
				GerritPatchSetInfo::getBranchName);
	}

	/**
	 * Extract Git revision (commit hash) from the commit graph node.
	 */
	private static String extractGitRevision(CommitGraphNode gitCommitGraphNode) {
		return gitCommitGraphNode.getName();
	}

	/**
	 * Create a new gerrit rest client.
	 */
	private GerritRestClient createGerritRestClient() {
		return new GerritRestClient(gerritUrl.toString(), userName, password,
				cookieStringList, readTimeoutSeconds, authenticationMode);
	}

	/**
	 * @return the time stamp from which on we search for changes.
	 */
	private long getScanStartTimestamp() {
		long minimumScanTimestamp = startTimestamp;
		if (minimumCreationTimestamp != null) {
			// With a minimum creation timestamp the scan starts at the later of it and the start
			// timestamp.
			minimumScanTimestamp = Math.max(startTimestamp, minimumCreationTimestamp);
		}

		StoredConfig gitConfig = repository.getRepository().getConfig();
		// A persisted last update time always wins over the configured start and minimum creation
		// timestamps, even when it is earlier than them.
		return gitConfig.getLong(MELNEVO_GIT_SECTION_NAME, LAST_GERRIT_UPDATE_KEY_NAME, minimumScanTimestamp);
	}

	/**
	 * Gerrit change refs are always considered relevant.
	 */
	@Override
	protected boolean isRelevantRef(Ref ref) {
		// Change refs are accepted before the superclass's check, so branch filters never exclude
		// them.
		if (!ref.getName().isEmpty() && ref.getName().startsWith(GERRIT_CHANGE_REF_PREFIX)) {
			return true;
		}

		return super.isRelevantRef(ref);
	}

	@Override
	public boolean isGerritConnection() {
		return true;
	}

	@Override
	public Long getGerritMinimalCreationTimestamp() {
		return minimumCreationTimestamp;
	}
}
