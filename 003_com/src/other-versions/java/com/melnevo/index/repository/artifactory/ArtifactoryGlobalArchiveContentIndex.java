package com.melnevo.index.repository.artifactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This index allows us to share the processing of Artifactory archive files across multiple projects that access the
 * same Artifactory instance.
 * <p>
 * It is important to ensure that this index is cleared regularly to avoid a disk leak. You can use
 * {@link ArtifactoryGlobalArchiveContentIndexMaintenanceTrigger} to achieve this.
 */
@Index(name = ArtifactoryGlobalArchiveContentIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK })
public class ArtifactoryGlobalArchiveContentIndex extends IndexBase implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "artifactory-global-archive-content";

	/** Prefix for keys to contents indexed by SHA1 hash. */
	private static final byte[] SHA1_HASH_TO_CONTENT_KEY_PREFIX = new byte[] { 1 };

	/** Delimiter in key of contents indexed by SHA1 hash. */
	private static final byte[] SHA1_HASH_TO_CONTENT_KEY_DELIMITER = StringUtils.stringToBytes("#-#-#");

	/** Prefix for keys to long values indexed by commit tree revisions. */
	private static final byte[] LAST_ACCESSED_HASH_KEY_PREFIX = new byte[] { 2 };

	public ArtifactoryGlobalArchiveContentIndex(IStore store) {
		super(store);
	}

	/**
	 * Write the content with a given revision to the index and mark the revision as recently accessed.
	 *
	 * @return the key under which the content is stored (SHA1 value)
	 */
	@Nonnull
	public byte[] setContent(@Nonnull CommitTreeRevision revision, @Nonnull byte[] content) throws StorageException {
		// The SHA1 is taken over the content only, but the key also holds the revision, so equal
		// content under two revisions is stored twice.
		byte[] contentHash = Digester.getSHA1().digest(content);
		byte[] contentKey = makeContentKey(revision, contentHash);
		// Existing content is never rewritten, and in that case the last-accessed time is not
		// refreshed either.
		if (store.get(contentKey) == null) {
			// The timestamp is written before the content, so content is never stored without a
			// matching access entry that cleanup can find.
			updateLastAccessedTimestamp(revision);
			store.put(contentKey, content);
		}
		return contentHash;
	}

	/**
	 * Get the contents for the given hashes of a commit tree revision and update the last accessed timestamp.
	 */
	@Nonnull
	public List<byte[]> getContent(@Nonnull CommitTreeRevision revision, @Nonnull List<byte[]> contentHashes)
			throws StorageException {
		// Missing hashes come back as null entries in the returned list. The access time is
		// updated even if nothing was found.
		List<byte[]> bytes = store
				.get(CollectionUtils.map(contentHashes, hash -> makeContentKey(revision, hash)));
		updateLastAccessedTimestamp(revision);
		return bytes;
	}

	private void updateLastAccessedTimestamp(CommitTreeRevision revision) throws StorageException {
		byte[] lastUpdatedTimestamp = ByteArrayUtils.longToByteArray(System.currentTimeMillis());
		store.put(makeLastAccessedKey(revision), lastUpdatedTimestamp);
	}

	private static byte[] makeContentKey(CommitTreeRevision revision, byte[] hash) {
		// A null hash maps to the bare one-byte prefix, which ordinary content keys never equal.
		if (hash == null) {
			return SHA1_HASH_TO_CONTENT_KEY_PREFIX;
		}
		return ByteArrayUtils.concat(makeContentKeyPrefix(revision), hash);
	}

	// The delimiter after the revision key keeps one revision's prefix from matching a longer
	// revision key during removeByPrefix.
	private static byte[] makeContentKeyPrefix(CommitTreeRevision revision) {
		return ByteArrayUtils.concat(SHA1_HASH_TO_CONTENT_KEY_PREFIX, revision.toStorageKey(),
				SHA1_HASH_TO_CONTENT_KEY_DELIMITER);
	}

	private static byte[] makeLastAccessedKey(CommitTreeRevision revision) {
		return ByteArrayUtils.concat(LAST_ACCESSED_HASH_KEY_PREFIX, revision.toStorageKey());
	}

	private PairList<byte[], Long> getAllLastAccessedEntries() throws StorageException {
		PairList<byte[], Long> result = new PairList<>();
		// The leading prefix byte is removed so the rest is the revision storage key, reversed in
		// cleanup with fromStorageKey.
		store.scan(LAST_ACCESSED_HASH_KEY_PREFIX, (key, value) -> result.add(Arrays.copyOfRange(key, 1, key.length),
				ByteArrayUtils.byteArrayToLong(value)));
		return result;
	}

	/**
	 * Remove all revisions that were not accessed after the given timestamp.
	 */
	public Set<CommitTreeRevision> removeAllEntriesLastAccessedBefore(long timestamp) throws StorageException {
		PairList<byte[], Long> allEntries = getAllLastAccessedEntries();
		List<byte[]> lastAccessKeysToRemove = new ArrayList<>();
		Set<CommitTreeRevision> commitTreeRevisionsToRemove = new HashSet<>();
		for (Pair<byte[], Long> entry : allEntries) {
			// Strictly older entries are removed; an entry accessed exactly at the cutoff stays.
			if (entry.getSecond() < timestamp) {
				CommitTreeRevision revisionFromLastAccessKey = CommitTreeRevision.fromStorageKey(entry.getFirst());
				commitTreeRevisionsToRemove.add(revisionFromLastAccessKey);
				lastAccessKeysToRemove.add(makeLastAccessedKey(revisionFromLastAccessKey));
			}
		}
		// Content is deleted before its access entries, so if deletion stops midway, the access
		// entries remain and a later run retries.
		for (byte[] contentPrefix : CollectionUtils.map(commitTreeRevisionsToRemove,
				ArtifactoryGlobalArchiveContentIndex::makeContentKeyPrefix)) {
			store.removeByPrefix(contentPrefix);
		}
		store.remove(lastAccessKeysToRemove);
		return commitTreeRevisionsToRemove;
	}

	/**
	 * Does this index contain an entry for the given revision and hash combination?
	 */
	public boolean hasContent(CommitTreeRevision revision, byte[] hash) throws StorageException {
		return store.get(makeContentKey(revision, hash)) != null;
	}
}
