package com.melnevo.index.repository.artifactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Index of an artifactory connection tracking archive processing information */
@Index(name = "(dynamic)", options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class ArtifactoryArchiveIndex extends ProjectIndexWithDynamicNameBase {

	/** Amount of times a failed archive gets retried. */
	private static final int MAX_RETRY_COUNT = Integer
			.parseInt(System.getProperty("com.melnevo.artifactory.max-download-retry-count", "3"));

	// The per-connection index name is the connection identifier, a dash, and this base name.
	public static final String BASE_NAME = "artifactory-archive-content";

	/** Key prefix for RevisionToArchivesMap */
	private static final byte[] REVISION_TO_ARCHIVE_KEY_PREFIX = { 1 };

	/** Key prefix for ArchiveProcessedMap */
	private static final byte[] ARCHIVE_PROCESSED_KEY_PREFIX = { 2 };
	/**
	 * The value set in the {@link #ARCHIVE_PROCESSED_KEY_PREFIX} index when the archive was processed successfully.
	 */
	private static final byte[] ARCHIVE_PROCESSED_SUCCESSFULLY_VALUE = new byte[] { 2 };
	/**
	 * The first entry points to the offset to this number in {@link #ARCHIVE_PROCESSED_KEY_PREFIX} index. It contains
	 * the amount of times it has been retried.
	 */
	private static final byte ARCHIVE_FAILED_COUNT_OFFSET = 100;

	/** Key prefix for RevisionPathToContentHash */
	private static final byte[] PATH_KEY_PREFIX = { 3 };

	/** Key prefix for RevisionToTimestampMap */
	private static final byte[] REVISION_TO_TIMESTAMP_KEY_PREFIX = { 4 };

	public ArtifactoryArchiveIndex(IStore store) {
		super(store);
	}

	/** Creates a name for an index given the connection identifier */
	@Nonnull
	/* package */ static String createIndexName(String connectionIdentifier) {
		return connectionIdentifier + "-" + BASE_NAME;
	}

	/**
	 * Updates the archives stored for this revision. If archives were found that don't appear in the set or vice versa
	 * this method return true, otherwise it returns false.
	 *
	 * @return false if the same as before, true if first time load or updated.
	 */
	public boolean updateArchivesForRevision(CommitTreeRevision revision, Collection<String> archives)
			throws StorageException {
		// The stored list is always kept sorted, so comparing it with the new list does not depend
		// on input order.
		byte[] key = makeRevisionToArchivesKey(revision);

		ArrayList<String> newArchives = CollectionUtils.sort(archives);
		// return an empty list instead of null
		List<String> knownArchives = CollectionUtils.emptyIfNull(StorageUtils.deserializeStringList(store.get(key)));

		// Any archive not seen before counts as a change and is stored at once. Removals are not
		// checked in this case, because the list is rewritten in full.
		if (!CollectionUtils.differenceSet(newArchives, knownArchives).isEmpty()) {
			// new archive appeared
			store.put(key, StorageUtils.serialize(newArchives));
			return true;
		}

		Set<String> removedArchives = CollectionUtils.differenceSet(knownArchives, newArchives);

		if (removedArchives.isEmpty()) {
			// no changes
			return false;
		}

		// The list is updated even when a removal turns out not to matter, so the next call
		// compares against the current set.
		store.put(key, StorageUtils.serialize(newArchives));

		// only report changes if it has indices
		return determineIfRemovalCausesRealChanges(removedArchives);
	}

	/**
	 * Checks whether any of the removed archives have indexed content.
	 */
	private boolean determineIfRemovalCausesRealChanges(Set<String> removedArchives) throws StorageException {
		for (byte[] processedInfo : store
				.get(CollectionUtils.map(removedArchives, ArtifactoryArchiveIndex::makeArchiveProcessedKey))) {
			// Entries that are missing or in the failed state have no indexed content, so removing
			// them changes nothing.
			if (processedInfo == null || processedInfo[0] != ARCHIVE_PROCESSED_SUCCESSFULLY_VALUE[0]) {
				continue;
			}
			// A success value is the marker byte followed by a 4-byte entry count; a shorter value
			// is treated as having content.
			if (processedInfo.length < 5) {
				// no entry count stored, so assume the archive has indices
				return true;
			}
			// Bytes 1 to 4 hold the count written by setArchiveProcessed.
			int entryCount = ByteArrayUtils.byteArrayToInt(Arrays.copyOfRange(processedInfo, 1, 5));
			if (entryCount > 0) {
				return true;
			}
		}
		return false;
	}

	public List<String> getArchivesForRevision(CommitTreeRevision revision) throws StorageException {
		return CollectionUtils
				.emptyIfNull(StorageUtils.deserializeStringList(store.get(makeRevisionToArchivesKey(revision))));
	}

	/** Whether an archive has been processed */
	public boolean isArchiveProcessed(String archiveName) throws StorageException {
		byte[] value = store.get(makeArchiveProcessedKey(archiveName));
		return value != null && value[0] == ARCHIVE_PROCESSED_SUCCESSFULLY_VALUE[0];
	}

	/**
	 * Returns true if an archive failed too often and should not be processed again.
	 */
	public boolean isArchiveFailed(String archiveName) throws StorageException {
		byte[] value = store.get(makeArchiveProcessedKey(archiveName));
		// Failed entries hold 100 plus the failure count in byte 0. With the default of 3 retries,
		// a value of 103 or more means the archive is not processed again.
		return value != null && value[0] >= ARCHIVE_FAILED_COUNT_OFFSET + MAX_RETRY_COUNT;
	}

	/**
	 * Marks an archive as successfully processed
	 * 
	 * @param containedEntries
	 *            the number of entries indexed. Might be 0.
	 */
	public void setArchiveProcessed(String archiveName, int containedEntries) throws StorageException {
		// Layout: the success marker byte 2, then the entry count as 4 bytes.
		store.put(makeArchiveProcessedKey(archiveName),
				ByteArrayUtils.concat(ARCHIVE_PROCESSED_SUCCESSFULLY_VALUE, ByteArrayUtils.intToByteArray(containedEntries)));
	}

	/** Marks an archive as failed and increments a counter to track repeated failures. */
	public void setArchiveFailed(String archiveName) throws StorageException {
		byte[] currentValue = store.get(makeArchiveProcessedKey(archiveName));
		// A success marker, or no entry, restarts the counter, so an archive that worked before
		// gets its full retry budget again.
		if (currentValue == null || currentValue[0] == ARCHIVE_PROCESSED_SUCCESSFULLY_VALUE[0]) {
			// archive failed for the first time...
			// ... or it was previously successfully processed but now has become broken
			currentValue = new byte[] { ARCHIVE_FAILED_COUNT_OFFSET };
		}
		// The first failure stores 101. Byte 0 can overflow after many failures, but
		// isArchiveFailed stops further tries well before that.
		currentValue[0]++;
		store.put(makeArchiveProcessedKey(archiveName), currentValue);
	}

	/**
	 * Returns <code>true</code> if the content at the given path at the given revision is known according to the
	 * global archive content index.
	 */
	public boolean isContentPresent(String path, CommitTreeRevision revision,
			ArtifactoryGlobalArchiveContentIndex globalArchiveContentIndex) throws StorageException {
		byte[] pathKey = makePathKey(revision, path);
		// The path key maps to a content hash; the global index resolves that hash. A null hash is
		// passed through when the path is unknown.
		return globalArchiveContentIndex.hasContent(revision, store.get(pathKey));
	}

	public void setContent(CommitTreeRevision revision, String path, byte[] content,
			ArtifactoryGlobalArchiveContentIndex globalArchiveContentIndex) throws StorageException {
		if (content == null) {
			// might happen if a path is not known/no longer known for a revision
			return;
		}
		byte[] contentHash = globalArchiveContentIndex.setContent(revision, content);

		// store the pointer for the given path at the given revision
		store.put(makePathKey(revision, path), contentHash);
	}

	public List<byte[]> getContent(CommitTreeRevision revision, List<String> paths,
			ArtifactoryGlobalArchiveContentIndex globalArchiveContentIndex) throws StorageException {
		// One bulk lookup; the returned content stays in the same order as the paths.
		List<byte[]> pathKeys = CollectionUtils.map(paths, path -> makePathKey(revision, path));
		List<byte[]> contentHashes = store.get(pathKeys);
		return globalArchiveContentIndex.getContent(revision, contentHashes);
	}

	/**
	 * Retrieve all indexed paths and their corresponding stored content for a given revision
	 */
	public Map<String, byte[]> getAllPathsForRevision(CommitTreeRevision revision) throws StorageException {
		// scan over the path prefix instead of querying single keys
		byte[] prefix = makePathKey(revision, "");
		Map<String, byte[]> result = new HashMap<>();
		// The scan callback may run on several threads, hence the lock on the result map.
		store.scan(prefix, (key, value) -> {
			String path = StringUtils.bytesToString(Arrays.copyOfRange(key, prefix.length, key.length));
			synchronized (result) {
				result.put(path, value);
			}
		});
		return result;
	}

	/** Returns the timestamp for a revision. */
	public Optional<Long> getTimestampForRevision(String revision) throws StorageException {
		byte[] value = store.get(makeRevisionToTimestampKey(revision));
		if (value == null) {
			return Optional.empty();
		}
		return Optional.of(ByteArrayUtils.byteArrayToLong(value));
	}

	/**
	 * Stores the timestamp of a revision.
	 */
	public void setTimestampForRevision(String revision, long timestamp) throws StorageException {
		store.put(makeRevisionToTimestampKey(revision), ByteArrayUtils.longToByteArray(timestamp));
	}

	private static byte[] makeRevisionToArchivesKey(CommitTreeRevision revision) {
		return ByteArrayUtils.concat(REVISION_TO_ARCHIVE_KEY_PREFIX, revision.toStorageKey());
	}

	private static byte[] makeArchiveProcessedKey(String archiveName) {
		return ByteArrayUtils.concat(ARCHIVE_PROCESSED_KEY_PREFIX, StringUtils.stringToBytes(archiveName));
	}

	private static byte[] makePathKey(CommitTreeRevision revision, String path) {
		// The prefix byte is repeated between the revision and the path as a separator.
		return ByteArrayUtils.concat(PATH_KEY_PREFIX, revision.toStorageKey(), PATH_KEY_PREFIX,
				StringUtils.stringToBytes(path));
	}

	private static byte[] makeRevisionToTimestampKey(String revision) {
		return ByteArrayUtils.concat(REVISION_TO_TIMESTAMP_KEY_PREFIX, StringUtils.stringToBytes(revision));
	}

	/**
	 * Removes the archive processed information of all archives of the given revisions, so that these archives are
	 * processed again.
	 */
	public void removeArchiveProcessingInformationForRevisions(Set<CommitTreeRevision> revisionsToBeRemoved) throws StorageException {
		List<byte[]> keysToRemove = new ArrayList<>();
		for (CommitTreeRevision revision : revisionsToBeRemoved) {
			List<String> archives = getArchivesForRevision(revision);
			for (String archive : archives) {
				keysToRemove.add(makeArchiveProcessedKey(archive));
			}
		}
		// Afterwards the archives read as neither processed nor failed, so they are fetched again.
		store.remove(keysToRemove);
	}
}
