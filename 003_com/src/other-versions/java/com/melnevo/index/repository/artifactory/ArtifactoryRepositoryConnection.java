/*
 * Connects the indexing engine to one Artifactory repository, in which each group of archives that
 * resolves to the same revision, branch and timestamp becomes one commit. expandCommitTreeNodes
 * lists the matching items remotely and maps each path to a branch and a resolved commit. It
 * groups the paths in RemoteArtifactoryRevisions, prunes them to the configured time window and
 * hands the rest to ArtifactoryCommitTreeUpdater along with the shared archive index. crawl,
 * getChangeSet and getContent later download archives lazily into that index. The index records
 * each archive as processed or failed, so an archive is downloaded once and a failure is
 * remembered across calls.
 */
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

import javax.annotation.Nonnull;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;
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

public class ArtifactoryRepositoryConnection extends RepositoryConnectionBase {

	private final static Logger LOGGER = LogManager.getLogger();

	private final ArtifactoryRepositoryInfo repositoryInfo;
	/**
	 * Created per repository identifier; close() is the only place it is closed, so a connection
	 * that is never closed keeps the resolver open.
	 */
	private final IArtifactoryTimestampResolver timestampResolver;
	/**
	 * Set after timestampResolver because convertRevisionToTimestamp, which reads the resolver, is
	 * the hook for turning a revision into a timestamp. 0 and Long.MAX_VALUE are passed as
	 * fallbacks; with those bounds pruneRevisions drops nothing on that side for non-negative
	 * timestamps.
	 */
	private final long startTimestamp;
	private final long endTimestamp;
	private final IProfilingMonitor profilingMonitor;

	protected ArtifactoryRepositoryConnection(String repositoryIdentifier,
											  String defaultBranchName,
											  IncludeExcludeAntPatternSupport codePatternSupport,
											  IncludeExcludeAntPatternSupport testCodePatternSupport,
											  String startDateOrRevision,
											  String endDateOrRevision,
											  boolean branchingEnabled,
											  IncludeExcludeRegexSupport branchPatternSupport,
											  ArtifactoryRepositoryInfo repositoryInfo,
											  IProfilingMonitor profilingMonitor) throws RepositoryException {

		super(repositoryIdentifier, defaultBranchName, codePatternSupport, testCodePatternSupport, startDateOrRevision,
				endDateOrRevision, branchingEnabled, branchPatternSupport);
		this.repositoryInfo = repositoryInfo;
		this.timestampResolver = repositoryInfo.createTimestampResolver(repositoryIdentifier);
		this.startTimestamp = getTimestampForDateOrRevision(startDateOrRevision, 0);
		this.endTimestamp = getTimestampForDateOrRevision(endDateOrRevision, Long.MAX_VALUE);
		this.profilingMonitor = profilingMonitor;
	}

	@Override
	protected Optional<Long> convertRevisionToTimestamp(String revision) throws RepositoryException {
		// Always looks the revision up on the default branch, whatever branch it came from; an
		// unresolved revision gives an empty Optional.
		return timestampResolver.resolveTimestamp(revision, getDefaultBranchName()).map(CommitDescriptor::getTimestamp);
	}

	@Override
	public String getLocationDescription() {
		// A slash is added only when the URI lacks one, so a URI of "x" or "x/" with repository
		// "r" both yield "x/r".
		return StringUtils.ensureEndsWith(repositoryInfo.getExternalCredentials().uri, "/") +
				repositoryInfo.repositoryName;
	}

	@Override
	public CommitTreeExpansionResult expandCommitTreeNodes(ICommitTree commitTree) throws RepositoryException {
		try {
			profilingMonitor.startProfiling("Remote list artifacts");
			// The whole repository listing is fetched in a single call, which is why the result
			// below always reports the tree as fully expanded.
			List<SimpleArtifactoryClient.ItemData> dataItems = repositoryInfo.createClient()
					.findItems(repositoryInfo.repositoryName, repositoryInfo.getNameSearchPatterns(),
							repositoryInfo.getPathSearchPatterns());
			profilingMonitor.stopProfiling("Remote list artifacts");

			if (dataItems.isEmpty()) {
				LOGGER.warn("The provided search patterns did not match any items in Artifactory");
			}

			profilingMonitor.startProfiling("Integrate into commit tree");
			// Items whose branch or revision cannot be determined are dropped here and only
			// logged.
			RemoteArtifactoryRevisions remoteRevisions = getRemoteArtifactoryRevisions(dataItems);
			LOGGER.debug("RemoteArtifactoryRevisions before pruning revisions:\n{}",
					(Supplier<String>) remoteRevisions::getRevisionDump);
			// Must run before the updater so that revisions outside the window never reach the
			// commit tree.
			remoteRevisions.pruneRevisions(getDefaultBranchName(), startTimestamp, endTimestamp);
			LOGGER.debug("RemoteArtifactoryRevisions after pruning revisions:\n{}",
					(Supplier<String>) remoteRevisions::getRevisionDump);
			// The lower boundary is passed so that the updater can disregard changes older than
			// the configured number of days.
			new ArtifactoryCommitTreeUpdater(commitTree, repositoryInfo.archiveIndex,
					repositoryInfo.branchAnalysisStateIndex, getLowerTimestampBoundaryForChanges())
					.updateCommitTree(remoteRevisions);
			profilingMonitor.stopProfiling("Integrate into commit tree");

		} catch (ProjectConfigurationException e) {
			// A bad URI or configuration surfaces as ProjectConfigurationException from the client
			// and is rethrown as a RepositoryException.
			throw new RepositoryException("Invalid URI provided: " + e.getMessage(), e);
		}
		return CommitTreeExpansionResult.builder().withFullyExpanded(true).withPerformedActualWork(true).build();
	}

	private RemoteArtifactoryRevisions getRemoteArtifactoryRevisions(List<SimpleArtifactoryClient.ItemData> items)
			throws RepositoryException {
		List<String> unmatchedPaths = new ArrayList<>();
		RemoteArtifactoryRevisions remoteRevisions = new RemoteArtifactoryRevisions();

		// Each item must pass three filters in order: the path suffix, a branch name and a
		// resolvable revision. Failing any one adds its path to unmatchedPaths.
		for (SimpleArtifactoryClient.ItemData item : items) {
			String fullPath = item.getFullPath();

			// The prefix test runs only when a suffix is configured; without one every path goes
			// on to branch detection.
			if (repositoryInfo.hasPathSuffix() && !fullPath.startsWith(repositoryInfo.getPathSuffix())) {
				unmatchedPaths.add(fullPath);
				continue;
			}

			Optional<String> branchName = getBranchName(fullPath);
			if (branchName.isEmpty()) {
				unmatchedPaths.add(fullPath);
				continue;
			}

			// The resolver yields the revision string and a commit descriptor carrying branch and
			// timestamp.
			Optional<Pair<String, CommitDescriptor>> revisionAndTimestamp = timestampResolver.resolveRevisionAndTimestamp(item, branchName.get());
			if (revisionAndTimestamp.isEmpty()) {
				unmatchedPaths.add(fullPath);
				continue;
			}

			String revision = revisionAndTimestamp.get().getFirst();
			CommitDescriptor commit = revisionAndTimestamp.get().getSecond();

			// The branch stored in the revision comes from the resolved commit, not from the
			// branchName computed above.
			ArtifactoryRevision artifactoryRevision = new ArtifactoryRevision(revision, commit);
			remoteRevisions.insertRevisionAndPath(artifactoryRevision, fullPath);
		}

		if (!unmatchedPaths.isEmpty()) {
			// The Supplier defers building the string until warn logging is enabled, and the
			// joined list is cut to 2000 characters plus "..." to bound the log size.
			LOGGER.warn("Unable to match paths: {}",
					(Supplier<String>) () -> StringUtils.truncate(StringUtils.concat(unmatchedPaths, ", "), 2000,
							"..."));
		}

		return remoteRevisions;
	}

	/**
	 * Empty when no branch can be derived from the path, or when the branch fails the branch
	 * patterns and is not the default branch.
	 */
	private Optional<String> getBranchName(String fullPath) throws RepositoryException {
		Optional<String> optionalBranchName = repositoryInfo.determineBranchName(fullPath, defaultBranchName);
		if (optionalBranchName.isEmpty()) {
			return Optional.empty();
		}

		String branchName = optionalBranchName.get();
		if (!isBranchNameIncludedOrDefaultBranch(branchName)) {
			return Optional.empty();
		}

		return Optional.of(branchName);
	}

	private long getLowerTimestampBoundaryForChanges() {
		// For example, 30 days gives now minus 2,592,000,000 ms; without the setting the boundary
		// is 0, so no change is ignored.
		return repositoryInfo.getIgnoreChangesOlderThanDays()
				.map(integer -> System.currentTimeMillis() - DateUtils.daysToMilliseconds(integer))
				.orElse(0L);
	}

	@Override
	public RepositoryChangeSet getChangeSet(CommitTreeRevision revision, CommitTreeRevision parentRevision)
			throws RepositoryException {
		try {
			// This check may download the revision's archives as a side effect; a revision with a
			// previously failed archive yields null, which is treated as an empty commit.
			if (revisionMissingInIndex(revision)) {
				// If downloading an archive of the revision failed, return null
				// as if the commit was empty.
				LOGGER.error(
						"Downloading all archives for revision " + revision + " failed! Handling as empty upload.");
				return null;
			}
			// A failure for the parent is only logged; the change set is still built against
			// whatever the parent has in the index.
			if (revisionMissingInIndex(parentRevision)) {
				// Should not happen, as failed revisions are skipped.
				LOGGER.error("Downloading all archives for parent revision " + parentRevision
						+ " failed! This should never happen, as failed revisions are skipped!");
			}

			Map<String, byte[]> currentContent = repositoryInfo.archiveIndex.getAllPathsForRevision(revision);
			Map<String, byte[]> parentContent = repositoryInfo.archiveIndex.getAllPathsForRevision(parentRevision);
			return buildChangeSet(revision, currentContent, parentContent);
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	public boolean shouldInheritForkInformation() {
		return true;
	}

	private RepositoryChangeSet buildChangeSet(CommitTreeRevision commitTreeRevision,
											   Map<String, byte[]> currentContent,
											   Map<String, byte[]> parentContent) throws RepositoryException {
		String revision = commitTreeRevision.getRevision();
		String branchName = commitTreeRevision.getBranchName();
		// Resolved again here rather than stored, so the resolver must still know this revision
		// and branch.
		Optional<CommitDescriptor> resolvedCommit = timestampResolver.resolveTimestamp(revision, branchName);

		// Throws IllegalStateException rather than building a change set without a timestamp.
		Preconditions.checkState(resolvedCommit.isPresent(),
				"Unable to build change set for revision %s and branch name %s because timestamp was previously unresolved.",
				revision, branchName);

		String message = "Artifactory import of " + revision;
		RepositoryChangeSet repositoryChangeset = new RepositoryChangeSet(revision, resolvedCommit.get(), "Melnevo",
				message, codePatternSupport, 0);

		// For example, with parent paths {a, b} and current paths {b, c}, c is an ADD and a is a
		// DELETE. b is an EDIT only if its stored bytes differ.
		for (String path : CollectionUtils.differenceSet(currentContent.keySet(), parentContent.keySet())) {
			repositoryChangeset.addChange(path, ERepositoryChangeType.ADD);
		}
		for (String path : CollectionUtils.differenceSet(parentContent.keySet(), currentContent.keySet())) {
			repositoryChangeset.addChange(path, ERepositoryChangeType.DELETE);
		}
		for (String path : CollectionUtils.intersectionSet(parentContent.keySet(), currentContent.keySet())) {
			byte[] oldHash = parentContent.get(path);
			byte[] newHash = currentContent.get(path);
			if (!Arrays.equals(oldHash, newHash)) {
				repositoryChangeset.addChange(path, ERepositoryChangeType.EDIT);
			}
		}
		return repositoryChangeset;
	}

	@Override
	public Set<String> crawl(CommitTreeRevision revision) throws RepositoryException {
		try {
			// A revision with a previously failed archive is crawled as having no files rather
			// than raising an error.
			if (revisionMissingInIndex(revision)) {
				// If downloading an archive failed, handle the revision as an empty archive.
				LOGGER.error(
						"Downloading all archives for revision " + revision + " failed! Handling as empty archive.");
				return Collections.emptySet();
			}

			return repositoryInfo.archiveIndex.getAllPathsForRevision(revision).keySet();
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Ensures that all archives associated with a revision are present in the index.
	 * Returns true if any archive download has failed.
	 */
	private boolean revisionMissingInIndex(CommitTreeRevision revision) throws StorageException, RepositoryException {
		// Stops at the first archive that reports false; a revision with no archives counts as
		// complete.
		List<String> archives = repositoryInfo.archiveIndex.getArchivesForRevision(revision);

		for (String archive : archives) {
			// ensureArchiveInIndex returns false only for archives already marked failed. A fresh
			// download failure throws instead, so this loop never sees it as false.
			if (!ensureArchiveInIndex(archive, revision)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Ensures that all content of the given archive is contained in the index. Returns true if all archive contents
	 * have been successfully added to the index.
	 */
	private boolean ensureArchiveInIndex(String archive, CommitTreeRevision revision)
			throws StorageException, RepositoryException {
		// The failed check comes first, so an archive marked failed is not retried here even if it
		// also has processed data.
		if (repositoryInfo.archiveIndex.isArchiveFailed(archive)) {
			// The download of this archive has failed before.
			return false;
		} else if (repositoryInfo.archiveIndex.isArchiveProcessed(archive)) {
			// Archive already present in index
			return true;
		}

		try {
			// An archive without a configured prefix contributes its entry paths unchanged.
			String prefix = repositoryInfo.determineFilePrefix(archive).orElse("");
			// AtomicInteger gives the lambda a mutable counter it can capture. It counts only the
			// entries actually stored, not every entry in the archive.
			AtomicInteger containedEntries = new AtomicInteger(0);

			profilingMonitor.startProfiling("Download artifact");
			repositoryInfo.createClient().forEachEntryInArchive(repositoryInfo.repositoryName, archive,
					(entryStream, entry) -> processAndStoreArchiveEntry(revision,
							(ArchiveInputStream) entryStream, (ArchiveEntry) entry, prefix, archive,
							containedEntries));

			// Mark the archive as processed
			repositoryInfo.archiveIndex.setArchiveProcessed(archive, containedEntries.get());
			profilingMonitor.stopProfiling("Download artifact");

			return true;
		} catch (RepositoryException | ProjectConfigurationException e) {
			// Mark the archive as failed and request a reschedule.
			LOGGER.error("Downloading of " + archive + " failed: " + e.getMessage() +
					" Will retry at next invocation in a few minutes.", e);
			// Later checks at the top of this method return false for this archive for as long as
			// it stays marked failed. The exception asks the caller to reschedule the whole run.
			repositoryInfo.archiveIndex.setArchiveFailed(archive);
			throw new RepositoryNeedsRescheduleException(e);
		}
	}

	private void processAndStoreArchiveEntry(CommitTreeRevision revision,
											 ArchiveInputStream archiveInputStream, ArchiveEntry archiveEntry,
											 String prefix, String archiveName, AtomicInteger containedEntries)
			throws IOException, StorageException {
		String entryPath = archiveEntry.getName();
		// Filtering uses the raw entry name, before the archive prefix is prepended.
		if (!isIncluded(entryPath)) {
			return;
		}

		// The stored path is the archive prefix joined with the entry name and then normalized, so
		// identical entry names from different prefixes stay distinct.
		String path = UniformPathUtils.cleanPath(UniformPathUtils.concatenate(prefix, entryPath));

		try {
			// The whole entry is read into memory; an entry too large for memory is caught below
			// as OutOfMemoryError and skipped with the same warning.
			byte[] content = FileSystemUtils.readStreamBinary(archiveInputStream);
			// Content that LZ4Utils deems too large to compress is skipped and not counted in
			// containedEntries.
			if (!LZ4Utils.isCompressibleSize(content.length)) {
				logFileTooBigWarning(archiveName, path);
				return;
			}

			containedEntries.incrementAndGet();
			repositoryInfo.archiveIndex.setContent(revision, path, content, repositoryInfo.globalArchiveContentIndex);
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
			// If a path is not available in the archive index, ensure all archives of the revision are indexed.
			for (String path : paths) {
				// One missing path triggers a check of every archive of the revision. Archives
				// already processed return immediately, so repeated checks are cheap.
				if (!repositoryInfo.archiveIndex.isContentPresent(path, revision, repositoryInfo.globalArchiveContentIndex)) {
					for (String archive : repositoryInfo.archiveIndex.getArchivesForRevision(revision)) {
						ensureArchiveInIndex(archive, revision);
					}
				}
			}

			return repositoryInfo.archiveIndex.getContent(revision, paths, repositoryInfo.globalArchiveContentIndex);
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	protected byte[] getContent(String path, CommitTreeRevision revision) throws RepositoryException {
		// Delegates unchanged to the base implementation.
		return super.getContent(path, revision);
	}

	@Override
	public void close() throws RepositoryException {
		try {
			// Any exception from the resolver, checked or not, is wrapped as a
			// RepositoryException.
			timestampResolver.close();
		} catch (Exception e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	public Pair<String, String> getAuthorAndCommitMessage(CommitTreeRevision revision, List<CommitTreeRevision> parentRevisions) {
		// Uses the same fixed author and message format as buildChangeSet, and ignores the parent
		// revisions.
		return new Pair<>("Melnevo", "Artifactory import of " + revision.getRevision());
	}

	/**
	 * Maps artifactory revisions to archive paths.
	 */
	static class RemoteArtifactoryRevisions {

		/**
		 * Each revision key maps to the set of archive paths uploaded for it.
		 */
		private final SetMap<ArtifactoryRevision, String> pathsByRevision = new SetMap<>();

		@VisibleForTesting
		void insertRevisionAndPath(ArtifactoryRevision artifactoryRevision, String fullPath) {
			pathsByRevision.add(artifactoryRevision, fullPath);
		}

		Set<ArtifactoryRevision> getRevisions() {
			return pathsByRevision.getKeys();
		}

		Set<String> getArchivePathsForRevision(ArtifactoryRevision revision) {
			return pathsByRevision.getCollection(revision);
		}

		/**
		 * <p>
		 * Prunes all revisions that are not between {@code startTimestamp} and {@code endTimestamp}. Of the default
		 * branch revisions at or before {@code startTimestamp}, only the latest one is kept.
		 * </p><p>
		 * After pruning, the given {@code startTimestamp} and {@code endTimestamp} are inclusive. The {@code endTimestamp} refers
		 * to the latest timestamp on any branch and the {@code startTimestamp} only to the latest timestamp on the default
		 * branch.
		 * </p>
		 */
		private void pruneRevisions(String defaultBranch, long startTimestamp, long endTimestamp) {
			ArtifactoryRevision latestDefaultBranchRevisionBeforeOrAtStart = null;
			// Iterates a sorted copy so that removing keys from pathsByRevision during the loop
			// does not disturb the iteration.
			ArrayList<Map.Entry<ArtifactoryRevision, Set<String>>> entries = new ArrayList<>(pathsByRevision.entrySet());
			entries.sort(Map.Entry.comparingByKey());

			// Example with start 100, end 200 and default branch main: main@50, feat@80, main@90,
			// main@150 and feat@250 in sorted order. main@50 is kept and then replaced by main@90,
			// feat@80 and feat@250 are removed, and main@90 and main@150 remain.
			for (Map.Entry<ArtifactoryRevision, Set<String>> revisionAndPathsEntry : entries) {

				ArtifactoryRevision revision = revisionAndPathsEntry.getKey();

				// Already after endTimestamp
				if (revision.getTimestamp() > endTimestamp) {
					// Prune!
					pathsByRevision.removeCollection(revision);
					continue;
				}

				if (revision.getBranchName().equals(defaultBranch)) {
					if (revision.getTimestamp() > startTimestamp) {
						continue;
					}

					// Because entries arrive in increasing timestamp order, each later
					// default-branch revision at or before start replaces the previous one.
					if (latestDefaultBranchRevisionBeforeOrAtStart == null) {
						latestDefaultBranchRevisionBeforeOrAtStart = revision;
					} else if (latestDefaultBranchRevisionBeforeOrAtStart.getTimestamp() < revision.getTimestamp()) {
						// Prune old revision
						pathsByRevision.removeCollection(latestDefaultBranchRevisionBeforeOrAtStart);
						latestDefaultBranchRevisionBeforeOrAtStart = revision;
					}
				} else if (revision.getTimestamp() < startTimestamp) {
					pathsByRevision.removeCollection(revision);
				}
			}
		}

		private String getRevisionDump() {
			StringBuilder builder = new StringBuilder();
			// Both revisions and paths are sorted, so the dump is stable across runs for the same
			// data.
			for (ArtifactoryRevision revision : CollectionUtils.sort(pathsByRevision.getKeys())) {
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
	 * Revision extended with timestamps
	 */
	@VisibleForTesting
	static class ArtifactoryRevision extends CommitTreeRevision implements Comparable<ArtifactoryRevision> {

		private static final long serialVersionUID = 1L;
		private final long timestamp;

		private ArtifactoryRevision(String revision, CommitDescriptor commit) {
			// Branch and timestamp are both taken from the resolved commit.
			this(revision, commit.getBranchName(), commit.getTimestamp());
		}

		@VisibleForTesting
		ArtifactoryRevision(String revision, String branchName, long timestamp) {
			super(revision, branchName);
			this.timestamp = timestamp;
		}

		public long getTimestamp() {
			return timestamp;
		}

		@Override
		public String toString() {
			return super.toString() + ", " + timestamp;
		}

		/**
		 * Compares revisions with the following priority.
		 * <ol>
		 *     <li>Timestamp (increasing)</li>
		 *     <li>Branch Name (increasing)</li>
		 * </ol>
		 */
		@Override
		public int compareTo(@Nonnull ArtifactoryRevision other) {
			// The revision string itself is not compared, so two revisions with the same timestamp
			// and branch compare as equal.
			return Comparator.comparing(ArtifactoryRevision::getTimestamp)
					.thenComparing(ArtifactoryRevision::getBranchName)
					.compare(this, other);
		}
	}

}
