package com.melnevo.index.repository.artifact_store;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.melnevo.index.repository.artifact_store.SimpleArtifactStoreClientBase.ItemData;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.repository.RepositoryNeedsRescheduleException;
import org.solmerio.engine.index.repository.base.CommitTreeExpansionResult;
import org.solmerio.engine.index.repository.base.RepositoryConnectionBase;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Connection that turns archives in an artifact store into a commit tree. Each archive maps to a
 * revision by branch and timestamp, and changes between revisions are derived by comparing
 * per-path content hashes stored in the archive index.
 */
public abstract class ArtifactStoreRepositoryConnectionBase<T extends ArtifactStoreRepositoryInfoBase, S extends SimpleArtifactStoreClientBase<T>>
		extends RepositoryConnectionBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Repository information. */
	private final T repositoryInfo;

	/** Timestamp resolver. */
	private final IArtifactStoreTimestampResolver timestampResolver;

	/** Start timestamp. */
	private final long startTimestamp;

	/** End timestamp. */
	private final long endTimestamp;

	/** Profiling monitor. */
	private final IProfilingMonitor profilingMonitor;

	protected ArtifactStoreRepositoryConnectionBase(String uniformPath, String branchName,
			IncludeExcludeAntPatternSupport codePatternSupport,
			IncludeExcludeAntPatternSupport testCodePatternSupport, String startDateOrRevision,
			String endDateOrRevision, boolean filterBranchesByPatterns,
			IncludeExcludeRegexSupport branchPatternSupport, T repositoryInfo,
			IProfilingMonitor profilingMonitor)
			throws RepositoryException {
		super(uniformPath, branchName, codePatternSupport, testCodePatternSupport, startDateOrRevision,
				endDateOrRevision, filterBranchesByPatterns, branchPatternSupport);
		this.repositoryInfo = repositoryInfo;
		// The resolver is created before the timestamps below are computed, because resolving a
		// revision string goes through convertRevisionToTimestamp, which uses this resolver.
		timestampResolver = repositoryInfo.createTimestampResolver(uniformPath);

		// Open ends of the configured time frame default to 0 and Long.MAX_VALUE, so an unset
		// start or end prunes nothing on that side.
		startTimestamp = getTimestampForDateOrRevision(startDateOrRevision, 0);
		endTimestamp = getTimestampForDateOrRevision(endDateOrRevision, Long.MAX_VALUE);
		this.profilingMonitor = profilingMonitor;
	}

	@Override
	protected Optional<Long> convertRevisionToTimestamp(String revision) throws RepositoryException {
		return timestampResolver.resolveTimestamp(revision, getDefaultBranchName())
				.map(CommitDescriptor::getTimestamp);
	}

	/**
	 * Generates a description string containing the URI of the repository and the
	 * folder in which files for this repository are stored.
	 */
	@Override
	public String getLocationDescription() {
		return StringUtils.ensureEndsWith(repositoryInfo.getExternalCredentials().uri, "/")
				+ repositoryInfo.getRepositoryOrBucketName();
	}

	/**
	 * Creates a new {@link SimpleArtifactStoreClientBase} based on the given
	 * {@link ArtifactStoreRepositoryInfoBase}.
	 */
	protected abstract S createClient(T ascRepositoryInfo);

	/**
	 * Retrieves the type of the artifact store that is the basis of this connection
	 * in a nicely formatted form (e.g. AWS S3, Azure Blob Storage, ...) to be
	 * included in the commit message. Must be implemented by the subclass extending
	 * the {@link ArtifactStoreRepositoryConnectionBase} for their respective
	 * artifact store connection using the same kind of storage.
	 */
	protected abstract String getArtifactStoreType();

	@Override
	public CommitTreeExpansionResult expandCommitTreeNodes(ICommitTree commitTree) throws RepositoryException {
		try {
			profilingMonitor.startProfiling("Remote list artifacts");

			List<ItemData> dataItems = createClient(repositoryInfo)
					.findItems(repositoryInfo, profilingMonitor);
			LogManager.getLogger().warn("Fetched " + dataItems.size() + " items");
			// Excluded archives are dropped before the emptiness check, so the warning below also
			// fires when every listed item was excluded.
			dataItems.removeIf(repositoryInfo.getZipExcludePredicate());
			profilingMonitor.stopProfiling("Remote list artifacts");

			if (dataItems.isEmpty()) {
				LOGGER.warn("The provided search patterns did not match any items in the artifact store");
			}

			StringWriter stringWriter = new StringWriter();
			PrintWriter debugWriter = new PrintWriter(stringWriter);

			profilingMonitor.startProfiling("Integrate into commit tree");
			RemoteExternalDataRevisions remoteArtifactStoreRevisions = getRemoteArtifactStoreRevisions(dataItems,
					debugWriter);
			LOGGER.debug("RemoteArtifactStoreRevisions before pruning revisions:\n{}",
					remoteArtifactStoreRevisions::getRevisionDump);
			// Pruning must run after all revisions are collected, since keeping the newest
			// default-branch revision at or before the start needs the complete set.
			remoteArtifactStoreRevisions.pruneRevisions(getDefaultBranchName(), startTimestamp, endTimestamp);
			LOGGER.debug("RemoteArtifactStoreRevisions after pruning revisions:\n{}",
					remoteArtifactStoreRevisions::getRevisionDump);
			new ArtifactStoreCommitTreeUpdater<>(commitTree, getArchiveIndex(),
					repositoryInfo.getBranchAnalysisStateIndex(), getLowerTimestampBoundaryForChanges())
					.updateCommitTree(remoteArtifactStoreRevisions);
			profilingMonitor.stopProfiling("Integrate into commit tree");

			debugWriter.close();
			// The debug writer is closed first so that everything printed during matching is
			// flushed into the string before it is stored.
			repositoryInfo.getArchiveIndex().storeDebugInfo(stringWriter.toString());
		} catch (ProjectConfigurationException e) {
			throw new RepositoryException("Invalid URI provided: " + e.getMessage(), e);
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
		// The whole listing is integrated in one pass, so the tree is always reported as fully
		// expanded.
		return CommitTreeExpansionResult.builder().withFullyExpanded(true).withPerformedActualWork(true).build();
	}

	/** Extract revisions from the list of remote artifact store files. */
	private RemoteExternalDataRevisions getRemoteArtifactStoreRevisions(List<ItemData> items, PrintWriter debugWriter)
			throws RepositoryException {
		List<String> unmatchedPaths = new ArrayList<>();
		RemoteExternalDataRevisions remoteArtifactStoreRevisions = new RemoteExternalDataRevisions();

		// keeps track of which zip archives to ignore fully, if we shall filter
		// duplicate archives per revision
		SetMap<CommitDescriptor, String> knownSimpleNamesByCommit = new SetMap<>();

		// Items are processed newest first so that, with duplicate filtering on, the first archive
		// seen for a commit and name is the newest one and older duplicates are discarded.
		List<ItemData> itemsNewestFirst = CollectionUtils.sort(items,
				Comparator.comparingLong(ItemData::getCreationTimestamp).reversed());
		for (ItemData item : itemsNewestFirst) {
			String fullPath = item.getFullPath();
			// With a path suffix configured, only paths starting with it are considered; all
			// others are collected and reported once as unmatched.
			if (repositoryInfo.hasPathSuffix()) {
				if (!fullPath.startsWith(repositoryInfo.getPathSuffix())) {
					unmatchedPaths.add(fullPath);
					debugWriter.println(fullPath + " -> unmatched, hence ignored");
					continue;
				}
			}

			Optional<String> branchName = getBranchName(fullPath);
			if (branchName.isEmpty()) {
				unmatchedPaths.add(fullPath);
				debugWriter.println(fullPath + " -> failed to extract branch name");
				continue;
			}

			Optional<Pair<String, CommitDescriptor>> revisionAndTimestamp = timestampResolver
					.resolveRevisionAndTimestamp(item, branchName.get());
			if (revisionAndTimestamp.isEmpty()) {
				unmatchedPaths.add(fullPath);
				debugWriter.println(fullPath + " -> failed to extract revision and timestamp");
				continue;
			}

			String revision = revisionAndTimestamp.get().getFirst();
			CommitDescriptor commit = revisionAndTimestamp.get().getSecond();
			if (repositoryInfo.isFilterDuplicateArchivesPerRevision()) {
				// SetMap.add returns false when the name is already known for this commit, which
				// means a newer archive with the same name was already taken.
				if (!knownSimpleNamesByCommit.add(commit, determineNameForDuplicationFiltering(item))) {
					debugWriter.println(fullPath + " -> discarded due to newer archive for " + commit + "/"
							+ determineNameForDuplicationFiltering(item));
					continue;
				}
			}

			ArtifactStoreRevision artifactStoreRevision = new ArtifactStoreRevision(revision, commit);
			remoteArtifactStoreRevisions.insertRevisionAndPath(artifactStoreRevision, fullPath);
			debugWriter.println(fullPath + " -> inserted as " + commit + "/" + revision);
		}

		if (!unmatchedPaths.isEmpty()) {
			// The list of unmatched paths is cut to 2000 characters so that a large bucket does
			// not flood the log.
			LOGGER.warn("Unable to match paths: {}",
					() -> StringUtils.truncateWithThreeDots(StringUtils.concat(unmatchedPaths, ", "), 2000));
		}

		return remoteArtifactStoreRevisions;
	}

	/**
	 * Returns the name under which different versions of the same zip file are
	 * considered equal.
	 */
	private String determineNameForDuplicationFiltering(ItemData item) throws RepositoryException {
		// make sure that there are no clashes from a different prefix with the
		// same file name
		return repositoryInfo.determineFilePrefix(item.getFullPath()).orElse("#NONE#") + ":" + item.name;
	}

	/** Returns the repository info. */
	public T getRepositoryInfo() {
		return repositoryInfo;
	}

	/**
	 * Returns the branch name of the given path or empty if it cannot be determined
	 * by the {@link ArtifactStoreRepositoryInfoBase#determineBranchName(String, String)}
	 * or is not included.
	 */
	private Optional<String> getBranchName(String path) throws RepositoryException {
		Optional<String> optionalBranchName = repositoryInfo.determineBranchName(path, defaultBranchName);
		if (optionalBranchName.isEmpty()) {
			return Optional.empty();
		}
		String branchName = optionalBranchName.get();
		if (!isBranchNameIncludedOrDefaultBranch(branchName)) {
			return Optional.empty();
		}
		return Optional.of(branchName);
	}

	/**
	 * Returns the timestamp of the oldest modification date of a file in a revision
	 * that should be considered when building a changeset. If the timeframe has been
	 * disabled, returns 0.
	 */
	private long getLowerTimestampBoundaryForChanges() {
		// Example: with 30 days configured, the boundary is now minus 2,592,000,000 ms. Without
		// the setting, 0 admits changes of any age.
		return repositoryInfo.getIgnoreChangesOlderThanDays()
				.map(days -> System.currentTimeMillis() - DateUtils.daysToMilliseconds(days))
				.orElse(0L);
	}

	@Override
	public RepositoryChangeSet getChangeSet(CommitTreeRevision revision, CommitTreeRevision parentRevision)
			throws RepositoryException {

		try {
			// Returning null treats the revision as an empty upload instead of aborting, because a
			// failed archive cannot produce a complete change set.
			if (revisionMissingInIndex(revision)) {
				LOGGER.error(
						"Downloading all archives for revision " + revision + " failed! Handling as empty upload.");
				return null;
			}
			if (revisionMissingInIndex(parentRevision)) {
				LOGGER.error("Downloading all archives for parent revision " + parentRevision + " of revision "
						+ revision
						+ " failed! This should never happen, as failed revisions are skipped!");
				return null;
			}

			// Paths are compared by content hash, not by content, so an edit is detected without
			// loading file data.
			Map<String, byte[]> currentContentHashes = getArchiveIndex().getAllPathsForRevision(revision);
			Map<String, byte[]> parentContentHashes = getArchiveIndex().getAllPathsForRevision(parentRevision);

			return buildChangeSet(revision, currentContentHashes, parentContentHashes);
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/** Return the {@link ArchiveIndexBase} in which the content is stored. */
	private ArchiveIndexBase getArchiveIndex() {
		return getRepositoryInfo().getArchiveIndex();
	}

	/** Return the GlobalArchiveContentIndex in which the content is stored. */
	private GlobalArchiveContentIndexBase getGlobalArchiveContentIndex() {
		return getRepositoryInfo().getGlobalArchiveContentIndex();
	}

	@Override
	public boolean shouldInheritForkInformation() {
		return true;
	}

	/** Create a {@link RepositoryChangeSet} for a given content set. */
	private RepositoryChangeSet buildChangeSet(CommitTreeRevision commitTreeRevision,
			Map<String, byte[]> currentContent,
			Map<String, byte[]> parentContent)
			throws RepositoryException {
		String revision = commitTreeRevision.getRevision();
		String branchName = commitTreeRevision.getBranchName();

		Optional<CommitDescriptor> resolvedCommit = timestampResolver.resolveTimestamp(revision, branchName);
		// A revision reaching this point was inserted only after its timestamp resolved during
		// expansion, so an unresolved timestamp means an inconsistent state and fails fast.
		Preconditions.checkState(resolvedCommit.isPresent(),
				"Unable to build change set for revision %s and branch name %s because timestamp was previously unresolved.",
				revision, branchName);

		String message = getArtifactStoreType() + " import of " + revision;
		RepositoryChangeSet repositoryChangeset = new RepositoryChangeSet(revision, resolvedCommit.get(), "Melnevo",
				message, codePatternSupport, 0L);

		// A path only in the current revision is added, a path only in the parent is deleted, and
		// a path in both with differing hashes is edited. Matching hashes produce no change.
		for (String path : CollectionUtils.differenceSet(currentContent.keySet(), parentContent.keySet())) {
			repositoryChangeset.addChange(path, ERepositoryChangeType.ADD);
		}

		for (String path : CollectionUtils.differenceSet(parentContent.keySet(), currentContent.keySet())) {
			repositoryChangeset.addChange(path, ERepositoryChangeType.DELETE);
		}

		for (String path : CollectionUtils.intersectionSet(parentContent.keySet(), currentContent.keySet())) {
			byte[] oldHash = parentContent.get(path);
			byte[] newHash = currentContent.get(path);
			// Arrays.equals compares hash contents; byte arrays compared with equals would only
			// match by identity.
			if (!Arrays.equals(oldHash, newHash)) {
				repositoryChangeset.addChange(path, ERepositoryChangeType.EDIT);
			}
		}

		return repositoryChangeset;
	}

	@Override
	public Set<String> crawl(CommitTreeRevision revision) throws RepositoryException {
		try {
			// A failed revision is crawled as empty, mirroring the null change set in
			// getChangeSet.
			if (revisionMissingInIndex(revision)) {
				LOGGER.error("Downloading all archives for revision " + revision + " failed! Handling as empty archive.");
				return Collections.emptySet();
			}

			return getArchiveIndex().getAllPathsForRevision(revision).keySet();
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Checks if all archives of the given commit tree revision are available in the
	 * archive index, downloading and storing them if necessary. Returns
	 * <code>true</code> if any archive is marked as failed, <code>false</code> if
	 * all archives were present or downloading and storing was successful.
	 */
	private boolean revisionMissingInIndex(CommitTreeRevision revision) throws StorageException, RepositoryException {
		List<String> archives = getArchiveIndex().getArchivesForRevision(revision);
		for (String archive : archives) {
			// The loop stops at the first failed archive. Later archives are not downloaded,
			// because the revision already counts as missing.
			if (!ensureArchiveInIndex(archive, revision)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks if the given archive is contained in the archive index. If not,
	 * downloads and stores it. Returns <code>true</code> if the archive was present
	 * or downloading and storing was successful or <code>false</code> otherwise.
	 */
	private boolean ensureArchiveInIndex(String archive, CommitTreeRevision revision)
			throws StorageException, RepositoryException {
		// The failed flag is checked before the processed flag, so a failed archive is never
		// redownloaded here. Only redownloadMissingContent retries it.
		if (getArchiveIndex().isArchiveFailed(archive)) {
			return false;
		}
		if (getArchiveIndex().isArchiveProcessed(archive)) {
			return true;
		}
		return downloadAndStoreArchive(archive, revision, true);
	}

	/**
	 * Downloads all the files from a remote archive corresponding to a certain
	 * revision and stores them in index.
	 * 
	 * @param shouldCleanupArchiveIndexOnFailure if the archive content should be
	 *                                           removed from index when the
	 *                                           download fails.
	 * @return <code>true</code> if download was successful.
	 * @throws StorageException                     if not all content could be
	 *                                              stored.
	 * @throws RepositoryNeedsRescheduleException   if download fails, so that this
	 *                                              archive is downloaded again at
	 *                                              a later invocation.
	 */
	private boolean downloadAndStoreArchive(String archive, CommitTreeRevision revision,
			boolean shouldCleanupArchiveIndexOnFailure) throws StorageException, RepositoryNeedsRescheduleException {
		List<String> successfullyAddedPaths = new ArrayList<>();
		try {
			String prefix = repositoryInfo.determineFilePrefix(archive).orElse("");
			AtomicInteger containedEntries = new AtomicInteger(0);
			/*
			 * This profiling grouping covers the entire remote download and decompression.
			 * It does not include the commitTree building time, since that is part of
			 * expandTree
			 */
			profilingMonitor.startProfiling("Download and store artifact");
			createClient(repositoryInfo)
					.forEachEntryInArchive(repositoryInfo.getRepositoryOrBucketName(), archive,
							(inputStream, entry) -> processAndStoreArchiveEntry(revision, inputStream, entry, prefix,
									archive, containedEntries, successfullyAddedPaths));
			// The archive is marked processed only after every entry was handled. A failure midway
			// leaves it unprocessed and triggers the catch below.
			getArchiveIndex().setArchiveProcessed(archive, containedEntries.get());
			profilingMonitor.stopProfiling("Download and store artifact");
		} catch (RepositoryException | ProjectConfigurationException e) {
			LOGGER.error(
					"Downloading of " + archive + " failed: " + e.getMessage() + " Will retry at next invocation in a few minutes.",
					e);
			// On a redownload the index still holds the archive's earlier content, so clearing the
			// list keeps setArchiveFailed from removing paths that were present before this
			// attempt.
			if (!shouldCleanupArchiveIndexOnFailure) {
				// if re-downloading, we should not remove any already present archive content
				successfullyAddedPaths.clear();
			}
			getArchiveIndex().setArchiveFailed(archive, revision, successfullyAddedPaths);
			// The reschedule exception makes the caller retry later instead of treating the
			// archive as permanently empty.
			throw new RepositoryNeedsRescheduleException(e);
		}
		return true;
	}

	/**
	 * Processes and stores a given entry in an archive by writing the given content
	 * of the archive with the given prefix and revision to the content storage.
	 */
	private void processAndStoreArchiveEntry(CommitTreeRevision revision, ArchiveInputStream inputStream,
			ArchiveEntry entry,
			String prefix, String archive, AtomicInteger containedEntries, List<String> successfullyAddedPaths)
			throws IOException,
			StorageException {
		String entryPath = entry.getName();
		if (!isIncluded(entryPath)) {
			return;
		}
		// Prefix and entry name are joined and normalized, so entries from archives with different
		// prefixes land in separate uniform paths.
		String path = UniformPathUtils.cleanPath(UniformPathUtils.concatenate(prefix, entryPath));
		try {
			byte[] content = FileSystemUtils.readStreamBinary(inputStream);
			// Content too large for LZ4 compression is skipped and not counted, though it is still
			// recorded as added below.
			if (!LZ4Utils.isCompressibleSize(content.length)) {
				logFileTooBigWarning(archive, path);
				return;
			}
			// The counter counts stored entries only. Excluded or oversized entries are not part
			// of the count passed to setArchiveProcessed.
			containedEntries.incrementAndGet();
			profilingMonitor.startProfiling("compress and store artifact in index");
			getArchiveIndex().setContent(revision, path, content, getGlobalArchiveContentIndex());
			profilingMonitor.stopProfiling("compress and store artifact in index");
		} catch (OutOfMemoryError e) {
			// can happen when trying to store a very large file
			logFileTooBigWarning(archive, path);
		}
		// put it in this list even if we got an error, because here the error
		// will occur again on a re-download, so there is no reason to
		// re-download (as there is no remote issue that could be solved with
		// that)
		successfullyAddedPaths.add(path);
	}

	/**
	 * Logs a warning that a specified file is too big to be handled by Melnevo.
	 */
	private static void logFileTooBigWarning(String archive, String path) {
		LOGGER.warn("File '" + path + "' from zip file '" + archive
				+ "' is too big to be handled by Melnevo, skipping.");
	}

	@Override
	public List<byte[]> getContent(List<String> pathList, CommitTreeRevision revision) throws RepositoryException {
		try {
			return getArchiveIndex().getContent(revision, pathList,
					getGlobalArchiveContentIndex(),
					archive -> redownloadMissingContent(revision, archive));
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Downloads all artifacts of the given archive, to retrieve the content of the
	 * requested path.
	 * 
	 * @throws StorageException                   if the downloaded content cannot
	 *                                            be stored.
	 * @throws RepositoryNeedsRescheduleException if the requested content may be
	 *                                            retrieved later.
	 */
	private void redownloadMissingContent(CommitTreeRevision revision, String archive)
			throws StorageException, RepositoryNeedsRescheduleException {
		try {
			// The cleanup flag is false, so a failed redownload does not remove content that
			// already existed from the earlier successful download.
			downloadAndStoreArchive(archive, revision, false);
		} catch (RepositoryNeedsRescheduleException e) {
			if (getArchiveIndex().isArchiveFailed(archive)) {
				LOGGER.error("Failed to re-download archive " + archive + " in revision " + revision + ". " +
						"Will retry indefinitely. \nNOTE: If you see this error more than a few times for a " +
						"archive & revision combination, you should consider re-analyzing the project, as likely " +
						"the archive no longer exists or is otherwise unavailable in the artifact storage. " +
						"We cannot recover from this situation otherwise.");
			}
			// The exception is always rethrown, so content retrieval is rescheduled and retried on
			// every later invocation.
			throw e;
		}
	}

	/** Delegates to the base implementation. */
	@Override
	protected byte[] getContent(String path, CommitTreeRevision revision) throws RepositoryException {
		return super.getContent(path, revision);
	}

	@Override
	public void close() throws RepositoryException {
		try {
			// Closing the timestamp resolver is the only cleanup. Any exception it throws is
			// wrapped as a RepositoryException.
			timestampResolver.close();
		} catch (Exception e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	public Pair<String, String> getAuthorAndCommitMessage(CommitTreeRevision revision,
			List<CommitTreeRevision> parentRevisions) {
		return new Pair<>("Melnevo", getArtifactStoreType() + " import of " + revision.getRevision());
	}

	/**
	 * Manages revisions of remotely accessible archives in an artifact store.
	 * Keeps a map from revisions to file paths and contains all revisions that
	 * should appear in the commit tree.
	 */
	public static class RemoteExternalDataRevisions {

		/** Maps a revision to its archive paths. */
		private final SetMap<ArtifactStoreRevision, String> pathsByRevision = new SetMap<>();

		/**
		 * Inserts the archive path for the given revision into the revision to path
		 * map. Multiple paths may end up in the same revision
		 */
		@VisibleForTesting
		public void insertRevisionAndPath(ArtifactStoreRevision artifactStoreRevision, String fullPath) {
			pathsByRevision.add(artifactStoreRevision, fullPath);
		}

		/** Returns all revisions. */
		/* package */ Set<ArtifactStoreRevision> getRevisions() {
			return pathsByRevision.getKeys();
		}

		/** Returns all archive paths for the given revision. */
		/* package */ Set<String> getArchivePathsForRevision(ArtifactStoreRevision revision) {
			return pathsByRevision.getCollection(revision);
		}

		/**
		 * Prunes revisions of this manager, removing them from the revision to file map
		 * iff any of the following criteria apply:
		 * <ul>
		 * <li>The revision's timestamp is after the given <code>endTimestamp</code>
		 * <li>or, the revision is on the given <code>defaultBranch</code>, its
		 * timestamp is at or before the given <code>startTimestamp</code>, and it is
		 * not the most recent such revision
		 * <li>or, the revision is not on the given <code>defaultBranch</code> and its
		 * timestamp is before the given <code>startTimestamp</code>
		 * </ul>
		 */
		private void pruneRevisions(String defaultBranch, long startTimestamp, long endTimestamp) {
			/*
			 * We don't just remove all revisions before the start timestamp. Instead, we
			 * keep the most recent revision of the default branch at or before the start
			 * timestamp, so that later revisions on the default branch have a proper parent.
			 */
			ArtifactStoreRevision latestDefaultBranchRevisionBeforeOrAtStart = null;

			// convert to list, because removing elements from the set is not possible while
			// iterating over entrySet
			List<Map.Entry<ArtifactStoreRevision, Set<String>>> entries = new ArrayList<>(pathsByRevision.entrySet());
			// Sorting by timestamp, then branch name, lets a single pass find the newest
			// default-branch revision at or before the start.
			entries.sort(Map.Entry.comparingByKey());

			for (Map.Entry<ArtifactStoreRevision, Set<String>> revisionAndPathsEntry : entries) {
				ArtifactStoreRevision revision = revisionAndPathsEntry.getKey();

				// A revision strictly after the end is removed; one exactly at the end is kept.
				if (revision.getTimestamp() > endTimestamp) {
					pathsByRevision.removeCollection(revision);
					continue;
				}

				if (revision.getBranchName().equals(defaultBranch)) {
					// if both timestamps are equal, we keep the current revision (in case it is the
					// most recent one)
					if (revision.getTimestamp() > startTimestamp) {
						continue;
					}

					if (latestDefaultBranchRevisionBeforeOrAtStart == null) {
						latestDefaultBranchRevisionBeforeOrAtStart = revision;
					} else if (latestDefaultBranchRevisionBeforeOrAtStart.getTimestamp() < revision.getTimestamp()) {
						pathsByRevision.removeCollection(latestDefaultBranchRevisionBeforeOrAtStart);
						latestDefaultBranchRevisionBeforeOrAtStart = revision;
					}
				} else {
					// for feature branch revisions before the start timestamp, we remove them,
					// although this could introduce a small "gap" in very rare cases
					if (revision.getTimestamp() < startTimestamp) {
						pathsByRevision.removeCollection(revision);
					}
				}
			}
		}

		/**
		 * Returns a string which very clearly shows which revisions and paths are added
		 * to the given {@link RemoteExternalDataRevisions}.
		 */
		private String getRevisionDump() {
			StringBuilder builder = new StringBuilder();
			for (ArtifactStoreRevision revision : CollectionUtils.sort(pathsByRevision.getKeys())) {
				builder.append(revision.toString());
				for (String path : CollectionUtils.sort(pathsByRevision.getCollection(revision))) {
					builder.append("\n\t").append(path);
				}
				builder.append("\n\t");
			}
			return builder.toString();
		}

	}

	/**
	 * A revision for the ArtifactStore provides the exact timestamp of creating the
	 * revision, which is required to prune and correctly order the revisions.
	 */
	@VisibleForTesting
	public static class ArtifactStoreRevision extends CommitTreeRevision implements Comparable<ArtifactStoreRevision> {

		/** Version number for serialization. */
		private static final long serialVersionUID = 1L;

		/** Timestamp of this revision. */
		private final long timestamp;

		/** Constructor. */
		private ArtifactStoreRevision(String revisionString, CommitDescriptor commit) {
			this(revisionString, commit.getBranchName(), commit.getTimestamp());
		}

		/** Constructor accepting an explicit timestamp. */
		@VisibleForTesting
		public ArtifactStoreRevision(String revisionString, String branchName, long timestamp) {
			super(revisionString, branchName);
			this.timestamp = timestamp;
		}

		/** Returns the timestamp of this revision. */
		public long getTimestamp() {
			return timestamp;
		}

		@Override
		public String toString() {
			return super.toString() + ", " + timestamp;
		}

		@Override
		public int compareTo(@NonNull ArtifactStoreRevision other) {
			// Revisions are ordered by timestamp and then by branch name. Two revisions with equal
			// timestamp and branch compare as equal even if their revision strings differ.
			return Comparator.comparing(ArtifactStoreRevision::getTimestamp)
					.thenComparing(CommitTreeRevision::getBranchName)
					.compare(this, other);
		}
	}

}
