package com.melnevo.index.repository.artifactory;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.IOException;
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
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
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
 * Connection to an Artifactory repository. This uses the search API of
 * Artifactory to find relevant artifacts in a given repository. Search patterns
 * are used to restrict the scope of the search.
 */
public class ArtifactoryRepositoryConnection extends RepositoryConnectionBase {

	private static final Logger LOGGER = LogManager.getLogger();

	private final ArtifactoryRepositoryInfo repositoryInfo;

	private final IArtifactoryTimestampResolver timestampResolver;

	/**
	 * The configured start timestamp in ms since 1970. 0 if no start analysis
	 * date/revision was specified, so the full history is analysed.
	 */
	private final long startTimestamp;

	/**
	 * The configured end timestamp in ms since 1970. Long max value if no end
	 * analysis date/revision was specified, so the full history is analysed.
	 */
	private final long endTimestamp;

	private final IProfilingMonitor profilingMonitor;

	/** Constructor. */
	protected ArtifactoryRepositoryConnection(String connectionIdentifier, String defaultBranchName,
			IncludeExcludeAntPatternSupport codePatternSupport, IncludeExcludeAntPatternSupport testCodePatternSupport,
			String startDateOrRevision, String endDateOrRevision, boolean branchingEnabled,
			IncludeExcludeRegexSupport branchPatternSupport, ArtifactoryRepositoryInfo repositoryInfo,
			IProfilingMonitor profilingMonitor) throws RepositoryException {
		super(connectionIdentifier, defaultBranchName, codePatternSupport, testCodePatternSupport, startDateOrRevision,
				endDateOrRevision, branchingEnabled, branchPatternSupport);
		this.repositoryInfo = repositoryInfo;
		timestampResolver = repositoryInfo.createTimestampResolver();
		// An unset start falls back to 0 and an unset end to Long.MAX_VALUE, so pruning keeps the
		// full history by default.
		startTimestamp = getTimestampForDateOrRevision(startDateOrRevision, 0L);
		endTimestamp = getTimestampForDateOrRevision(endDateOrRevision, Long.MAX_VALUE);
		this.profilingMonitor = profilingMonitor;
	}

	@Override
	protected Optional<Long> convertRevisionToTimestamp(String revision) throws RepositoryException {
		return timestampResolver.resolveTimestamp(revision, getDefaultBranchName());
	}

	@Override
	public String getLocationDescription() {
		// Ensures exactly one slash between the base URI and the repository name, whether or not
		// the configured URI ends with one.
		return StringUtils.ensureEndsWith(repositoryInfo.getExternalCredentials().uri, "/")
				+ repositoryInfo.repositoryName;
	}

	@Override
	public CommitTreeExpansionResult expandCommitTreeNodes(ICommitTree commitTree) throws RepositoryException {
		try {
			profilingMonitor.startProfiling("Remote list artifacts");
			List<SimpleArtifactoryClient.ItemData> dataItems = repositoryInfo.createClient().findItems(
					repositoryInfo.repositoryName, repositoryInfo.getNameSearchPatterns(),
					repositoryInfo.getPathSearchPatterns());
			profilingMonitor.stopProfiling("Remote list artifacts");

			if (dataItems.isEmpty()) {
				LOGGER.warn("The provided search patterns did not match any items in Artifactory");
			}

			profilingMonitor.startProfiling("Integrate into commit tree");
			RemoteArtifactoryRevisions remoteRevisions = getRemoteArtifactoryRevisions(dataItems);

			LOGGER.debug("RemoteArtifactoryRevisions before pruning revisions:\n{}",
					remoteRevisions::getRevisionDump);
			// Pruning runs before the commit tree update, so revisions outside the start and end
			// window never enter the tree.
			remoteRevisions.pruneRevisions(getDefaultBranchName(), startTimestamp, endTimestamp);
			LOGGER.debug("RemoteArtifactoryRevisions after pruning revisions:\n{}",
					remoteRevisions::getRevisionDump);

			new ArtifactoryCommitTreeUpdater(commitTree, repositoryInfo.archiveIndex,
					repositoryInfo.branchAnalysisStateIndex, getLowerTimestampBoundaryForChanges())
							.updateCommitTree(remoteRevisions);
			profilingMonitor.stopProfiling("Integrate into commit tree");
		} catch (ProjectConfigurationException e) {
			throw new RepositoryException("Invalid URI provided: " + e.getMessage(), e);
		}

		// All matching items are listed in one call, so the tree is reported as fully expanded
		// after a single pass.
		return CommitTreeExpansionResult.builder().withFullyExpanded(true).withPerformedActualWork(true).build();
	}

	private RemoteArtifactoryRevisions getRemoteArtifactoryRevisions(
			List<SimpleArtifactoryClient.ItemData> items) throws RepositoryException {
		List<String> unmatchedPaths = new ArrayList<>();
		RemoteArtifactoryRevisions remoteRevisions = new RemoteArtifactoryRevisions();
		for (SimpleArtifactoryClient.ItemData item : items) {
			final String fullPath = item.getFullPath();

			// Items outside the configured path suffix, with no resolvable or included branch, or
			// with no resolvable timestamp are collected and reported together instead of failing
			// the scan.
			if (repositoryInfo.hasPathSuffix() && !fullPath.startsWith(repositoryInfo.getPathSuffix())) {
				unmatchedPaths.add(fullPath);
				continue;
			}

			final Optional<String> branchName = getBranchName(fullPath);
			if (branchName.isEmpty()) {
				unmatchedPaths.add(fullPath);
				continue;
			}

			final Optional<Pair<String, Long>> revisionAndTimestamp = timestampResolver
					.resolveRevisionAndTimestamp(item, branchName.get());
			if (revisionAndTimestamp.isEmpty()) {
				unmatchedPaths.add(fullPath);
				continue;
			}

			final String revision = revisionAndTimestamp.get().getFirst();
			final long timestamp = revisionAndTimestamp.get().getSecond();

			final ArtifactoryRevision artifactoryRevision = new ArtifactoryRevision(revision, branchName.get(),
					timestamp);

			remoteRevisions.insertRevisionAndPath(artifactoryRevision, fullPath);
		}

		if (!unmatchedPaths.isEmpty()) {
			// The list is truncated to 2000 characters so a large repository does not flood the
			// log; the supplier defers building the string until warn is enabled.
			LOGGER.warn("Unable to match paths: {}",
					() -> StringUtils.truncate(StringUtils.concat(unmatchedPaths, ", "),
							2000, "..."));
		}

		return remoteRevisions;
	}

	private Optional<String> getBranchName(String fullPath) throws RepositoryException {
		final Optional<String> optionalBranchName = repositoryInfo.determineBranchName(fullPath, defaultBranchName);
		if (optionalBranchName.isEmpty()) {
			return Optional.empty();
		}

		final String branchName = optionalBranchName.get();
		// Branches excluded by the branch patterns are treated like unmatched paths, but the
		// default branch is always accepted.
		if (!isBranchNameIncludedOrDefaultBranch(branchName)) {
			return Optional.empty();
		}

		return Optional.of(branchName);
	}

	/**
	 * Returns the lower timestamp boundary for changes. This is computed from the
	 * "Ignore changes older than X days" option, or 0 if that option is not set.
	 */
	private long getLowerTimestampBoundaryForChanges() {
		// Example: 30 days gives now minus 2,592,000,000 ms. Without the option, 0 means no lower
		// bound.
		return repositoryInfo.getIgnoreChangesOlderThanDays()
				.map(integer -> System.currentTimeMillis() - DateUtils.daysToMilliseconds(integer))
				.orElse(0L);
	}

	@Override
	public RepositoryChangeSet getChangeSet(CommitTreeRevision revision, CommitTreeRevision parentRevision)
			throws RepositoryException {
		try {
			// Looking up the index first forces each archive of the revision to be downloaded and
			// indexed before paths are read. A revision with a failed archive yields a null change
			// set instead of a partial one.
			if (revisionMissingInIndex(revision)) {
				LOGGER.error(
						"Downloading all archives for revision " + revision + " failed! Handling as empty upload.");
				return null;
			}
			// The parent is still diffed even if its archives are missing; in that case its path
			// map may be incomplete, so files can appear as added.
			if (revisionMissingInIndex(parentRevision)) {
				LOGGER.error("Downloading all archives for parent revision " + parentRevision
						+ " failed! This should never happen, as failed revisions are skipped!");
			}
			Map<String, byte[]> currentContent = repositoryInfo.archiveIndex
					.getAllPathsForRevision(revision);
			Map<String, byte[]> parentContent = repositoryInfo.archiveIndex
					.getAllPathsForRevision(parentRevision);
			return buildChangeSet(revision, currentContent, parentContent, false);
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Builds the change set from a currently retrieved content and parent and the
	 * appropriate CommitTreeRevision
	 * 
	 * @param commitTreeRevision
	 *            the CommitTreeRevision of the current revision in the commit tree
	 * @param currentContent
	 *            Map Path to content hash for all paths in the current revision
	 * @param parentContent
	 *            Map Path to content hash for all paths in the parent revision
	 * @param downloadFailed
	 *            Indicates whether a download failed for some archive in this
	 *            revision.
	 */
	private RepositoryChangeSet buildChangeSet(CommitTreeRevision commitTreeRevision,
			Map<String, byte[]> currentContent, Map<String, byte[]> parentContent,
			boolean downloadFailed)
			throws RepositoryException {
		String revision = commitTreeRevision.getRevision();
		String branchName = commitTreeRevision.getBranchName();
		Optional<Long> resolvedTimestamp = timestampResolver.resolveTimestamp(revision, branchName);
		// The timestamp was resolved when the revision entered the commit tree, so an empty result
		// here means resolver state is inconsistent and building the change set fails instead of
		// inventing a date.
		Preconditions.checkState(resolvedTimestamp.isPresent(),
				"Unable to build change set for revision %s and branch name %s because timestamp was previously unresolved.",
				revision, branchName);
		CommitDescriptor commit = new CommitDescriptor(branchName, resolvedTimestamp.get());
		String message = "Artifactory import of " + revision;
		if (downloadFailed) {
			message += " (could not download archives)";
		}
		RepositoryChangeSet repositoryChangeset = new RepositoryChangeSet(revision, commit,
				"Melnevo", message, codePatternSupport, 0);

		// Added files
		for (String path : CollectionUtils.differenceSet(currentContent.keySet(),
				parentContent.keySet())) {
			repositoryChangeset.addChange(path, ERepositoryChangeType.ADD);
		}
		// Deleted files
		for (String path : CollectionUtils.differenceSet(parentContent.keySet(),
				currentContent.keySet())) {
			repositoryChangeset.addChange(path, ERepositoryChangeType.DELETE);
		}
		// Edited files
		for (String path : CollectionUtils.intersectionSet(parentContent.keySet(),
				currentContent.keySet())) {
			byte[] oldHash = parentContent.get(path);
			byte[] newHash = currentContent.get(path);
			// Content hashes are compared with Arrays.equals because byte arrays use identity for
			// equals; two equal hashes in different arrays would otherwise count as edits.
			if (!Arrays.equals(oldHash, newHash)) {
				repositoryChangeset.addChange(path, ERepositoryChangeType.EDIT);
			}
		}

		return repositoryChangeset;
	}

	@Override
	public Set<String> crawl(CommitTreeRevision revision) throws RepositoryException {
		try {
			// Mirrors getChangeSet: a revision whose archives cannot be indexed is crawled as
			// empty instead of with partial paths.
			if (revisionMissingInIndex(revision)) {
				LOGGER.error("Downloading all archives for revision " + revision
						+ " failed! Handling as empty archive.");
				return Collections.emptySet();
			}
			// get all paths of the current revision
			return repositoryInfo.archiveIndex
					.getAllPathsForRevision(revision).keySet();
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Checks the internal index. If any archive could not be downloaded, thus the
	 * paths are unknown, then return true, otherwise false.
	 */
	private boolean revisionMissingInIndex(CommitTreeRevision revision)
			throws StorageException, RepositoryException {
		List<String> archives = repositoryInfo.archiveIndex.getArchivesForRevision(revision);
		for (String archive : archives) {
			if (!ensureArchiveInIndex(archive, revision)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Verifies, that a certain archive was processed (stored in the index) and
	 * returns true if so, otherwise false. In the latter case, there will be a new
	 * attempt to download the .zip file later.
	 */
	private boolean ensureArchiveInIndex(String archive, CommitTreeRevision revision)
			throws StorageException, RepositoryException {
		// A failed archive stays failed here and is reported as missing, so callers treat the
		// revision as unusable without attempting another download in the same pass.
		if (repositoryInfo.archiveIndex.isArchiveFailed(archive)) {
			return false; // indicate failure again
		}
		if (repositoryInfo.archiveIndex.isArchiveProcessed(archive)) {
			return true; // archive already processed successfully => nothing to do
		}
		try {
			// Archives without a configured prefix get their entry paths stored unchanged.
			String prefix = repositoryInfo.determineFilePrefix(archive).orElse("");
			// An AtomicInteger is used because the count is updated inside the lambda, where a
			// plain local could not be reassigned.
			AtomicInteger containedEntries = new AtomicInteger(0);
			profilingMonitor.startProfiling("Download artifact");
			repositoryInfo.createClient().forEachZipEntryInArchive(
					repositoryInfo.repositoryName,
					archive,
					(zis, zipEntry) -> processAndStoreZipEntry(
							revision, (ZipArchiveInputStream) zis, zipEntry,
							prefix, archive, containedEntries));
			// Marked processed only after every entry was streamed, so an exception during
			// download leaves the archive unprocessed and it is retried later.
			repositoryInfo.archiveIndex.setArchiveProcessed(archive, containedEntries.get());
			profilingMonitor.stopProfiling("Download artifact");
		} catch (RepositoryException | ProjectConfigurationException e) {
			LOGGER.error(
					"Downloading of " + archive + " failed: " + e.getMessage()
							+ " Will retry at next invocation in a few minutes.",
					e);
			// Recording the failure before rethrowing lets later checks in this run see the
			// archive as failed; the reschedule exception asks for the whole operation to run
			// again later.
			repositoryInfo.archiveIndex.setArchiveFailed(archive);
			throw new RepositoryNeedsRescheduleException(e);
		}
		return true; // successfully processed
	}

	private void processAndStoreZipEntry(CommitTreeRevision revision, ZipArchiveInputStream zis,
			ArchiveEntry zipEntry, String prefix, String archiveName,
			AtomicInteger containedEntries) throws IOException, StorageException {
		String entryPath = zipEntry.getName();
		// Entries not matching the code patterns are skipped before reading, so their bytes are
		// never loaded and they are not counted.
		if (!isIncluded(entryPath)) {
			return;
		}
		String path = UniformPathUtils.cleanPath(UniformPathUtils.concatenate(prefix, entryPath));
		try {
			byte[] content = FileSystemUtils.readStreamBinary(zis);
			// Content that LZ4 cannot handle is skipped and not counted, so the stored entry count
			// covers only files actually indexed.
			if (!LZ4Utils.isCompressibleSize(content.length)) {
				logFileTooBigWarning(archiveName, path);
				return;
			}
			containedEntries.incrementAndGet();
			repositoryInfo.archiveIndex.setContent(revision, path, content);
		} catch (OutOfMemoryError e) {
			logFileTooBigWarning(archiveName, path);
		}
	}

	private static void logFileTooBigWarning(String archiveName, String path) {
		LOGGER.warn("File '" + path + "' from zip file '" + archiveName
				+ "' is too big to be handled by Melnevo, skipping.");
	}

	@Override
	public List<byte[]> getContent(List<String> paths, CommitTreeRevision revision) throws RepositoryException {
		try {
			return repositoryInfo.archiveIndex.getContent(revision, paths);
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	public void close() throws RepositoryException {
		try {
			// Any failure while closing the resolver, checked or not, is wrapped so callers only
			// need to handle RepositoryException.
			timestampResolver.close();
		} catch (Exception e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	public Pair<String, String> getAuthorAndCommitMessage(CommitTreeRevision revision,
			List<CommitTreeRevision> parentRevisions) {
		return new Pair<>("Melnevo", "Artifactory import of " + revision.getRevision());
	}

	/**
	 * Helper class for boundary logic regarding excluding all revision according to
	 * 'Artifactory Start' and 'Artifactory End' parameters.
	 */
	static class RemoteArtifactoryRevisions {

		/** paths relative to the repository keyed by Artifactory revision */
		private final SetMap<ArtifactoryRevision, String> pathsByRevision = new SetMap<>();

		/** after conversion into a String, this revisions contained paths will have this prefix */
		private static final String PATH_PREFIX = "\n\t";

		/**
		 * Insert an Artifactory revision and its associated path into the given changes.
		 *
		 * @param artifactoryRevision the Artifactory revision containing the path
		 * @param fullPath the complete path to a certain file
		 */
		@VisibleForTesting
		void insertRevisionAndPath(ArtifactoryRevision artifactoryRevision,
				String fullPath) {
			pathsByRevision.add(artifactoryRevision, fullPath);
		}

		/**
		 * Return all revisions contained in the current revision data structure.
		 *
		 * @return a Set containing all ArtifactoryRevisions
		 */
		Set<ArtifactoryRevision> getRevisions() {
			return pathsByRevision.getKeys();
		}

		/**
		 * Returns the set of archive paths stored for the given revision.
		 * 
		 * @param revision
		 *            The revision to check against
		 * @return a Set of the full archive paths of the revision.
		 */
		Set<String> getArchivePathsForRevision(ArtifactoryRevision revision) {
			return pathsByRevision.getCollection(revision);
		}

		/**
		 * Excludes revisions according to 'Artifactory Start' and 'Artifactory End'
		 * parameters. Revisions after 'Artifactory End' are always removed. The
		 * boundary 'Artifactory Start' is respected differently for the default branch
		 * and non-default branches.
		 * <ul>
		 * <li>For the default branch, revisions after 'Artifactory Start' are kept, and
		 * of the revisions before or at 'Artifactory Start' only the latest one is
		 * kept.</li>
		 * <li>For non-default branches, revisions before 'Artifactory Start' are
		 * removed.</li>
		 * </ul>
		 *
		 * @param defaultBranch the name of the default branch
		 * @param startTimestamp the configured 'Artifactory Start' as timestamp
		 * @param endTimestamp the configured 'Artifactory End' as timestamp
		 */
		private void pruneRevisions(String defaultBranch, long startTimestamp, long endTimestamp) {
			ArtifactoryRevision latestDefaultBranchRevisionBeforeOrAtStart = null;
			// Iterates over a sorted copy because the loop removes entries from pathsByRevision;
			// sorting by key orders revisions by timestamp, then branch name, so revisions are
			// visited oldest first.
			var entries = new ArrayList<>(pathsByRevision.entrySet());
			entries.sort(Map.Entry.comparingByKey());

			for (Map.Entry<ArtifactoryRevision, Set<String>> revisionAndPathsEntry : entries) {
				var revision = revisionAndPathsEntry.getKey();

				// discard revisions after 'Artifactory End'
				if (revision.getTimestamp() > endTimestamp) {
					pathsByRevision.removeCollection(revision);
					continue;
				}

				if (revision.getBranchName().equals(defaultBranch)) {
					if (revision.getTimestamp() > startTimestamp) {
						// keep revisions > 'Artifactory Start' for default branch
						continue;
					}
					// remember latest revision BEFORE/AT 'Artifactory Start'
					if (latestDefaultBranchRevisionBeforeOrAtStart == null) {
						latestDefaultBranchRevisionBeforeOrAtStart = revision;
						continue;
					}
					// Because entries arrive in ascending timestamp order, this is normally true,
					// so older default-branch revisions at or before start are dropped one by one
					// and only the newest survives. Example: start 100 and default revisions at
					// 50, 80, 100 keep only 100. On equal timestamps the first one seen stays and
					// the later one is kept too.
					if (latestDefaultBranchRevisionBeforeOrAtStart.getTimestamp() < revision.getTimestamp()) {
						// newly found revision is newer than the currently stored one => update
						pathsByRevision.removeCollection(latestDefaultBranchRevisionBeforeOrAtStart);
						latestDefaultBranchRevisionBeforeOrAtStart = revision;
					}
				} else if (revision.getTimestamp() < startTimestamp) {
					// discard revisions on non-default branches with timestamp < 'Artifactory Start'
					pathsByRevision.removeCollection(revision);
				}
				// keep all other revisions in the valid range [Artifactory Start, Artifactory End]
			}
		}

		/**
		 * @return a human-readable dump of the current contents
		 */
		private String getRevisionDump() {
			var builder = new StringBuilder();
			for (ArtifactoryRevision revision : CollectionUtils.sort(pathsByRevision.getKeys())) {
				builder.append(revision.toString());
				for (String path : CollectionUtils.sort(pathsByRevision.getCollection(revision))) {
					builder.append(PATH_PREFIX).append(path);
				}
				builder.append(PATH_PREFIX);
			}
			return builder.toString();
		}
	}

	/**
	 * An Artifactory specific specialization of a {@link CommitTreeRevision},
	 * containing additional timestamp information.
	 */
	@VisibleForTesting
	static class ArtifactoryRevision extends CommitTreeRevision implements Comparable<ArtifactoryRevision> {

		private static final long serialVersionUID = 1L;

		/** the timestamp of the Artifactory revision in ms since 1970 */
		private final long timestamp;

		/** Constructor. */
		@VisibleForTesting
		ArtifactoryRevision(String revision, String branchName, long timestamp) {
			super(revision, branchName);
			this.timestamp = timestamp;
		}

		/** Returns the timestamp */
		public long getTimestamp() {
			return timestamp;
		}

		@Override
		public String toString() {
			return super.toString() + ", " + timestamp;
		}

		@Override
		public int compareTo(ArtifactoryRevision other) {
			// Branch name is the tie-breaker so that revisions of different branches with the same
			// timestamp are not equal under this ordering, which the sort in pruneRevisions and
			// the dump rely on for a stable order.
			return Comparator.comparing(ArtifactoryRevision::getTimestamp).thenComparing(CommitTreeRevision::getBranchName)
					.compare(this, other);
		}
	}

}
