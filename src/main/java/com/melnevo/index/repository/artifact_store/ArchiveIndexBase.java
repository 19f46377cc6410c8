package com.melnevo.index.repository.artifact_store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.ProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index storing the mapping of revision to archives in the archive store, and the contents of those archives by
 * revision and path.
 */
public abstract class ArchiveIndexBase extends ProjectIndexWithDynamicNameBase {

	/** Prefix of keys in revision to archives mapping. */
	private static final byte[] REVISION_TO_ARCHIVE_KEY_PREFIX = {1};

	/**
	 * Prefix of keys in archive processed set. The value is a byte array with the first byte representing the
	 * processing status, and the remaining four bytes encoding the number of files contained in the processed archive.
	 */
	private static final byte[] ARCHIVE_PROCESSED_KEY_PREFIX = {2};

	/** Value to put in {@link #ARCHIVE_PROCESSED_KEY_PREFIX} to signal successful processing. */
	private static final byte[] ARCHIVE_PROCESSED_SUCCESSFULLY_VALUE = {2};

	/**
	 * Byte offset for storing failure counts, keeping them apart from the value for successful processing.
	 */
	private static final byte ARCHIVE_FAILED_COUNT_OFFSET = 100;

	/**
	 * Prefix of keys for storing contents of the archive per revision, and path. Contents are resolved using a value
	 * prefix index which maps content hashes to contents.
	 */
	private static final byte[] PATH_KEY_PREFIX = {3};

	/** Prefix of keys for revision to timestamp mapping. */
	private static final byte[] REVISION_TO_TIMESTAMP_KEY_PREFIX = {4};

	/** Key in which debug information is stored to be able to include it in crash reports. */
	private static final byte[] DEBUG_INFO_KEY = {5};

	/**
	 * All keys share one store and are kept apart by their first byte: 1 maps a revision to its
	 * archives, 2 holds processing status, 3 holds path contents, 4 holds timestamps and 5 holds
	 * debug info.
	 */
	protected ArchiveIndexBase(IStore store) {
		super(store);
	}

	/** Returns previously stored debug information. */
	public String getStoredDebugInfo() throws StorageException {
		return StringUtils.emptyIfNull(StringUtils.bytesToString(store.get(DEBUG_INFO_KEY)));
	}

	/** Stores the given debug information under a constant key. */
	public void storeDebugInfo(String info) throws StorageException {
		store.put(DEBUG_INFO_KEY, StringUtils.stringToBytes(info));
	}

	/**
	 * Updates the archives stored for the given revision and returns whether this update may cause changes in the
	 * revision's content.
	 */
	public boolean updateArchivesForRevision(CommitTreeRevision revision, Collection<String> archives)
			throws StorageException {
		byte[] key = makeRevisionToArchivesKey(revision);

		ArrayList<String> newArchives = CollectionUtils.sort(archives);
		List<String> knownArchives = CollectionUtils
				.emptyIfNull(StorageUtils.deserializeStringList(store.get(key)));

		// Any archive not seen before counts as a change, whatever it contains, so nothing has to
		// be looked up.
		if (!CollectionUtils.differenceSet(newArchives, knownArchives).isEmpty()) {
			// when there are new archives, we always report a change
			store.put(key,
					StorageUtils.serialize(newArchives));
			return true;
		}

		Set<String> removedArchives = CollectionUtils.differenceSet(knownArchives, newArchives);
		if (removedArchives.isEmpty()) {
			return false;
		}

		// The list is rewritten even when the removal turns out not to matter, so the stored list
		// always matches the latest call.
		store.put(key, StorageUtils.serialize(newArchives));
		return determineIfRemovalCausesRealChanges(removedArchives);
	}

	/** Returns true iff it is possible that the removal of the given {@code removedArchives} lists cause changes. */
	private boolean determineIfRemovalCausesRealChanges(Set<String> removedArchives) throws StorageException {
		for (byte[] processedInfo : store.get(CollectionUtils.map(removedArchives,
				ArchiveIndexBase::makeArchiveProcessedKey))) {
			if (processedInfo == null) {
				// Unknown whether the archive contained anything useful, ignore it for now
				continue;
			}
			if (processedInfo[0]
					!= ARCHIVE_PROCESSED_SUCCESSFULLY_VALUE[0]) {
				// Archive failed to process, likely contained nothing of value, ignore it
				continue;
			}

			if (processedInfo.length < 5) {
				// That's an imprecise indication, no information about the contents is stored
				return true;
			}

			// Bytes 1 to 4 hold the entry count written by setArchiveProcessed.
			int entryCount = ByteArrayUtils.byteArrayToInt(Arrays.copyOfRange(processedInfo, 1, 5));

			if (entryCount > 0) {
				return true;
			}
		}

		return false;
	}

	/** Returns the mapping of revision to archives. */
	public List<String> getArchivesForRevision(CommitTreeRevision revision) throws StorageException {
		return CollectionUtils
				.emptyIfNull(StorageUtils.deserializeStringList(store.get(makeRevisionToArchivesKey(revision))));
	}

	/** Returns whether the given archive is already marked as processed. */
	public boolean isArchiveProcessed(String archiveName) throws StorageException {
		byte[] value = store.get(makeArchiveProcessedKey(archiveName));
		return value != null && value[0] == ARCHIVE_PROCESSED_SUCCESSFULLY_VALUE[0];

	}

	/** Returns whether the given archive is already marked as failed/aborted. */
	public boolean isArchiveFailed(String archiveName) throws StorageException {
		byte[] value = store.get(makeArchiveProcessedKey(archiveName));
		// The first byte starts at 100 and goes up by one per failure, so with a maximum of 3 the
		// archive counts as failed once the byte reaches 103. Any failure byte is at least 100 and
		// so can never equal the success byte 2.
		return value != null && value[0]
				>= ARCHIVE_FAILED_COUNT_OFFSET + getMaximumRetryCount();
	}

	/** Returns number of acceptable attempts to store an archive before giving up. */
	protected abstract int getMaximumRetryCount();

	/**
	 * Stores the archive as processed successfully together with the number of contained entries.
	 */
	public void setArchiveProcessed(String archiveName, int containedEntries) throws StorageException {
		// The value is 5 bytes: the success marker followed by the int count.
		store.put(makeArchiveProcessedKey(archiveName), ByteArrayUtils.concat(
				ARCHIVE_PROCESSED_SUCCESSFULLY_VALUE, ByteArrayUtils.intToByteArray(containedEntries)));
	}

	/**
	 * Marks the archive as failed by increasing the archive failure counter, and removes the contents stored for the
	 * given paths.
	 */
	public void setArchiveFailed(String archiveName, CommitTreeRevision revision, List<String> pathsToCleanUp)
			throws StorageException {

		byte[] currentValue = store.get(makeArchiveProcessedKey(archiveName));
		// A missing status, or a success status, restarts the counter at the offset, so the first
		// failure stores 101. An earlier entry count is dropped.
		if (currentValue == null || currentValue[0] == ARCHIVE_PROCESSED_SUCCESSFULLY_VALUE[0]) {
			currentValue = new byte[] { ARCHIVE_FAILED_COUNT_OFFSET };
		}
		// A byte is signed, so more than 27 failures would overflow it past 127.
		currentValue[0]++;
		store.put(makeArchiveProcessedKey(archiveName), currentValue);
		removePathEntries(revision, pathsToCleanUp);
	}

	/** Removes mappings of paths to contents, so temporary files are not stored indefinitely. */
	private void removePathEntries(CommitTreeRevision revision, List<String> paths) throws StorageException {
		List<byte[]> keysToRemove = new ArrayList<>();
		for (String path : paths) {
			keysToRemove.add(makePathKey(revision, path));
		}

		store.remove(keysToRemove);
	}

	/** Stores the mapping of revision and path to content. */
	public void setContent(CommitTreeRevision revision, String path, byte[] content,
			GlobalArchiveContentIndexBase globalArchiveContentIndex) throws StorageException {
		byte[] contentHash = globalArchiveContentIndex.setContent(content);
		store.put(makePathKey(revision, path),
				contentHash);
	}

	/**
	 * Returns the contents of the given paths in the given revision. In exceptional cases contents may be missing. In
	 * that case the callback is called for every archive of the revision, after which the contents are looked up
	 * again.
	 *
	 * @param revision
	 *            the revision for whose paths to return contents.
	 * @param paths
	 *            the paths for which to return contents.
	 * @param redownloadArchiveCallback
	 *            will be called for every archive of the revision if some of the requested contents are missing.
	 * @return the contents, which may contain null values for contents that are still not available.
	 */
	public List<byte @Nullable []> getContent(CommitTreeRevision revision, List<String> paths,
			GlobalArchiveContentIndexBase globalArchiveContentIndex,
			CollectionUtils.ConsumerWithTwoExceptions<String, StorageException, RepositoryException> redownloadArchiveCallback)
			throws StorageException, RepositoryException {
		// Missing paths give null hashes and so null contents. After the re-download callbacks
		// run, the hashes are read again before the contents are looked up.
		List<byte[]> pathKeys = CollectionUtils.map(paths,
				path -> makePathKey(revision, path));
		List<byte[]> contentHashes = store.get(pathKeys);

		List<byte[]> content = globalArchiveContentIndex.getContent(contentHashes);

		if (content.stream().noneMatch(Objects::isNull)) {
			return content;
		}

		List<String> archives = getArchivesForRevision(revision);
		for (String archive : archives) {
			redownloadArchiveCallback.accept(archive);
		}

		return globalArchiveContentIndex.getContent(store.get(pathKeys));
	}

	/**
	 * Returns all paths for the given revision.
	 *
	 * @return A map from paths to content hashes of all files in the given revision.
	 */
	public Map<String, byte[]> getAllPathsForRevision(CommitTreeRevision revision) throws StorageException {
		// The empty path gives the prefix "3 + revision + 3". Stripping that prefix from each
		// scanned key leaves the path.
		byte[] prefix = makePathKey(revision, "");
		Map<String, byte[]> result = new HashMap<>();
		store.scan(prefix, (key, value) -> {
			String path = StringUtils.bytesToString(Arrays.copyOfRange(key, prefix.length, key.length));

			// The scan callback may run concurrently, so the HashMap is guarded by a lock.
			synchronized (result) {
				result.put(path, value);
			}
		});

		return result;
	}

	/** Returns the mapping of revision to timestamp, if that information is available. */
	public Optional<Long> getTimestampForRevision(String revision) throws StorageException {
		byte[] value = store.get(makeRevisionToTimestampKey(revision));
		if (value == null) {
			return Optional.empty();
		}

		return Optional.of(ByteArrayUtils.byteArrayToLong(value));
	}

	/** Stores the timestamp for the given revision. */
	public void setTimestampForRevision(String revision, long timestamp) throws StorageException {
		store.put(makeRevisionToTimestampKey(revision), ByteArrayUtils
				.longToByteArray(timestamp));
	}

	/** Returns the storage key for revision to archive mapping. */
	private static byte[] makeRevisionToArchivesKey(CommitTreeRevision revision) {
		return ByteArrayUtils.concat(
				REVISION_TO_ARCHIVE_KEY_PREFIX, revision.toStorageKey());
	}

	/** Returns the storage key for mapping archives to processed status. */
	private static byte[] makeArchiveProcessedKey(String archiveName) {
		return ByteArrayUtils.concat(ARCHIVE_PROCESSED_KEY_PREFIX,
				StringUtils.stringToBytes(archiveName));
	}

	/** Returns the storage key for mapping revision and path to archive entries. */
	private static byte[] makePathKey(CommitTreeRevision revision, String path) {
		// The second prefix byte separates the revision key from the path.
		return ByteArrayUtils.concat(PATH_KEY_PREFIX,
				revision.toStorageKey(), PATH_KEY_PREFIX,
				StringUtils.stringToBytes(path));
	}

	/** Returns the storage key for mapping revision to timestamp. */
	private static byte[] makeRevisionToTimestampKey(String revision) {
		return ByteArrayUtils.concat(REVISION_TO_TIMESTAMP_KEY_PREFIX,
				StringUtils.stringToBytes(revision));
	}
}
