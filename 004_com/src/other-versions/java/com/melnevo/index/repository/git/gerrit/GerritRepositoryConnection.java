package com.melnevo.index.repository.git.gerrit;

import com.melnevo.index.merge_request.EMergeRequestStatus;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.repository.git.CommitGraphNode;
import com.melnevo.index.repository.git.GitBranchPointerIndex;
import com.melnevo.index.repository.git.GitPrivateKeyOption;
import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryInfoIndex;
import com.melnevo.index.repository.git.GitUtils;
import com.melnevo.index.repository.git.gerrit.data.ChangeInfo;
import com.melnevo.index.repository.git.gerrit.data.RevisionInfo;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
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
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.index.repository.base.RepositoryConnectorBaseParameterStep;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.run.PostponedRollbackIndex;
import org.solmerio.engine.index.shared.GitRefUtils;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.transport.RefSpec;

/**
 * Repository connection for downloading Git repositories from Gerrit using the Gerrit REST API.
 * <p>
 * Gerrit stores every patch set of a change under a ref named
 * `refs/changes/$bucket/$change-id/$patchset-id`.
 * </p>
 */
public class GerritRepositoryConnection extends GitRepositoryConnection {

	/**
	 * Patch-set refs are identified by this prefix, both when building fetch specs and in
	 * isRelevantRef.
	 */
	private static final String GERRIT_CHANGE_REF_PREFIX = "refs/changes/";

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String LAST_GERRIT_UPDATE_KEY_NAME = "last-gerrit-update";

	/**
	 * Read once at class load from the system property named by the toggle; a patch set whose diff
	 * to its first parent touches more files than this is not labeled onto its Gerrit branch.
	 */
	private static final int MAX_GERRIT_FILES_CHANGED_PER_COMMIT = Integer
			.getInteger(EFeatureToggle.GERRIT_PATCHSET_MAX_FILES_CHANGED_FILTER_COUNT.getId(), 1000);

	private static final String MELNEVO_GIT_SECTION_NAME = "melnevo";

	private final URI gerritUrl;

	private final String userName;

	private final String password;

	private final ERestClientAuthenticationMode authenticationMode;

	private final List<String> cookieStringList;

	private final int readTimeoutSeconds;

	private final String gerritProjectName;

	/**
	 * Set by getRefSpecs to the scan end and persisted only in onSynchronizeSuccessful, so a
	 * failed sync never advances the stored scan start.
	 */
	private Long potentialLastUpdateTimestamp = null;
	private Long minimumCreationTimestamp = null;

	private final boolean fetchMergedChanges;

	private final MergeRequestIndex mergeRequestIndex;

	public GerritRepositoryConnection(RepositoryConnectorBaseParameterStep baseParameters,
			PatternList importantBranchPatterns, URI gerritUrl, String userName, String password, Path cloneDirectory,
			InternalProjectId projectId, String gerritProjectName, GitRepositoryInfoIndex gitInfoIndex,
			PostponedRollbackIndex postponedRollbackIndex, MergeRequestIndex mergeRequestIndex,
			GitBranchPointerIndex branchPointerIndex, boolean includeSubModules, int subModuleRecursionDepth,
			Optional<GitPrivateKeyOption> privateKeyOption, ERestClientAuthenticationMode authenticationMode,
			List<String> cookieStringList, int readTimeoutSeconds, String minimumCreationDateOrRevision,
			boolean fetchMergedChanges)
			throws RepositoryException, URISyntaxException {
		super(baseParameters, importantBranchPatterns,
				new URI(StringUtils.ensureEndsWith(gerritUrl.toString(), "/") + gerritProjectName), userName, password,
				cloneDirectory, projectId, gitInfoIndex, postponedRollbackIndex, branchPointerIndex, includeSubModules,
				subModuleRecursionDepth, privateKeyOption);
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
			// Resolved once at construction; it both raises the scan start and drops older
			// revisions in filterIrrelevantChanges.
			minimumCreationTimestamp = getTimestampForDateOrRevision(minimumCreationDateOrRevision, startTimestamp);
		}

		// Gerrit change branches are named "gerrit/...", so they are always included next to the
		// configured branch patterns.
		getBranchPatternSupport().addIncludePattern("gerrit/.*");
	}

	@Override
	protected void updateLiveBranches(ICommitTree commitTree) throws RepositoryException {
		super.updateLiveBranches(commitTree);

		// Treat all Gerrit change branches as live branches because we don't want to discard them
		// even if they might not update frequently anymore.
		List<String> liveBranchNames = new ArrayList<>(commitTree.getLiveBranchNames());
		// Change branches are added on top of the base class's live set, so duplicates are
		// possible if a name is already live.
		commitTree.getAllKnownBranchNames().stream().filter(GerritUtils::isGerritBranch).forEach(liveBranchNames::add);
		commitTree.setLiveBranchNames(liveBranchNames);
	}

	@Override
	protected Set<RefSpec> getRefSpecs() throws RepositoryException {
		Instant startOfGetRefSpecs = Instant.now();

		// By default, we search all changes of a Gerrit repository. Changes have an update timestamp `updated`
		// indicating which range we need to search. It can only be safely assumed that people won't set
		// up 'silly' timestamps in the future, but they can be vastly in the past!
		long scanStartTimestamp = getScanStartTimestamp();
		// We assume the end time to the current date or whatever specified via @endTimestamp
		long scanEndTimestamp = Math.min(System.currentTimeMillis(), endTimestamp);

		// A stored last-update timestamp or a minimum creation date later than now or endTimestamp
		// would give an empty or inverted query range, so nothing is fetched and the stored
		// timestamp is left unchanged.
		if (scanStartTimestamp > scanEndTimestamp) {
			LOGGER.warn(
					"Gerrit change scan start {} ({}) is after current scan end {} ({}). Skipping fetch of ref specs.",
					(Supplier<String>) () -> DateTimeUtils.getUiFormattedDateString(scanStartTimestamp),
					() -> scanStartTimestamp,
					(Supplier<String>) () -> DateTimeUtils.getUiFormattedDateString(scanEndTimestamp),
					() -> scanEndTimestamp);
			return Collections.emptySet();
		}

		Set<RefSpec> refSpecsToPull;
		try {
			// The REST API expects the project name without the "a/" authenticated-access prefix
			// that the clone URL may carry.
			String apiReadyProjectName = StringUtils.stripPrefix(gerritProjectName, "a/");
			LOGGER.info("Fetching changes between {} ({}) and {} ({}) for Gerrit project: {}",
					(Supplier<String>) () -> DateTimeUtils.getUiFormattedDateString(scanStartTimestamp),
					() -> scanStartTimestamp,
					(Supplier<String>) () -> DateTimeUtils.getUiFormattedDateString(scanEndTimestamp),
					() -> scanEndTimestamp,
					(Supplier<String>) () -> gerritProjectName);

			List<ChangeInfo> changesToPull = createGerritRestClient()
					.getChangesBetween(apiReadyProjectName, scanStartTimestamp, scanEndTimestamp);
			LOGGER.debug(() -> "Fetched " + changesToPull.size() + " change infos from Gerrit: " + changesToPull);

			// This runs on the unfiltered list, because abandoned and merged changes are exactly
			// the ones removed by filterIrrelevantChanges.
			updateStatusOfExistingMergeRequests(changesToPull, scanStartTimestamp);

			// Only the current revision decides whether a change is fetched, but all of its
			// remaining revisions become ref specs.
			refSpecsToPull = calculateRefSpecs(filterIrrelevantChanges(changesToPull, scanStartTimestamp));
			LOGGER.debug(() -> "Pulling " + refSpecsToPull.size() + " ref specs from Gerrit: " + refSpecsToPull);
		} catch (IOException | ServiceCallException | StorageException e) {
			throw new RepositoryException("Problem extracting refs for project: " + gerritProjectName, e);
		}

		LOGGER.info(
				(Supplier<String>) () -> "Searching for refs to fetch from Gerrit took: " + ChronoUnit.MILLIS.between(startOfGetRefSpecs, Instant.now())
						+ " ms");
		// We update the potential timestamp of the synchronization. This timestamp is passed to the onSynchronizeSuccessful()
		// method after synchronization of all refs.
		potentialLastUpdateTimestamp = scanEndTimestamp;
		return refSpecsToPull;
	}

	/**
	 * We need to check whether some change for a MergeRequest came up in the change query of {@link #getRefSpecs()}
	 * which we cannot use, because the change has been abandoned or got merged. We
	 * cannot simply delete the associated built from the index, because that would
	 * makes us remove the merge request identifier from the cache, which we can
	 * only get via rebuilding the index (expensive).
	 * <p>
	 * Therefore, we simply overwrite the merge request (changing the status does
	 * not affect merge request equality!).
	 */
	private void updateStatusOfExistingMergeRequests(List<ChangeInfo> changesToPull, long scanStartTimestamp)
			throws StorageException {
		if (mergeRequestIndex == null) {
			return;
		}

		// Changes last updated at or before the scan start were already handled by an earlier
		// scan.
		List<ChangeInfo> updatedChangeInfos = CollectionUtils.filter(changesToPull,
				change -> change.getUpdatedInstant().isAfter(Instant.ofEpochMilli(scanStartTimestamp)));
		for (ChangeInfo updatedChange : updatedChangeInfos) {
			Optional<RevisionInfo> revisionInfo = updatedChange.getCurrentRevisionInfo();
			if (revisionInfo.isEmpty()) {
				continue;
			}
			// Only hashes whose revision equals the current revision are updated, so older patch
			// sets keep their stored status.
			List<String> commitHashes = CollectionUtils.filterAndMap(updatedChange.getRevisions().entrySet(),
					entry -> revisionInfo.get().equals(entry.getValue()), Map.Entry::getKey);

			for (String hash : commitHashes) {
				updateMergeRequestFromCommitHash(hash, updatedChange);
			}
		}
	}

	/** @see #updateStatusOfExistingMergeRequests */
	private void updateMergeRequestFromCommitHash(String hash, ChangeInfo updatedChange) throws StorageException {
		Optional<MergeRequest> mergeRequest = mergeRequestIndex.getMergeRequest(hash);
		if (mergeRequest.isEmpty()) {
			return;
		}

		if ("ABANDONED".equals(updatedChange.getStatus()) || "MERGED".equals(updatedChange.getStatus())) {
			// A copy with MERGED (or, when abandoned, OTHER) status is used instead of removal because
			// status does not affect merge request equality, so the identifier stays associated.
			MergeRequest updatedMergeRequest = new MergeRequest(mergeRequest.get().identifier,
					"MERGED".equals(updatedChange.getStatus()) ? EMergeRequestStatus.MERGED : EMergeRequestStatus.OTHER,
					mergeRequest.get().title, new MergeRequestProvider.SourceBranchAndCommit(
					mergeRequest.get().sourceBranch, mergeRequest.get().sourceHead), mergeRequest.get().targetBranch);
			mergeRequestIndex.reassociateMergeRequest(updatedMergeRequest);
		}
	}

	private List<ChangeInfo> filterIrrelevantChanges(List<ChangeInfo> changesToPull,
			long scanStartTimestamp) {
		Stream<ChangeInfo> changesToFilter = changesToPull.stream();
		changesToFilter = changesToFilter.filter(change -> {
			// Abandoned changes are never fetched, even when merged changes are requested.
			if ("ABANDONED".equals(change.getStatus())) {
				return false;
			}
			if (fetchMergedChanges) {
				return true;
			}
			return !"MERGED".equals(change.getStatus());
		});
		if (minimumCreationTimestamp != null) {
			Instant minimumCreationInstant = Instant.ofEpochMilli(minimumCreationTimestamp);
			// This removes entries from each change's own revision map, so calculateRefSpecs later
			// sees only revisions created at or after the minimum; it runs lazily during collect,
			// and the current revision may be removed too.
			changesToFilter = changesToFilter.peek(change -> change.getRevisions().entrySet()
					.removeIf(revisionInfoEntry ->
							revisionInfoEntry.getValue().getCreationInstant().isBefore(minimumCreationInstant)));
		}

		Instant lastScanInstant = Instant.ofEpochMilli(scanStartTimestamp);
		// Keeps changes whose current patch set was created strictly after the scan start; a
		// change updated only by comments or status changes is skipped.
		changesToFilter = changesToFilter.filter(change -> {
			Optional<RevisionInfo> revisionInfo = change.getCurrentRevisionInfo();
			return revisionInfo.filter(info -> info.getCreationInstant().isAfter(lastScanInstant)).isPresent();
		});

		return changesToFilter.collect(Collectors.toList());
	}

	@Override
	protected void onSynchronizeSuccessful() throws RepositoryException {
		super.onSynchronizeSuccessful();

		if (potentialLastUpdateTimestamp == null) {
			return;
		}

		try {
			LOGGER.info("Persisting last update for Gerrit changes: {} ({})",
					(Supplier<String>) () -> DateTimeUtils.getUiFormattedDateString(potentialLastUpdateTimestamp),
					() -> potentialLastUpdateTimestamp);
			StoredConfig config = repository.getRepository().getConfig();
			// Stored in the clone's git config under melnevo.last-gerrit-update, where
			// getScanStartTimestamp reads it on the next run.
			config.setLong(MELNEVO_GIT_SECTION_NAME, null, LAST_GERRIT_UPDATE_KEY_NAME, potentialLastUpdateTimestamp);
			config.save();
		} catch (IOException e) {
			throw new RepositoryException("Problem persisting config.", e);
		}
	}

	private Set<RefSpec> calculateRefSpecs(List<ChangeInfo> changesToPull) throws IOException {
		LOGGER.debug(
				() -> "Computing ref specs based on  " + changesToPull.size() + " change infos from Gerrit: " + changesToPull);
		Set<RefSpec> refSpecsToPull = new HashSet<>();

		for (ChangeInfo changeInfo : changesToPull) {
			// The bucket is the last two digits of the change number, zero-padded: change 7 gives
			// "07", change 12345 gives "45".
			String bucketNumber = String.format("%02d", changeInfo.getNumber());
			bucketNumber = bucketNumber.substring(bucketNumber.length() - 2);

			// Gerrit Refspec: refs/changes/$bucket/$change-id/$patchset-id
			String refBaseString = GERRIT_CHANGE_REF_PREFIX + bucketNumber + "/" + changeInfo.getNumber() + "/";

			Optional<RevisionInfo> revisionInfo = changeInfo.getCurrentRevisionInfo();
			// Changes without a current revision are skipped entirely, even if older revisions
			// exist.
			if (revisionInfo.isEmpty()) {
				continue;
			}
			for (RevisionInfo revision : changeInfo.getRevisions().values()) {
				String patchSetRef = refBaseString + revision.getNumber();

				// We cannot just compare the revision number here because that one is not unique. Also, the patchset
				// refs names are unique because the change number is in their name.
				if (repository.getRepository().exactRef(patchSetRef) != null) {
					continue;
				}

				// The leading "+" allows a forced update, and the ref is mapped to the same name
				// locally.
				refSpecsToPull.add(new RefSpec("+" + patchSetRef + ":" + patchSetRef));
			}
		}
		return refSpecsToPull;
	}

	@Override
	protected void processLabeledNodes(Map<String, CommitGraphNode> nodesByName, ICommitTree commitTree)
			throws RepositoryException, StorageException {
		Map<String, GerritCommitInfo> gitRevisionToGerritCommitInfo = createGitRevisionToGerritCommitInfo();
		LOGGER.debug(() -> "Git revision to Gerrit commit infos: " + gitRevisionToGerritCommitInfo);

		DiffFormatter diffFormatter = GitUtils.createDiffFormatter(repository.getRepository());
		// This set is persisted and reused across runs, so the costly diff-size check runs at most
		// once per accepted commit.
		HashSet<String> precheckedCommits = gitInfoIndex.getNodesSafeToProcess();
		int precheckedCommitsSize = precheckedCommits.size();

		for (CommitGraphNode commitGraphNode : nodesByName.values()) {
			String revision = extractGitRevision(commitGraphNode);
			GerritCommitInfo gerritCommitInfo = gitRevisionToGerritCommitInfo.get(revision);
			if (gerritCommitInfo == null) {
				continue;
			}

			// Commits that already belong to a named branch keep their branch.
			if (commitGraphNode.hasBranchNameSet()
					&& !GitRefUtils.isAnonymousBranchName(commitGraphNode.getBranchName())) {
				LOGGER.debug("Revision {} already has a branch name set {}", (Supplier<String>) () -> revision,
						commitGraphNode::getBranchName);
				continue;
			}

			// A commit that fails the size check is not recorded, so it is checked again on every
			// run.
			if (!precheckedCommits.contains(gerritCommitInfo.getCommitHash())) {
				if (patchSetDiffTooLarge(diffFormatter, commitGraphNode)) {
					continue;
				}

				precheckedCommits.add(commitGraphNode.getName());
			}

			LOGGER.debug("Labeling revision {} to Gerrit branch {}", (Supplier<String>) () -> revision,
					gerritCommitInfo::getBranchName);
			commitGraphNode.setBranchName(gerritCommitInfo.getBranchName());
		}

		// Writes back only when new commits were accepted; nothing is added to the set except in
		// the loop above.
		if (precheckedCommitsSize < precheckedCommits.size()) {
			gitInfoIndex.setNodesSafeToProcess(precheckedCommits);
		}
	}

	private static boolean patchSetDiffTooLarge(DiffFormatter differ, CommitGraphNode commitGraphNode) {
		// Root commits have no parent to diff against and count as small; filterGitTree removes
		// roots on Gerrit branches anyway.
		if (commitGraphNode.getFirstParent() == null) {
			return false;
		}

		try {
			List<DiffEntry> diffs = differ.scan(commitGraphNode.getFirstParent().getCommit().getTree(),
					commitGraphNode.getCommit().getTree());
			if (diffs.size() <= MAX_GERRIT_FILES_CHANGED_PER_COMMIT) {
				return false;
			}

			return true;
		} catch (IOException e) {
			LOGGER.warn("Could not calculate diff between '" + commitGraphNode.getFirstParent().getCommit().getName()
					+ "' and '" + commitGraphNode.getCommit().getName() + "'. Skipping...");
			// A diff that cannot be computed is treated like an oversized one, so the commit is
			// left unlabeled.
			return true;
		}
	}

	/**
	 * Creates a mapping of git commit hashes to their Gerrit commit infos, which contain full change information.
	 */
	private Map<String, GerritCommitInfo> createGitRevisionToGerritCommitInfo() throws RepositoryException {
		Collection<GerritCommitInfo> gerritCommitInfos = GerritUtils.parseChangeReferences(repository.getChangeRefs());
		Map<String, GerritCommitInfo> gitRevisionToGerritCommitInfos = new HashMap<>(gerritCommitInfos.size());

		for (GerritCommitInfo gerritCommitInfo : gerritCommitInfos) {
			String gitRevision = gerritCommitInfo.getCommitHash();
			if (gitRevisionToGerritCommitInfos.containsKey(gitRevision)) {
				// The same commit may be referenced by several Gerrit changes.
				LOGGER.error("Found multiple Gerrit changes for revision {}: {}, {}", (Supplier<String>) () -> gitRevision,
						() -> gerritCommitInfo, () -> gitRevisionToGerritCommitInfos.get(gitRevision));
				// We keep the first one here and leave it as an external configuration issue.
				continue;
			}

			gitRevisionToGerritCommitInfos.put(gitRevision, gerritCommitInfo);
		}

		return gitRevisionToGerritCommitInfos;
	}

	@Override
	protected void filterGitTree(Map<String, CommitGraphNode> nodesByName) throws RepositoryException {
		super.filterGitTree(nodesByName);

		// Nodes are visited in topological order. Removing a root may make its successors new
		// roots, and if they are on Gerrit branches they are removed later in the same pass.
		for (CommitGraphNode node : CollectionUtils.topSortNoCyclesExpected(nodesByName.values(),
				CommitGraphNode::getSuccessors)) {
			if (node.isRoot() && GerritUtils.isGerritBranch(node.getBranchName())) {
				LOGGER.warn(
						"Removing node on Gerrit change branch which has no parent to avoid expensive import commits on Gerrit change branches: {}",
						node);
				node.remove();
				nodesByName.remove(node.getName());
			}
		}
	}

	public List<String> getVirtualBranches() throws RepositoryException {
		return CollectionUtils.map(GerritUtils.parseChangeReferences(repository.getChangeRefs()),
				GerritPatchSetInfo::getBranchName);
	}

	private static String extractGitRevision(CommitGraphNode cgn) {
		return cgn.getName();
	}

	private GerritRestClient createGerritRestClient() {
		return new GerritRestClient(gerritUrl.toString(), userName, password, cookieStringList,
				readTimeoutSeconds, this.authenticationMode);
	}

	/**
	 * We have to handle four different timestamps here: the project start timestamp,
	 * e.g., only take changes that newer or equally recent as the project start
	 * timestamp (1), additionally, we apply existing scanning results which have
	 * been persisted to the git config, in case we happen to be reanalyzing (2), we
	 * *also* need to consider the provided minimum creation timestamp or revision
	 * (3). If no minimum creation timestamp or revision is provided, we *also* need
	 * to consider that there might already have been a scanning which persisted the
	 * last scan result to the git config, and therefore use this timestamp as a minimum
	 * timestamp (4).
	 */
	private long getScanStartTimestamp() {
		long minimumScanTimestamp = startTimestamp; // 1
		if (this.minimumCreationTimestamp != null) {
			minimumScanTimestamp = Math.max(this.startTimestamp, this.minimumCreationTimestamp); // 3
		}

		StoredConfig gitConfig = repository.getRepository().getConfig();
		// A stored last-update value overrides the computed minimum completely, even when it is
		// earlier than the project start or minimum creation timestamp.
		return gitConfig.getLong(MELNEVO_GIT_SECTION_NAME, LAST_GERRIT_UPDATE_KEY_NAME, minimumScanTimestamp); // 2 or 4
	}

	@Override
	protected boolean isRelevantRef(Ref ref) {
		// Change refs are kept here even when they match no branch pattern.
		if (!ref.getName().isEmpty() && ref.getName().startsWith(GERRIT_CHANGE_REF_PREFIX)) {
			// Gerrit change references are always relevant; their branches are labeled in
			// processLabeledNodes()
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
