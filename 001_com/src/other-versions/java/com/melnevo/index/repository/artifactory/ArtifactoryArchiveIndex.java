package com.melnevo.index.repository.artifactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The persistent state of the {@link ArtifactoryChangeRetriever}  and
 * {@link ArtifactoryContentUpdater} to store which archive belongs to which
 * revision and whether an archive was already successfully processed and its
 * contents have already been unpacked into the index and added to the
 * commit tree.
 */
@Index(name = "(dynamic)", options = {
		EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK})
public class ArtifactoryArchiveIndex extends ProjectIndexWithDynamicNameBase {

    /**
     * The maximum retry count for repository operations.
     */
    private static final int MAX_RETRY_COUNT =
            Integer.parseInt(System.getProperty(
					"com.melnevo.artifactory.max-download-retry-count", "3"));

    /**
     * The base name for that index.
     */
    public static final String BASE_NAME = "artifactory-archive-content";

    /**
     * The prefix used for the to artifactory archive revision map. See
     * {@link #updateArchivesForRevision(CommitTreeRevision, Collection)} for
     * details.
     */
    private static final byte[] REVISION_TO_ARCHIVE_KEY_PREFIX = {1};

    /**
     * The prefix used for storing artifactory archive revision processed state
     * in this index. See {@link #setArchiveProcessed(String, int)}.
     */
    private static final byte[] ARCHIVE_PROCESSED_KEY_PREFIX = {2};

    /**
     * The prefix bytes used to identify an archive that was processed
     * successfully..
     */
    private static final byte[] ARCHIVE_PROCESSED_SUCCESSFULLY_VALUE = {2};

    /** Offset for archive processed values indicating number of fails. */
    private static final byte ARCHIVE_FAILED_COUNT_OFFSET = 100;

    /**
     * The prefix used for paths in this store. See {@link #setContent(
    CommitTreeRevision, String, byte[])} for details.
     */
    private static final byte[] PATH_KEY_PREFIX = {3};

    /**
     * The prefix used for content in this store. See {@link #getContent(
    CommitTreeRevision, List)} for details.
     */
    private static final byte[] CONTENT_KEY_PREFIX = {4};

    /**
     * The prefix used for the artifactory revision to timestamp
     * mapping in the archive content index. See {@link
     * #setTimestampForRevision(String, long)} for details.
     */
    private static final byte[] REVISION_TO_TIMESTAMP_KEY_PREFIX = {5};

    public ArtifactoryArchiveIndex(IStore store) {
        super(store);
    }

    /**
     * Updates this store to contain the provided archive set for the provided
     * revision. Does not overwrite anything if the archive set is unchanged.
     *
     * @return true if new archives were added for the revision, or if archives
     * were removed of which at least one was processed with entries (or with
     * an unknown entry count); false otherwise
     */
    public boolean updateArchivesForRevision(CommitTreeRevision revision,
			Collection<String> archives) throws StorageException {
        byte[] key = makeRevisionToArchivesKey(revision);
        ArrayList<String> newArchives = CollectionUtils.sort(archives);

        List<String> knownArchives = CollectionUtils
				.emptyIfNull(StorageUtils
						.deserializeStringList(store.get(key)));
        // The sort makes the stored list order-independent, so the same archive set always
        // serializes the same way and compares equal on the next run.
        if (!CollectionUtils.differenceSet(newArchives, knownArchives)
				.isEmpty()) {
            // new archive at this revision
            store.put(key, StorageUtils.serialize(newArchives));
            return true;
        }

		// Only reached when no archive was added; a pure removal is still persisted but may not
		// need a rollback.
		Set<String> removedArchives = CollectionUtils
				.differenceSet(knownArchives, newArchives);
        if (removedArchives.isEmpty()) {
            //nothing new
            return false;
        }

        store.put(key, StorageUtils.serialize(newArchives));
        return determineIfRemovalCausesRealChanges(removedArchives);
    }

	/**
	 * Checks for the set of removed archives whether the removal contained
	 * changed. That is either if the archive contains any entries (e.g.
	 * files). If these files are not contained, no state was yet added to
	 * Melnevo and the removal will have no effect.
	 */
	private boolean determineIfRemovalCausesRealChanges(
			Set<String> removedArchives) throws StorageException {
		// Archives with no stored state, or whose state is a failure count, were never unpacked
		// into the index, so removing them changes nothing here.
		for (byte[] processedInfo : store.get(CollectionUtils
				.map(removedArchives, ArtifactoryArchiveIndex::makeArchiveProcessedKey))) {
			if (processedInfo != null
					&& processedInfo[0] == ARCHIVE_PROCESSED_SUCCESSFULLY_VALUE[0]) {
				// Values shorter than the success byte plus a four-byte entry count carry no
				// count, so the removal is treated as a real change to be on the safe side.
				if (processedInfo.length < 5) {
					// can't determine if removed archive contributed anything,
					// assume it did
					return true;
				}
				// Bytes 1 to 4 hold the entry count written by setArchiveProcessed; byte 0 is the
				// success marker.
				int entryCount =
						ByteArrayUtils.byteArrayToInt(Arrays.copyOfRange(processedInfo, 1,
								5));
				if (entryCount > 0) {
					return true;
				}
			}
		}
		return false;
	}

	public List<String> getArchivesForRevision(CommitTreeRevision revision)
			throws StorageException {
		return CollectionUtils.emptyIfNull(StorageUtils.deserializeStringList(
				store.get(makeRevisionToArchivesKey(revision))));
	}

    public boolean isArchiveProcessed(String archiveName)
            throws StorageException {
		byte[] value = store.get(makeArchiveProcessedKey(archiveName));
        return value != null
                && value[0] == ARCHIVE_PROCESSED_SUCCESSFULLY_VALUE[0];
    }

    public boolean isArchiveFailed(String archiveName)
            throws StorageException {
		byte[] value = store.get(makeArchiveProcessedKey(archiveName));
        // Failure values start at the offset and grow by one per failure, so with the default
        // retry count of 3 an archive counts as failed once its first byte reaches 103, after
        // three failures.
        return value != null
                && value[0] >= ARCHIVE_FAILED_COUNT_OFFSET + MAX_RETRY_COUNT;
    }

    /**
     * Sets whether an archive was successfully processed and contained the
     * provided amount of entries
     */
	public void setArchiveProcessed(String archiveName, int containedEntries)
			throws StorageException {
		// Layout is one marker byte followed by the entry count, for example five bytes for any
		// int count; determineIfRemovalCausesRealChanges relies on this.
		byte[] concat = ByteArrayUtils.concat(
				ARCHIVE_PROCESSED_SUCCESSFULLY_VALUE,
				ByteArrayUtils.intToByteArray(containedEntries));
		store.put(makeArchiveProcessedKey(archiveName),
				concat);
    }

    /**
     * Increases the archive failed count for this archive
     */
    public void setArchiveFailed(String archiveName) throws StorageException {
		byte[] currentValue = store.get(makeArchiveProcessedKey(archiveName));

        // A previous success or no state at all restarts counting, so the first failure stores the
        // offset plus one, which is 101.
        if (currentValue == null
                || currentValue[0] == ARCHIVE_PROCESSED_SUCCESSFULLY_VALUE[0]) {
            currentValue = new byte[] {ARCHIVE_FAILED_COUNT_OFFSET};
        }

        // This modifies the stored array in place, so the incremented value is the one written
        // back.
        currentValue[0]++;

		store.put(makeArchiveProcessedKey(archiveName), currentValue);
    }

	public void setContent(CommitTreeRevision revision, String path,
			byte[] content) throws StorageException {
		// Contents are keyed by SHA-1 digest, so identical files across paths and revisions are
		// stored once; each path key stores only the digest.
		byte[] contentHash =
				Digester.getSHA1().digest(content);

		byte[] contentKey = makeContentKey(contentHash);
		// The content is skipped if already present, since equal digests are assumed to mean equal
		// bytes.
		if (store.get(contentKey) == null) {
			store.put(contentKey, content);
		}

		store.put(makePathKey(revision, path), contentHash);
	}

	public List<byte[]> getContent(CommitTreeRevision revision,
			List<String> paths) throws StorageException {

		List<byte[]> pathKeys =
				CollectionUtils.map(paths, path -> makePathKey(revision, path));

		// Missing path keys come back as null hashes; makeContentKey maps them to the bare prefix,
		// so such paths yield whatever sits under that key rather than failing.
		List<byte[]> contentKeys = CollectionUtils
				.map(store.get(pathKeys), ArtifactoryArchiveIndex::makeContentKey);

		return store.get(contentKeys);
	}

	public Map<String, byte[]> getAllPathsForRevision(
			CommitTreeRevision revision)
			throws StorageException {
		// An empty path gives the revision prefix plus the separator, so the scan matches exactly
		// the paths of this revision.
		byte[] prefix = makePathKey(revision, "");

		Map<String, byte[]> result = new HashMap<>();

		store.scan(prefix, (key, value) -> {
			String path = StringUtils.bytesToString(
					Arrays.copyOfRange(key, prefix.length, key.length));
			// The scan callback may run concurrently, so writes to the plain HashMap are
			// serialized.
			synchronized (result) {
				result.put(path, value);
			}
		});

		return result;
	}

    /**
     * Converts a CommitTreeRevision to a store key for the archive revision to
     * content entry revision store.
     */
    private static byte[] makeRevisionToArchivesKey(CommitTreeRevision revision) {
        return ByteArrayUtils.concat(REVISION_TO_ARCHIVE_KEY_PREFIX,
                revision.toStorageKey());
    }

    /**
     * Converts an artifactory archive name to a store key for the archive to
     * processed-state mapping.
     */
    private static byte[] makeArchiveProcessedKey(String archiveName) {
        return ByteArrayUtils.concat(ARCHIVE_PROCESSED_KEY_PREFIX,
                StringUtils.stringToBytes(archiveName));
    }

    /**
     * Converts a path in the content of a revision to the corresponding index key.
     */
    private static byte[] makePathKey(CommitTreeRevision revision,
			String path) {
        // The prefix byte is repeated after the revision key as a separator between revision and
        // path.
        return ByteArrayUtils.concat(PATH_KEY_PREFIX, revision.toStorageKey(),
                PATH_KEY_PREFIX, StringUtils.stringToBytes(path));
    }

    /**
     * Converts the hash of a content to its store key.
     * The {@code contentHash} is a SHA1 digest of the content.
     */
    private static byte[] makeContentKey(byte[] contentHash) {
        if (contentHash == null) {
            return CONTENT_KEY_PREFIX;
        }

        return ByteArrayUtils.concat(CONTENT_KEY_PREFIX, contentHash);
    }

	/**
     * Stores the timestamp for the provided revision.
     */
	public void setTimestampForRevision(String revision, long timestamp)
			throws StorageException {
		store.put(makeRevisionToTimestampKey(revision),
				ByteArrayUtils.longToByteArray(timestamp));
    }

    /**
     * Retrieves the timestamp for a given Artifactory revision.
     */
	public Optional<Long> getTimestampForRevision(String revision)
			throws StorageException {
        byte[] value = store.get(makeRevisionToTimestampKey(revision));

		if (value == null) {
			return Optional.empty();
		}
		return Optional.of(ByteArrayUtils.byteArrayToLong(value));
    }

    private static byte[] makeRevisionToTimestampKey(String revision) {
		return ByteArrayUtils.concat(REVISION_TO_TIMESTAMP_KEY_PREFIX,
				StringUtils.stringToBytes(revision));
    }
}
