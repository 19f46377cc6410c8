package com.melnevo.index.merge_request;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.repository.ResultListCallback;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Interface to the merge-request index which contains all merge requests in the project that we are aware of. */
@Index(name = MergeRequestIndex.NAME, options = EStorageOption.NO_ROLLBACK)
public class MergeRequestIndex extends IndexBase implements IProjectIndex {

	/** The name of the index */
	public static final String NAME = "merge-requests";

	/** A string that is only used internally on the key to separate the repository name from the merge request id. */
	private static final String SEPARATOR = "#";

	/** Prefix for all commit hashes to merge requests. */
	private static final String COMMIT_TO_MERGEREQUEST_PREFIX = "c2m:";

	/** Prefix for all merge request ids to commit hashes. */
	private static final String MERGEREQUEST_TO_COMMIT_PREFIX = "m2c:";

	/** {@link IndexBase#IndexBase(IStore)}. */
	public MergeRequestIndex(IStore store) {
		super(store);
	}

	/** Returns the merge request based on the headCommit. */
	public Optional<MergeRequest> getMergeRequest(String headCommit) throws StorageException {
		// Merge requests are stored under their head commit, so this finds only a request whose
		// current source head is exactly this hash.
		byte[] value = store.getWithString(createCommitHashKey(headCommit));
		return Optional.ofNullable(StorageUtils.deserialize(value));
	}

	/** Returns the merge request with the given id. */
	public Optional<MergeRequest> getMergeRequest(MergeRequestIdentifier identifier) throws StorageException {
		// The lookup uses two steps, from id to head commit and then from commit to merge request,
		// because the request itself is stored only under the commit key.
		Optional<String> commit = getHeadCommitForMergeRequest(identifier);
		if (commit.isPresent()) {
			return getMergeRequest(commit.get());
		}
		return Optional.empty();
	}

	/** Returns a list of all merge requests stored. */
	public List<MergeRequest> getAllMergeRequests() throws StorageException {
		ResultListCallback<MergeRequest> result = new ResultListCallback<>();
		// This scans only the commit-keyed entries, which hold the serialized merge requests; the
		// id-keyed entries store only commit hashes.
		store.scan(COMMIT_TO_MERGEREQUEST_PREFIX, result);
		return result.getResultOrThrowException();
	}

	/** Returns the head commit stored for the merge request with the given id, if any. */
	public Optional<String> getHeadCommitForMergeRequest(MergeRequestIdentifier identifier) throws StorageException {
		byte[] value = store.getWithString(createMergeRequestKey(identifier));
		return Optional.ofNullable(StringUtils.bytesToString(value));
	}

	/**
	 * Reassociate the merge request by storing the given merge request under its current head commit. Returns whether
	 * the stored merge request is new or has changed.
	 */
	public boolean reassociateMergeRequest(MergeRequest mergeRequest) throws StorageException {
		Optional<String> existingCommit = getHeadCommitForMergeRequest(mergeRequest.identifier);

		MergeRequest existingMergeRequest = null;
		if (existingCommit.isPresent()) {
			String commitHashKey = createCommitHashKey(existingCommit.get());
			// The old value is read before removal so the caller can tell whether anything
			// changed.
			existingMergeRequest = StorageUtils.deserialize(store.getWithString(commitHashKey));

			// make sure there is no duplicate left to keep an 1:1 relation between commit hash and merge request.
			store.removeWithString(commitHashKey);
		}

		PairList<String, byte[]> keysValues = new PairList<>();
		String headCommit = mergeRequest.sourceHead;
		keysValues.add(createMergeRequestKey(mergeRequest.identifier), StringUtils.stringToBytes(headCommit));
		keysValues.add(createCommitHashKey(headCommit), StorageUtils.serialize(mergeRequest));
		// Both mappings are written in one call, so the id key and the commit key point at each
		// other.
		store.putWithStrings(keysValues);
		// Returns true for a first-time store and for any change reported by MergeRequest.equals,
		// including a new head commit.
		return (existingMergeRequest == null || !existingMergeRequest.equals(mergeRequest));
	}

	/** Removes the merge request with the given id. Also removes the commit-id reference. */
	public void removeMergeRequest(MergeRequestIdentifier identifier) throws StorageException {
		Optional<String> existingCommit = getHeadCommitForMergeRequest(identifier);
		if (existingCommit.isPresent()) {
			// If the id has no stored commit, nothing is removed, so an orphaned commit entry for
			// this request would remain.
			store.removeWithStrings(Arrays.asList(createMergeRequestKey(identifier),
					createCommitHashKey(existingCommit.get())));
		}
	}

	/**
	 * Converts the repository name to lowercase and removes the /repos/ path element, so that differently written
	 * names of the same repository map to the same key.
	 */
	public static String sanitizeRepositoryName(String repositoryName) {
		// For example, "Org/Repos/App" becomes "org/app". Only the id key is normalized; the
		// commit key and the delta index key are not.
		return repositoryName.toLowerCase().replace("/repos/", "/");
	}

	/**
	 * Creates the key under which a merge request id is mapped to its head commit hash. The repository name is
	 * normalized with {@link #sanitizeRepositoryName(String)}.
	 */
	private static String createMergeRequestKey(MergeRequestIdentifier identifier) {
		// With repository "org/app" and id 7, the key is "m2c:org/app#7". A "#" inside the
		// repository name could make two keys equal.
		return MERGEREQUEST_TO_COMMIT_PREFIX + sanitizeRepositoryName(identifier.repositoryName) + SEPARATOR
				+ identifier.id;
	}

	/**
	 * Creates the key that maps a commit hash to a merge request.
	 */
	private static String createCommitHashKey(String commitHash) {
		return COMMIT_TO_MERGEREQUEST_PREFIX + commitHash;
	}
}
