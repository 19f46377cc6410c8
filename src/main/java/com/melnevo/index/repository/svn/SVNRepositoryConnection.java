package com.melnevo.index.repository.svn;

import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.repository.RepositoryChangeInfo;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.repository.base.CommitTreeExpansionResult;
import org.solmerio.engine.index.repository.base.RepositoryConnectionBase;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.repository.svn.ExternalsSvnRepositoryView;
import org.solmerio.engine.index.repository.svn.ISvnRepositoryView;
import org.solmerio.engine.index.repository.svn.PlainSvnRepositoryView;
import org.solmerio.engine.index.repository.svn.SVNUtils;
import org.solmerio.engine.index.repository.svn.SvnChangeEntry;
import org.solmerio.engine.index.repository.svn.SvnExternalTarget;
import org.solmerio.engine.index.repository.svn.SvnLogCacheIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.RegionSet;
import org.solmerio.lib.commons.string.StringUtils;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNMergeRange;
import org.tmatesoft.svn.core.SVNMergeRangeList;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNDiffClient;
import org.tmatesoft.svn.core.wc.SVNRevision;

/**
 * Repository connection to an SVN repository, optionally separating trunk and branches.
 */
public class SVNRepositoryConnection extends RepositoryConnectionBase {

	/** Log. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Separator of path components for SVN. */
	private static final String SEPARATOR = "/";

	/**
	 * When downloading a repository's log history, we fetch the history in chunks of at most this many log entries.
	 * A smaller size avoids pulling too many log entries into memory, a larger size reduces the number of requests
	 * to the repository.
	 */
	private static final int LOG_QUERY_SIZE = 2000;

	/**
	 * The directory where branches are stored as plain string. relative to the repository root, excluding
	 * trunk (trunk is always on root level). Example: src/branches for a structure like src/branches/A.
	 */
	private final String branchesDirectory;

	/** The SVN repository view used to access the SVN repository. */
	private final ISvnRepositoryView repositoryView;

	private final SVNRepository repository;

	private final long startTimestamp;

	/** The timestamp of the latest SVN revision to process, inclusive. */
	private final long endTimestamp;

	/**
	 * The ignored revisions, if any. It is of the type {@link RegionSet} for efficiency reasons. The type does not
	 * represent regions, because a region in this case is defined as a container for ignored revisions. So the given
	 * revisions form a pseudo-region, as they can be seen as a region of ignored revisions. The given revisions must
	 * always be a whole number (integer).
	 */
	private final RegionSet ignoredRevisions;

	/**
	 * Creates a repository connection for the given location and with the given initial revision.
	 * 
	 * @param branchesDirectory
	 *            the repository root path to the directory under which all branches are located.
	 */
	public SVNRepositoryConnection(String connectionIdentifier, String defaultBranchName, String branchesDirectory,
			String url, String userName, String password, IncludeExcludeAntPatternSupport codePatternSupport,
			IncludeExcludeAntPatternSupport testCodePatternSupport, String startDateOrRevision,
			String endDateOrRevision, boolean branchingEnabled, boolean enableExternals,
			IncludeExcludeAntPatternSupport externalsPatternSupport, IncludeExcludeRegexSupport branchPatternSupport,
			SvnLogCacheIndex logCacheIndex, RegionSet ignoredRevisions) throws RepositoryException {
		super(connectionIdentifier, defaultBranchName, codePatternSupport, testCodePatternSupport,
				startDateOrRevision, endDateOrRevision, branchingEnabled, branchPatternSupport);

		this.branchesDirectory = branchesDirectory;
		this.ignoredRevisions = ignoredRevisions;

		this.repository = createRepository(url, userName, password);
		this.repositoryView = createRepositoryView(enableExternals, externalsPatternSupport, logCacheIndex);

		// Zero means no lower bound when no start is configured.
		long configuredStartTimestamp = getTimestampForDateOrRevision(startDateOrRevision, 0L);

		// create a corrected repository which has accessible root
		SVNRepository correctedRepository = getRepositoryWithAccessibleRoot(repository, userName, password);

		// use the later of the configured start time stamp and the time stamp of the first SVN commit
		Optional<SVNLogEntry> firstLogEntry = SVNUtils.getFirstLogEntry(correctedRepository,
				configuredStartTimestamp);
		Date repositoryStartDate = firstLogEntry
				.orElseThrow(() -> new RepositoryException(
						"No commits found in repository " + correctedRepository.getLocation().toString()))
				.getDate();

		if (repositoryStartDate == null) {
			LOGGER.warn("No timestamp found on first SVN commit (Revision " + firstLogEntry.get().getRevision()
					+ ") in repository. Using configured timestamp instead.");
			startTimestamp = configuredStartTimestamp;
		} else {
			// The later of configured start and first commit, so an early configured date does not
			// widen the window.
			startTimestamp = Math.max(configuredStartTimestamp, repositoryStartDate.getTime());
		}
		// The root session is only needed to find the first commit.
		correctedRepository.closeSession();

		// Long.MAX_VALUE leaves the window open at the end when no end is configured.
		endTimestamp = getTimestampForDateOrRevision(endDateOrRevision, Long.MAX_VALUE);
	}

	/** Wraps creation in repository to catch exception. */
	private static SVNRepository createRepository(String url, String userName, String password)
			throws RepositoryException {
		try {
			return SVNUtils.createRepository(url, userName, password);
		} catch (SVNException e) {
			throw new RepositoryException(e);
		}
	}

	/** Wraps creation in repository to catch exception, and create a corrected repository with accessible root. */
	private static SVNRepository getRepositoryWithAccessibleRoot(SVNRepository repository, String userName,
			String password) throws RepositoryException {
		try {
			SVNURL url = SVNUtils.determineRepositoryRoot(repository, true);
			return SVNUtils.createRepository(url, userName, password);
		} catch (SVNException e) {
			throw new RepositoryException("Could not create repository with corrected root.", e);
		}
	}

	/** Creates the repository view using the given repository. */
	private ISvnRepositoryView createRepositoryView(boolean enableExternals,
			IncludeExcludeAntPatternSupport externalsPatternSupport, SvnLogCacheIndex logCacheIndex)
			throws RepositoryException {
		// Paths outside trunk and the branches directory give no branch name instead of failing
		// the view.
		Function<String, Optional<String>> branchNameExtractor = path -> {
			try {
				return Optional.of(splitToBranchNameAndPath(path).getFirst());
			} catch (RepositoryException e) {
				return Optional.empty();
			}
		};
		if (enableExternals) {
			return new ExternalsSvnRepositoryView(repository, this::isPathIncluded, this::canSubPathsBeIncluded,
					branchNameExtractor, logCacheIndex, externalsPatternSupport);
		} else {
			return new PlainSvnRepositoryView(repository, this::isPathIncluded, this::canSubPathsBeIncluded,
					branchNameExtractor, logCacheIndex);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected Optional<Long> convertRevisionToTimestamp(String revision) throws RepositoryException {
		return SVNUtils.convertRevisionToTimestamp(revision, repository);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * <b>Algorithm to expand the commit tree in steps</b>
	 * <ol>
	 * <li>Check what the latest revision of each known branch in the repository is
	 * <li>Compare this to what we have found already, if new revisions are found, add the log for these revisions to
	 * the tree and return</li>
	 * <li>If no new revisions can be found, try to discover new branches
	 * <li>If new branches are found, read the log starting at the first commit appearing in the new branches and
	 * return</li>
	 * <li>If no new branches are found, we have reached the end of the repository</li>
	 * </ol>
	 */
	@Override
	public CommitTreeExpansionResult expandCommitTreeNodes(ICommitTree commitTree) throws RepositoryException {

		// Determine what we already know about the branches and what the repository currently contains.
		Map<String, Long> latestContainedTimestampByBranch = buildLatestContainedTimestampByBranch(commitTree);
		Map<String, Long> latestTimestampInRepoByBranch = determineLatestTimestampByBranch(
				commitTree.getAllKnownBranchNames());

		// Check for new commits within existing branches.
		OptionalLong nextScanTimestampOptional = determineNextScanTimestamp(latestContainedTimestampByBranch,
				latestTimestampInRepoByBranch);

		// If all known branches are up to date, look for new branches.
		if (!nextScanTimestampOptional.isPresent()) {
			// Only reached when all known branches are current, so new branches are searched for
			// only after existing ones are caught up.
			nextScanTimestampOptional = scanForNewBranches(latestContainedTimestampByBranch.keySet());
		}

		if (!nextScanTimestampOptional.isPresent()) {
			// Nothing new found, the tree is up to date.
			return CommitTreeExpansionResult.builder().withFullyExpanded(true).withPerformedActualWork(false).build();
		}

		// The timestamp from which we start reading the log.
		long nextScanTimestamp = nextScanTimestampOptional.getAsLong();

		int maxLogSize = LOG_QUERY_SIZE;
		// If initial index run, only get very few commits to avoid accidentally pulling in a lot of data.
		if (commitTree.isEmpty()) {
			// Two entries keep the first run small; later runs fetch up to LOG_QUERY_SIZE.
			maxLogSize = 2;
		}
		return fillCommitTreeFromLog(commitTree, latestContainedTimestampByBranch, nextScanTimestamp, maxLogSize);
	}

	/**
	 * Scans the repo to find if any new revisions have shown up on branches that are not present in commitTree.
	 * 
	 * @return if a new branch has been found, the timestamp from which the new log should be read from
	 */
	private OptionalLong scanForNewBranches(Set<String> knownBranches) throws RepositoryException {
		if (!branchingEnabled) {
			// Without branching there is no need to scan for new branches
			return OptionalLong.empty();
		}

		Set<String> branches = new HashSet<>(repositoryView.listDirectories(branchesDirectory));
		branches.add(defaultBranchName);

		// The default branch is added first and then dropped if already known, so it is discovered
		// like any other branch.
		branches.removeIf(name -> knownBranches.contains(name) || !isBranchNameIncludedOrDefaultBranch(name));
		if (branches.isEmpty()) {
			return OptionalLong.empty();
		}

		return branches.stream().mapToLong(branchName -> // timestamp of the first commit on this branch
		repositoryView.getFirstCommitTimestamp(buildBranchAwarePath("", branchName)))
				.filter(timestamp -> timestamp > 0) // filter invalid timestamps
				.min(); // get earliest timestamp
	}

	/** Builds a map of the latest contained revision for the given branches. */
	private Map<String, Long> buildLatestContainedTimestampByBranch(ICommitTree commitTree) throws RepositoryException {
		Map<String, Long> latestContainedTimestampByBranch = new HashMap<>();
		for (String branchName : commitTree.getAllKnownBranchNames()) {
			// Every known branch must have a latest contained revision; get throws otherwise.
			long timestamp = repositoryView.getLogEntry(commitTree.getLatestContainedRevisionForBranch(branchName).get())
					.getTimestamp();
			latestContainedTimestampByBranch.put(branchName, timestamp);
		}

		return latestContainedTimestampByBranch;
	}

	/** Gets log entries and fills the commit tree with them until the max log size is reached. */
	private CommitTreeExpansionResult fillCommitTreeFromLog(ICommitTree commitTree,
			Map<String, Long> latestContainedTimestampByBranch, long nextScanTimestamp, int maxLogSize)
			throws RepositoryException {

		int relevantEntriesFound = 0;
		// The count only grows with nodes actually added; a batch of only skipped entries repeats
		// the query from the advanced timestamp.
		while (relevantEntriesFound < maxLogSize) {
			List<SvnChangeEntry> logEntries = repositoryView.getNextLogEntries(nextScanTimestamp, startTimestamp,
					maxLogSize);
			// An empty first query in an initial run falls back to the earliest commits after the
			// start, so the first run is not empty just because the window holds nothing.
			if (logEntries.isEmpty() && isInitialAnalysis(latestContainedTimestampByBranch, relevantEntriesFound)) {
				logEntries = getFirstLogEntries(maxLogSize);
			}

			if (logEntries.isEmpty()) {
				// No additional log entries available, this means the analysis is fully expanded
				return CommitTreeExpansionResult.builder().withFullyExpanded(true).withPerformedActualWork(true)
						.build();
			}

			for (SvnChangeEntry logEntry : logEntries) {
				// Advancing past each entry's timestamp lets the next loop pass continue after
				// this batch; entries beyond the end time still advance it so the scan never
				// stalls on them.
				nextScanTimestamp = Math.max(nextScanTimestamp, logEntry.getTimestamp() + 1);

				// Do not process log entries past the end time.
				if (logEntry.getTimestamp() > endTimestamp) {
					continue;
				}

				// Revisions are narrowed to int because the ignored set holds integer positions.
				if (ignoredRevisions.contains((int) logEntry.getRevision())) {
					continue;
				}

				// An entry counts for every branch it touches, both from the view's branch names
				// and from the branch prefix of each changed path.
				Set<String> branchNames = CollectionUtils.unionSet(logEntry.getBranchNames(),
						CollectionUtils.mapWithException(logEntry.getPaths(),
								path -> splitToBranchNameAndPath(path).getFirst()));

				// On the very first node of an initial run, the default branch gets a node even
				// when this entry does not touch it, so the tree gains a root on that branch.
				if (isInInitialAnalysisAndShouldIncludeDefaultBranch(latestContainedTimestampByBranch,
						relevantEntriesFound, branchNames)) {
					relevantEntriesFound += 1;
					buildCommitTreeNode(commitTree, logEntry, defaultBranchName);
				}

				for (String branchName : branchNames) {
					// Entries not newer than what a branch already holds are skipped, so
					// rescanning from the minimum timestamp across branches adds no duplicates.
					if (logEntryWasProcessed(logEntry, branchName, latestContainedTimestampByBranch)) {
						continue;
					}

					relevantEntriesFound += 1;
					buildCommitTreeNode(commitTree, logEntry, branchName);
				}
			}
		}

		// Reached max log size, meaning the analysis may still be outdated
		return CommitTreeExpansionResult.builder().withFullyExpanded(false).withPerformedActualWork(true).build();
	}

	private boolean isInInitialAnalysisAndShouldIncludeDefaultBranch(
			Map<String, Long> latestContainedTimestampByBranch, int relevantEntriesFound, Set<String> branchNames) {
		return isInitialAnalysis(latestContainedTimestampByBranch, relevantEntriesFound)
				&& isBranchNameIncludedOrDefaultBranch(defaultBranchName) && !branchNames.contains(defaultBranchName);
	}

	private static boolean isInitialAnalysis(Map<String, Long> latestContainedTimestampByBranch,
			int relevantEntriesFound) {
		return latestContainedTimestampByBranch.isEmpty() && relevantEntriesFound == 0;
	}

	/**
	 * The initial analysis should always try to include at least the first 'maxLogSize' relevant (included by filters)
	 * revisions, able to be obtained from the repo.
	 */
	private List<SvnChangeEntry> getFirstLogEntries(int maxLogSize) throws RepositoryException {
		try {
			Optional<SVNLogEntry> firstLogEntryByRevision = SVNUtils.getFirstLogEntry(repository,
					SVNUtils.updateStartRevisionIfTooLate(repository, startTimestamp));

			if (!firstLogEntryByRevision.isPresent()) {
				// If we can not find a first commit, there is nothing there that we want to download.
				return Collections.emptyList();
			}

			long timestamp = firstLogEntryByRevision.get().getDate().getTime();
			return repositoryView.getNextLogEntries(timestamp, timestamp, maxLogSize);
		} catch (SVNException e) {
			throw new RepositoryException(
					"Failed to check if specified revision window contains path suffix and move it if not.", e);
		}
	}

	/**
	 * Builds the CommitTreeNode for given branchName and adds it to the commitTree.
	 */
	private void buildCommitTreeNode(ICommitTree commitTree, SvnChangeEntry logEntry, String branchName)
			throws RepositoryException {

		List<CommitTreeRevision> parentRevisions = new ArrayList<>(
				determineParentRevisions(logEntry, branchName, commitTree));
		addMergeParents(parentRevisions, logEntry, branchName, commitTree);

		CommitTreeRevision revision = new CommitTreeRevision(logEntry.getCompositeRevision(), branchName);
		commitTree.addNode(revision, logEntry.getTimestamp(), parentRevisions, LOGGER::warn);
	}

	/**
	 * Checks whether the given log entry is not newer than the latest contained commit of the given branch.
	 */
	private static boolean logEntryWasProcessed(SvnChangeEntry logEntry, String branchName,
			Map<String, Long> latestContainedTimestampByBranch) {
		Long timestamp = latestContainedTimestampByBranch.get(branchName);
		return timestamp != null && timestamp >= logEntry.getTimestamp();
	}

	/**
	 * Gets the timestamp and branch of the last log entry from the repository.
	 * 
	 * @param branchNames
	 *            Branches which are under observation
	 * @return Map of branch name and timestamp of the last commit on that branch
	 */
	private Map<String, Long> determineLatestTimestampByBranch(Collection<String> branchNames)
			throws RepositoryException {
		List<String> allPaths = CollectionUtils.map(branchNames,
				branchName -> buildBranchAwarePath("", branchName));
		Map<String, Long> pathToLatestTimestamp = repositoryView.getHeadTimestamp(allPaths);

		Map<String, Long> latestTimestampByBranch = new HashMap<>();
		for (Map.Entry<String, Long> entry : pathToLatestTimestamp.entrySet()) {
			String branchName = splitToBranchNameAndPath(entry.getKey()).getFirst();
			latestTimestampByBranch.put(branchName, entry.getValue());
		}

		return latestTimestampByBranch;
	}

	/**
	 * Gets the earliest next scan timestamp which will ensure all branches for which we have not found out what the
	 * latest commit is will all be scanned.
	 */
	private static OptionalLong determineNextScanTimestamp(Map<String, Long> latestContainedTimestampByBranch,
			Map<String, Long> latestTimestampInRepoByBranch) {
		if (latestContainedTimestampByBranch.isEmpty()) {
			// Timestamp 1 rather than 0 keeps the start positive; the log query is still bounded
			// below by startTimestamp.
			return OptionalLong.of(1); // No branches are contained, start from the repository's beginning
		}

		List<Long> nextScanTimestamps = new ArrayList<>();
		for (Map.Entry<String, Long> entry : latestContainedTimestampByBranch.entrySet()) {
			long repoHeadTimestamp = latestTimestampInRepoByBranch.get(entry.getKey());
			// A head timestamp of -1 counts as up to date only once the contained timestamp has
			// reached the current time; otherwise the branch is rescanned. Get here throws on
			// unboxing if a known branch has no head timestamp.
			if (entry.getValue() >= repoHeadTimestamp
					&& (repoHeadTimestamp != -1 || entry.getValue() >= System.currentTimeMillis())) {
				// Skip scanning for this contained branch as it is identical to the current state of that branch
				continue;
			}
			// This branch is not up to date, so scan for all its changes
			nextScanTimestamps.add(entry.getValue() + 1);
		}

		// The earliest start among outdated branches covers all of them; empty when every branch
		// is current.
		return nextScanTimestamps.stream().mapToLong(x -> x).min();
	}

	/**
	 * Returns the parent revisions of the given log entry on the given branch.
	 * 
	 * @param logEntry
	 *            log entry of which to find the tree parent.
	 * @param branchName
	 *            branch name of the branch nodes that will in the future be added to the commit tree.
	 * @param commitTree
	 *            commit tree in which global information from remote repository are stored.
	 * @return parent revisions, this is typically the latest contained commit on the branch but it may be adjusted if
	 *         the log entry is known to be copied over from another branch.
	 */
	private List<CommitTreeRevision> determineParentRevisions(SvnChangeEntry logEntry, String branchName,
			ICommitTree commitTree) throws RepositoryException {

		// If we are operating in branching mode, and the log entry was copied from another branch, add the branch as a
		// parent revision.

		Set<String> originBranchNames = new HashSet<>();
		Set<CommitDescriptor> originCommits = new HashSet<>();
		boolean hadEntriesWithoutOrigin = false;

		if (branchingEnabled) {
			for (RepositoryChangeInfo entry : logEntry.getAffectedPaths().extractSecondList()) {
				if (entry.getOriginPath() != null) {
					originCommits.add(entry.getOriginCommit());
					originBranchNames.add(splitToBranchNameAndPath(entry.getOriginPath()).getFirst());
				} else if (entry.getChangeType() != ERepositoryChangeType.DELETE) {
					hadEntriesWithoutOrigin = true;
				}
			}

			addOriginBranchNamesFromModifiedDirectories(logEntry, originBranchNames);
		}

		// A copy is followed to its origin only if all non-deleted paths came from one other
		// branch; otherwise the branch's own latest commit is the parent.
		if (branchingEnabled // branch mode only
				&& !hadEntriesWithoutOrigin // no additional starting points
				&& originBranchNames.size() == 1 // full change set "from another branch"
				&& !originBranchNames.contains(branchName) // only resolve origin if origin branch differs
				&& !originCommits.isEmpty()) {
			// we have ensured all paths of this entry has the same origin
			return resolveOriginRevision(CollectionUtils.getAny(originBranchNames),
					CollectionUtils.getAny(originCommits), commitTree);
		}

		Optional<String> latestContained = commitTree.getLatestContainedRevisionForBranch(branchName);
		// The first node of a branch has no parent.
		if (latestContained.isEmpty()) {
			return Collections.emptyList();
		}
		return Collections.singletonList(new CommitTreeRevision(latestContained.get(), branchName));
	}

	/** Add branches as origin branches if the log entry contains a directory of that branch. */
	private void addOriginBranchNamesFromModifiedDirectories(SvnChangeEntry logEntry,
			Set<String> originBranchNames) {
		for (String directory : logEntry.getRootRepoModifiedDirectories()) {
			if ("trunk".equals(directory)) {
				originBranchNames.add("trunk");
				continue;
			}
			if (!directory.startsWith(branchesDirectory + SEPARATOR)) {
				continue;
			}

			String branchNameFromDirectory = StringUtils.stripPrefix(directory, branchesDirectory + SEPARATOR);
			// Only directories directly under the branches directory are branch roots; deeper
			// directories are ignored.
			if (!branchNameFromDirectory.contains(SEPARATOR)) {
				originBranchNames.add(branchNameFromDirectory);
			}
		}
	}

	/**
	 * Resolves the origin revision from which the log entry to be added was copied.
	 * <p>
	 * If the origin commit is before the analysis start timestamp, the origin won't be part of the analysis and thus
	 * no parent is returned.
	 *
	 * @param originBranchName
	 *            origin branch name where the changes were copied from
	 * @param originCommit
	 *            origin commit where the changes were copied from
	 * @return a singleton list with the revision from which was copied if it was found, otherwise an empty list.
	 * @see SVNRepositoryConnection#determineParentRevisions(SvnChangeEntry, String, ICommitTree) the usage of this
	 *      method
	 */
	private List<CommitTreeRevision> resolveOriginRevision(String originBranchName, CommitDescriptor originCommit,
			ICommitTree commitTree) {
		Optional<String> originRevision = Optional.empty();
		// An origin before the analysis start is not in the tree, so no parent is looked up.
		if (originCommit.getTimestamp() >= startTimestamp) {
			originRevision = commitTree.resolveLatestRevisionBefore(originBranchName, originCommit.getTimestamp());
		}

		if (!originRevision.isPresent()) {
			return Collections.emptyList();
		}
		return Collections.singletonList(new CommitTreeRevision(originRevision.get(), originBranchName));
	}

	/**
	 * Adds parents to the parent revisions list which are known through a merge (as recorded in the merge info of
	 * the branch directory). It also deduces a missing ancestor when the branch directory already existed before.
	 */
	private void addMergeParents(List<CommitTreeRevision> parentRevisions, SvnChangeEntry logEntry,
			String branchName, ICommitTree commitTree) throws RepositoryException {
		// A node with no parents stays a root; merge parents are not added to it.
		if (parentRevisions.isEmpty()) {
			return;
		}

		String workingCopyPath = SvnExternalTarget.trimSlashes(buildBranchAwarePath("", branchName));
		// Merge info is read only when the branch directory itself changed in this revision, since
		// that is where the merge property lives.
		if (branchingEnabled && logEntry.getRootRepoModifiedDirectories().contains(workingCopyPath)) {
			SVNDiffClient diffClient = repositoryView.getClientManager().getDiffClient();
			try {
				SVNURL path = repository.getLocation().appendPath(workingCopyPath, false);
				Map<SVNURL, SVNMergeRangeList> mergeInfos = diffClient.doGetMergedMergeInfo(path,
						SVNRevision.create(logEntry.getRevision()));
				if (mergeInfos == null) {
					return;
				}

				Map<SVNURL, SVNMergeRangeList> oldMergeInfos = getOldMergeInfos(logEntry, diffClient, path);
				processMergeInfosAndUpdateParentRevisions(mergeInfos, oldMergeInfos, branchName, parentRevisions,
						commitTree, logEntry);

			} catch (SVNException e) {
				throw new RepositoryException(e);
			}
		} else if (!CollectionUtils.map(parentRevisions, CommitTreeRevision::getBranchName).contains(branchName)) {
			if (!SVNUtils.directoryExists(workingCopyPath, logEntry.getRevision() - 1, repository)) {
				return;
			}
			Optional<String> latestContained = commitTree.getLatestContainedRevisionForBranch(branchName);
			if (latestContained.isEmpty()) {
				return;
			}
			CommitTreeRevision latestContainedRevision = new CommitTreeRevision(latestContained.get(), branchName);
			parentRevisions.clear();
			parentRevisions.add(latestContainedRevision);
		}
	}

	private void processMergeInfosAndUpdateParentRevisions(Map<SVNURL, SVNMergeRangeList> mergeInfos,
			Map<SVNURL, SVNMergeRangeList> oldMergeInfos, String branchName,
			List<CommitTreeRevision> parentRevisions, ICommitTree commitTree, SvnChangeEntry logEntry)
			throws RepositoryException {
		for (SVNURL url : mergeInfos.keySet()) {
			long currentMaxValue = getMaxRevision(mergeInfos.get(url));
			long oldMaxValue = getMaxRevision(oldMergeInfos.get(url));

			// Only merge sources whose highest merged revision grew in this revision are new
			// merges.
			if (currentMaxValue <= oldMaxValue) {
				continue;
			}

			Optional<String> mergeBranchName = computeMergeBranchName(url, logEntry, branchName);

			// If the branch name is the same as the current branch, there is no need to update the parentRevisions.
			// This means there has been an update to the relative revision values of a merge range,
			// staying in the current branch.
			if (mergeBranchName.isPresent() && !branchName.equals(mergeBranchName.get())) {
				// If we can find a revision in the commitTree, select that as the parentRevision.
				for (long svnRevision = currentMaxValue; svnRevision > oldMaxValue; svnRevision--) {
					CommitTreeRevision commitTreeRevision = new CommitTreeRevision(
							repositoryView.resolveMainRepositoryRevision(svnRevision), mergeBranchName.get());
					if (commitTree.nodeExists(commitTreeRevision)) {
						parentRevisions.add(commitTreeRevision);
						break;
					}
				}
			}
		}
	}

	/**
	 * For a given merge path url, try to compute the branch name of the branch contained in the path. In case of an
	 * error, log a warning.
	 */
	private Optional<String> computeMergeBranchName(SVNURL url, SvnChangeEntry logEntry, String branchName) {
		String relativePath = StringUtils.stripPrefix(url.toDecodedString(),
				repository.getLocation().toDecodedString() + "/");

		try {
			// A trailing slash lets a bare branch directory URL pass the separator check.
			return Optional.of(splitToBranchNameAndPath(relativePath + "/").getFirst());
		} catch (RepositoryException e) {
			LOGGER.warn("Encountered invalid merge path '" + url + "' in merge infos on branch " + branchName
					+ " from log entry " + logEntry);
			return Optional.empty();
		}
	}

	private static Map<SVNURL, SVNMergeRangeList> getOldMergeInfos(SvnChangeEntry logEntry, SVNDiffClient diffClient,
			SVNURL path) {
		Map<SVNURL, SVNMergeRangeList> oldMergeInfos = null;
		try {
			oldMergeInfos = diffClient.doGetMergedMergeInfo(path,
					SVNRevision.create(logEntry.getRevision() - 1));
		} catch (SVNException e) {
			// treated as no previous merge info
		}
		if (oldMergeInfos == null) {
			// No merge info at the previous revision
			return new HashMap<>();
		}
		return oldMergeInfos;
	}

	private static long getMaxRevision(SVNMergeRangeList mergeRangeList) {
		if (mergeRangeList == null) {
			// Missing range lists count as revision 0, lower than any real merge end.
			return 0;
		}
		return mergeRangeList.getRangesAsList().stream().mapToLong(SVNMergeRange::getEndRevision).max()
				.orElse(0);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Only fetches branch names within the configured time window inclusive.
	 *
	 * @see #expandCommitTreeNodes
	 */
	@Override
	protected void updateLiveBranches(ICommitTree commitTree) throws RepositoryException {
		Set<String> allBranches = new HashSet<>();
		allBranches.add(defaultBranchName);

		if (branchingEnabled) {
			// Check directories under branches.
			try {
				// In branching mode only included branch directories join the always-live default
				// branch.
				allBranches.addAll(CollectionUtils.filter(determineBranchesOnEndRevisionOrHead(),
						this::isBranchNameIncluded));
			} catch (SVNException e) {
				throw new RepositoryException(e);
			}
		}

		commitTree.setLiveBranchNames(allBranches);
	}

	/**
	 * Returns list of all branches in the repository.
	 * <p>
	 * Only fetches branch names within the configured time window inclusive.
	 *
	 * @see #expandCommitTreeNodes
	 */
	private List<String> determineBranchesOnEndRevisionOrHead() throws SVNException, RepositoryException {
		List<String> branches = new ArrayList<>();

		// Trunk is listed unless explicitly excluded by the code patterns.
		if (!codePatternSupport.isExplicitlyExcluded("trunk")) {
			// if trunk is excluded explicitly, we do not need to check for it.
			branches.add("trunk");
		}
		long endRevision = SVNUtils.getEndRevision(repository, endTimestamp);

		try {
			SVNUtils.runWithRetry(
					() -> {
						// Create a tmp List to store branch names so that if this method is retried no branch name is
						// reported twice.
						List<SVNDirEntry> entries = new ArrayList<>();
						repository.getDir(branchesDirectory, endRevision, null, 1,
								entries);
						branches.addAll(CollectionUtils.filterAndMap(entries,
								entry -> entry.getKind() == SVNNodeKind.DIR, SVNDirEntry::getName));
					},
					retryException -> LOGGER.warn("Failed to retrieve branches! Retrying.", retryException),
					exception -> {
						throw (SVNException) exception;
					});

			return branches;
		} catch (SVNException e) {
			// Checks whether the URL exists at the end revision before the original failure is
			// rethrown.
			SVNUtils.verifyRepositoryUrlExistsAtRevision(repository, endRevision, e);
			throw new RepositoryException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public String getLocationDescription() {
		return SVNUtils.getSVNRepositoryLocation(repository);
	}

	/** {@inheritDoc} */
	@Override
	public RepositoryChangeSet getChangeSet(CommitTreeRevision revision, CommitTreeRevision parentRevision)
			throws RepositoryException {
		SvnChangeEntry logEntry = repositoryView.getLogEntry(revision.getRevision());
		// A missing log entry gives null instead of an exception.
		if (logEntry == null) {
			LOGGER.error("Could not find SvnChangeEntry for revision " + revision);
			return null;
		}

		RepositoryChangeSet changeSet = createChangeSet(revision, logEntry);
		PairList<String, RepositoryChangeInfo> affectedPaths = logEntry.getAffectedPaths();
		for (int i = 0; i < affectedPaths.size(); i++) {
			Pair<String, String> branchNameAndPath = splitToBranchNameAndPath(affectedPaths.getFirst(i));
			// In branching mode a change set only holds paths of the requested branch, with the
			// branch prefix removed.
			if (!branchingEnabled || branchNameAndPath.getFirst().equals(revision.getBranchName())) {
				String path = branchNameAndPath.getSecond();
				insertChangeInfo(path, affectedPaths.getSecond(i), changeSet);
			}
		}
		return changeSet;
	}

	private RepositoryChangeSet createChangeSet(CommitTreeRevision revision, SvnChangeEntry logEntry) {
		return new RepositoryChangeSet(revision.getRevision(), revision.getBranchName(), logEntry.getTimestamp(),
				logEntry.getAuthor(), logEntry.getMessage(), codePatternSupport, startTimestamp);
	}

	private void insertChangeInfo(String path, RepositoryChangeInfo changeInfo, RepositoryChangeSet changeSet)
			throws RepositoryException {
		if (changeInfo.getOriginPath() == null) {
			changeSet.addChange(path, changeInfo.getChangeType());
			return;
		}

		// origin path might be to a different directory
		Pair<String, String> originBranchNameAndPath = splitToBranchNameAndPath(changeInfo.getOriginPath());
		String originPath = originBranchNameAndPath.getSecond();
		// The origin is described by its branch name and the timestamp of the origin commit.
		CommitDescriptor originCommit = new CommitDescriptor(originBranchNameAndPath.getFirst(),
				changeInfo.getOriginCommit().getTimestamp());

		changeSet.addChange(path, changeInfo.getChangeType(), originPath, originCommit);
	}

	/** Gets the set of files contained in this revision. */
	@Override
	public Set<String> crawl(CommitTreeRevision revision) throws RepositoryException {
		Set<String> paths = repositoryView.crawl(buildBranchAwarePath("", revision.getBranchName()),
				revision.getRevision());
		// remove branch name and branches part from paths
		return new HashSet<>(CollectionUtils.mapWithException(paths,
				path -> splitToBranchNameAndPath(path).getSecond()));
	}

	/** {@inheritDoc} */
	@Override
	public List<byte[]> getContent(List<String> paths, CommitTreeRevision revision) throws RepositoryException {
		return repositoryView.getContent(
				CollectionUtils.map(paths, path -> buildBranchAwarePath(path, revision.getBranchName())),
				revision.getRevision());
	}

	/**
	 * Creates an SVN-repository-URL-aware path by prefixing the given branch name.
	 * 
	 * @param branchName
	 *            plain branch name or trunk, must not contain {@value #SEPARATOR}
	 */
	private String buildBranchAwarePath(String path, String branchName) {
		// Without branching, paths are used as they are.
		if (!branchingEnabled) {
			return path;
		}
		if ("trunk".equals(branchName)) {
			// Trunk always sits at the repository root, outside the branches directory.
			return "trunk/" + path; // use Unix separator as that is used for SVN paths
		}
		return branchesDirectory + "/" + branchName + "/" + path;
	}

	/**
	 * Splits the given SVN path into a pair consisting of local branch name and the path of the file in the local
	 * branch.
	 * 
	 * @throws RepositoryException
	 *             if the given path does not start with trunk or the branches directory.
	 */
	private Pair<String, String> splitToBranchNameAndPath(String path) throws RepositoryException {
		return splitToBranchNameAndPath(path, branchingEnabled, defaultBranchName, branchesDirectory);
	}

	@VisibleForTesting
	static Pair<String, String> splitToBranchNameAndPath(String path, boolean branchingEnabled,
			String defaultBranchName, String branchesDirectory) throws RepositoryException {
		if (!branchingEnabled) {
			// no branching in normal mode
			return new Pair<>(defaultBranchName, path);
		}

		// Note: this code needs to deal with paths within branches/ and trunk/
		int index = path.indexOf(SEPARATOR);
		if (index < 0) {
			throw new RepositoryException("Invalid branching path (missing separator): " + path);
		}

		String trunkPrefix = "trunk" + SEPARATOR;
		if (path.startsWith(trunkPrefix)) {
			return new Pair<>("trunk", path.substring(trunkPrefix.length()));
		}

		// check if it contains something inside branches/
		String branchesPrefix = branchesDirectory + SEPARATOR;
		if (path.startsWith(branchesPrefix)) {
			// if we reached here, we have something like "repo/src/branches/bA/fileInB"
			int endOfBranchNameIndex = path.indexOf(SEPARATOR, branchesPrefix.length() + 1);
			if (endOfBranchNameIndex < 0) {
				// A path naming only the branch directory, such as "src/branches/bA", maps to that
				// branch with an empty path.
				return new Pair<>(path.substring(branchesPrefix.length(), path.length()), "");
			}
			return new Pair<>(path.substring(branchesPrefix.length(), endOfBranchNameIndex),
					path.substring(endOfBranchNameIndex + 1));
		}

		// The format arguments are indexed, so the path is printed last although it is passed
		// first.
		throw new RepositoryException(String.format("Invalid branching path (must start with %2$s or %3$s): %1$s", path,
				"trunk", branchesDirectory));
	}

	/**
	 * Checks whether the given path is within our range of interest. In branching mode, this is based on the prefixes
	 * {@link #branchesDirectory} and "trunk".
	 */
	private boolean isPathIncluded(String path) throws RepositoryException {
		if (!branchingEnabled) {
			return isIncluded(path);
		}

		if (!isBranchRelevantPath(path)) {
			return false;
		}

		Pair<String, String> parts = splitToBranchNameAndPath(path);
		return isBranchNameIncludedOrDefaultBranch(parts.getFirst()) && isIncluded(parts.getSecond());
	}

	/**
	 * Checks whether the given path can have content within our range of interest.
	 */
	private boolean canSubPathsBeIncluded(String path) {
		if (!branchingEnabled) {
			return codePatternSupport.canSubPathsBeIncluded(path);
		}

		// Top-level entries are always descended, since trunk and the branches directory are found
		// under them.
		if (!path.contains(SEPARATOR)) {
			// any top level directory (such as "src", "nonexistentfolder", "xyz.java") MUST be processed (we have
			// our branches here)
			return true;
		}

		if (!isBranchRelevantPath(path)) {
			return false;
		}

		try {
			Pair<String, String> parts = splitToBranchNameAndPath(path);
			return isBranchNameIncludedOrDefaultBranch(parts.getFirst())
					&& codePatternSupport.canSubPathsBeIncluded(parts.getSecond());
		} catch (RepositoryException e) {
			// we got a top level path that cannot be fixed into <branch>/<path> form -> ignore it
			LOGGER.debug("Obtained invalid path which we do not crawl deeper: " + path, e);
			return false;
		}
	}

	/**
	 * Checks whether the path starts with "trunk/" or the branches directory, meaning that it is relevant to our crawl.
	 */
	private boolean isBranchRelevantPath(String path) {
		return path.startsWith("trunk/") || path.startsWith(branchesDirectory + "/");
	}

	/** {@inheritDoc} */
	@Override
	public void close() throws RepositoryException {
		try {
			// The view is closed before the session it uses.
			repositoryView.close();
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
		repository.closeSession();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return the author and commit message of the SVN revision with given number.
	 */
	@Override
	public Pair<String, String> getAuthorAndCommitMessage(CommitTreeRevision revision,
			List<CommitTreeRevision> parentRevisions) throws RepositoryException {
		SvnChangeEntry logEntry = repositoryView.getLogEntry(revision.getRevision());
		return new Pair<>(logEntry.getAuthor(), logEntry.getMessage());
	}

	/** {@inheritDoc} */
	@Override
	public boolean shouldCacheContent() {
		return true;
	}

	/**
	 * Returns the repository location followed by the given revision.
	 */
	@Override
	public String getRevisionIdentifier(CommitTreeRevision revision) {
		// The revision string follows the location directly, with no separator added.
		return SVNUtils.getSVNRepositoryLocation(repository) + revision.toString();
	}

}
