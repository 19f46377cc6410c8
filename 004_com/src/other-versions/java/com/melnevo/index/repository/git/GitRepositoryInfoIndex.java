package com.melnevo.index.repository.git;

import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index to store information about git repositories.
 */
@Index(name = "(dynamic)",
        options = {EStorageOption.COMPRESSED, EStorageOption.BACKUP})
public class GitRepositoryInfoIndex extends ProjectIndexWithDynamicNameBase implements IRollbackableIndex {

	/** The base name of this index. */
	public static final String BASE_NAME = "git-repository-infos";

	/** Used to get the branch name the commit was made on. */
	private static final String BRANCHNAME_BY_COMMIT_NAME_KEY = "branch-names";

	/** Stores a timestamp for the most recent instant the gc was called. */
	private static final String LAST_GC_CALL_INSTANT_KEY = "last-gc-call";

	/** Root node before the first fetch is started. */
	private static final String PRE_START_ROOT_NODE_KEY = "pre-start-root-node";

	/**
	 * Every time we expand the full commit tree, set this to false. When new
	 * shallow commits are discovered, set this to true. We then know if we need
	 * to do a full expand of the commit tree.
	 */
	private static final String COMMIT_TREE_EXPANSION_NEEDED_KEY = "commit-tree-expansion-needed";

	/**
	 * Stores MD5 sums of the refs. This is used to avoid duplicate work when
	 * nothing has changed in the refs.
	 */
	private static final String REFS_MD5_KEY = "refs-md5";

	/** Stores a timestamp for the most recent instant the commit tree was expanded */
	private static final String LAST_COMMIT_TREE_EXPANSION = "commit-tree-last-expanded";



	/** Used to compare the default branch */
	private static final String DEFAULT_BRANCH_KEY = "default-branch-name";

	/** Stores the nodes which have been checked for huge diff. */
	private static final String NODES_SAFE_TO_PROCESS = "nodes-safe-to-process";

	/**
	 * Cached map from commit names to branch names.
	 */
	private Map<String, String> branchNamesByCommitName;

	/** Constructor */
	public GitRepositoryInfoIndex(IStore store) {
		super(store);
	}

	/** Get the map containing the branch names by the last commit name */
	public Map<String, String> getBranchNamesByCommitName() throws StorageException {
		// The map is cached after the first read; callers share this instance, so changes to it
		// are visible to later calls until the next persist clears the cache.
		if (branchNamesByCommitName != null) {
			return branchNamesByCommitName;
		}
		// Deserializing a missing key is expected to yield null, which is why the empty-map
		// fallback follows.
		branchNamesByCommitName = StorageUtils.<Map<String, String>>deserialize(
				store.getWithString(BRANCHNAME_BY_COMMIT_NAME_KEY));
		if (branchNamesByCommitName == null) {
			branchNamesByCommitName = new HashMap<>();
		}
		return branchNamesByCommitName;
	}

	/**
	 * Update the map {@link #branchNamesByCommitName
	 * branchNamesByCommitName} with the given value
	 */
	public void persistBranchNamesByCommitName(Map<String, String> branchNamesByCommitName)
			throws StorageException {
		// A copy is serialized so the stored value is a plain HashMap regardless of the map type
		// the caller passes.
		store.putWithString(BRANCHNAME_BY_COMMIT_NAME_KEY, StorageUtils.serialize(new HashMap<>(branchNamesByCommitName)));
		// The cache is dropped rather than replaced, so the next read reloads exactly what was
		// written.
		this.branchNamesByCommitName = null;
	}

	/**
	 * Get the last time the gc was called. If its not stored return empty
	 * optional
	 */
	public Optional<Instant> getLastGarbageCollectionInstant() throws StorageException {
		byte[] value = store.getWithString(LAST_GC_CALL_INSTANT_KEY);
		if (value == null) {
			return Optional.empty();
		}

		// The value is the epoch milliseconds written by storeGarbageCollectionTimestamp, so
		// precision below a millisecond is lost.
		return Optional.of(Instant.ofEpochMilli(ByteArrayUtils.byteArrayToLong(value)));
	}

	/**
	 * Update the timestamp of the most recent time the gc was called to the
	 * given timestamp
	 */
	public void storeGarbageCollectionTimestamp(Instant instant) throws StorageException {
		store.putWithString(LAST_GC_CALL_INSTANT_KEY, ByteArrayUtils.longToByteArray(instant.toEpochMilli()));
	}

	/**
	 * Get the sha1 of the first git commit. If it's not stored return an empty optional
	 */
	public Optional<String> getPreStartRootNode() throws StorageException {
		byte[] value = store.getWithString(PRE_START_ROOT_NODE_KEY);
		if (value == null) {
			return Optional.empty();
		}

		return Optional.of(StringUtils.bytesToString(value));
	}

	/**
	 * Update the sha1 of the first commit
	 */
	public void storePreStartRootNode(String commitHash) throws StorageException {
		store.putWithString(PRE_START_ROOT_NODE_KEY, StringUtils.stringToBytes(commitHash));
	}

	/**
	 * Delete the sha1 of the first commit
	 */
	public void removePreStartRootNode() throws StorageException {
		store.removeWithString(PRE_START_ROOT_NODE_KEY);
	}

	/**
	 * Creates the name of this index by adding the given repository identifier
	 * to the {@value #BASE_NAME}.
	 */
	public static String createIndexName(String repositoryIdentifier) {
		return repositoryIdentifier +"-"+ BASE_NAME;
	}

	// Stores the flag that tells whether the commit tree must be fully expanded on the next run.
	public void setCommitTreeExpansionNeeded(boolean expansionNeeded) throws StorageException {
		store.putWithString(COMMIT_TREE_EXPANSION_NEEDED_KEY, StorageUtils.serialize(expansionNeeded));
	}

	// Returns true when no flag has been stored yet, so a fresh or rolled-back index always
	// triggers a full expansion.
	public boolean isCommitTreeExpansionNeeded() throws StorageException {
		Boolean expansionNeeded = StorageUtils.deserialize(
				store.getWithString(COMMIT_TREE_EXPANSION_NEEDED_KEY));
		return Optional.ofNullable(expansionNeeded).orElse(true);
	}

	// Stored as epoch milliseconds in the same long encoding as the gc timestamp.
	public void setLastCommitTreeExpansion(Instant lastCommitTreeExpansion)  throws StorageException {
		store.putWithString(LAST_COMMIT_TREE_EXPANSION,
				ByteArrayUtils.longToByteArray(lastCommitTreeExpansion.toEpochMilli()));
	}

	// Empty when no expansion has been recorded yet.
	public Optional<Instant> getLastCommitTreeExpansion() throws StorageException {
		byte[] value = store.getWithString(LAST_COMMIT_TREE_EXPANSION);

		return Optional.ofNullable(value)
				.map(ByteArrayUtils::byteArrayToLong)
				.map(Instant::ofEpochMilli);
	}

	/** Sets the previous default branch name */
	public void setPreviousDefaultBranchName(String defaultBranch) throws StorageException {
		store.putWithString(DEFAULT_BRANCH_KEY, StringUtils.stringToBytes(defaultBranch));
	}

	/** Returns the previous default branch name. */
	public Optional<String> getPreviousDefaultBranchName() throws StorageException {
		// Empty when no previous default branch has been stored.
		return Optional.ofNullable(StringUtils.bytesToString(store.getWithString(DEFAULT_BRANCH_KEY)));
	}

	// An empty prefix matches every key, so this removes all entries of this index, including the
	// cached branch map's backing data.
	public void clearStore() throws StorageException {
		store.removeByPrefix("");
		branchNamesByCommitName = null;
	}

	/** Persist the local MD5 sums of the refs. */
	public void setRefsMD5(byte[] md5) throws StorageException {
		store.putWithString(REFS_MD5_KEY, md5);
	}

	/**
	 * Get the MD5 sums of the refs which were in the index at the previous
	 * calculation. If no such entry exists, returns null.
	 */
	public byte[] getRefsMD5() throws StorageException {
		// Compared against the current refs digest to skip work when the refs are unchanged.
		return store.getWithString(REFS_MD5_KEY);
	}

	/** Persists the nodes which have been checked for huge diff */
	public void setNodesSafeToProcess(HashSet<String> nodesCheckedForHugeDiff)
			throws StorageException {
		store.putWithString(NODES_SAFE_TO_PROCESS, StorageUtils.serialize(nodesCheckedForHugeDiff));
	}

	/** Gets the nodes which have been checked for huge diff */
	public HashSet<String> getNodesSafeToProcess() throws StorageException {
		byte[] value = store.getWithString(NODES_SAFE_TO_PROCESS);
		if (value == null) {
			return new HashSet<>();
		}
		return StorageUtils.deserialize(value);
	}

	// Only the expansion flag and the refs digest are removed; afterwards expansion is reported as
	// needed and the refs no longer match, so the next run redoes the full work. Other keys
	// survive the rollback.
	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {

		List<String> keysToDelete = Arrays.asList(COMMIT_TREE_EXPANSION_NEEDED_KEY, REFS_MD5_KEY);
		store.removeWithStrings(keysToDelete);
	}
}
