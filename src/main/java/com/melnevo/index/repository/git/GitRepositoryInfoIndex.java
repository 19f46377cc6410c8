package com.melnevo.index.repository.git;

import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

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
 * An index to store information for a git repository, e.g. enough
 * information to produce a consistent commit id to branchName mapping and a dirty
 * bit to store whether a full commit tree expansion is needed.
 */
@Index(name = "(dynamic)", options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP })
public class GitRepositoryInfoIndex extends ProjectIndexWithDynamicNameBase implements IRollbackableIndex {

	/**
	 * The base index name. Must be renamed such that there is one index containing
	 * the git repository infos for each git repository (in case we have multiple for a
	 * single melnevo project).
	 */
	public static final String BASE_NAME = "git-repository-infos";

	/** The store key for the branchNames by commit name */
	private static final String BRANCHNAME_BY_COMMIT_NAME_KEY = "branch-names";

	/** The store key for the last time we finished garbage collection and cache cleaning. */
	private static final String LAST_GC_CALL_INSTANT_KEY = "last-gc-call";

	/** The store key for the pre-start state */
	private static final String PRE_START_ROOT_NODE_KEY = "pre-start-root-node";

	/** The store key for the expansion dirty bit of the commits tree */
	private static final String COMMIT_TREE_EXPANSION_NEEDED_KEY = "commit-tree-expansion-needed";

	/** The store key for the md5 of all refs in branchNamesByCommitName Map */
	private static final String REFS_MD5_KEY = "refs-md5";

	/** The store key for the last commit tree expansion */
	private static final String LAST_COMMIT_TREE_EXPANSION = "commit-tree-last-expanded";

	/** The store key for the default branch name */
	private static final String DEFAULT_BRANCH_KEY = "default-branch-name";

	/** An in memory cache for the branch names by commit name. */
	private Map<String, String> branchNamesByCommitName;

	/**
	 * Constructor
	 */
	public GitRepositoryInfoIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the branch names by commit name, loading them from the store if
	 * they aren't cached yet.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, String> getBranchNamesByCommitName() throws StorageException {
		if (branchNamesByCommitName != null) {
			return branchNamesByCommitName;
		}

		branchNamesByCommitName = (Map<String, String>) StorageUtils.deserialize(store.getWithString(BRANCHNAME_BY_COMMIT_NAME_KEY));
		if (branchNamesByCommitName == null) {
			branchNamesByCommitName = new HashMap<>();
		}

		return branchNamesByCommitName;
	}

	/**
	 * Stores the given commitName to branchName mapping.
	 */
	public void persistBranchNamesByCommitName(Map<String, String> branchNamesByCommitName) throws StorageException {
		store.putWithString(BRANCHNAME_BY_COMMIT_NAME_KEY, StorageUtils.serialize(new HashMap<>(branchNamesByCommitName)));
		this.branchNamesByCommitName = null;
	}

	/**
	 * Retrieves the last time we finished a garbage collection from the store.
	 */
	public Optional<Instant> getLastGarbageCollectionInstant() throws StorageException {
		byte[] value = store.getWithString(LAST_GC_CALL_INSTANT_KEY);
		if (value == null) {
			return Optional.empty();
		}
		return Optional.of(Instant.ofEpochMilli(ByteArrayUtils.byteArrayToLong(value)));
	}

	/**
	 * Stores that we finished a garbage collection the given instant.
	 */
	public void storeGarbageCollectionTimestamp(Instant instant) throws StorageException {
		store.putWithString(LAST_GC_CALL_INSTANT_KEY, ByteArrayUtils.longToByteArray(instant.toEpochMilli()));
	}

	/**
	 * @see #PRE_START_ROOT_NODE_KEY
	 */
	public Optional<String> getPreStartRootNode() throws StorageException {
		byte[] value = store.getWithString(PRE_START_ROOT_NODE_KEY);
		if (value == null) {
			return Optional.empty();
		}
		return Optional.of(StringUtils.bytesToString(value));
	}

	/**
	 * @see #PRE_START_ROOT_NODE_KEY
	 */
	public void storePreStartRootNode(String commitHash) throws StorageException {
		store.putWithString(PRE_START_ROOT_NODE_KEY, StringUtils.stringToBytes(commitHash));
	}

	/**
	 * @see #PRE_START_ROOT_NODE_KEY
	 */
	public void removePreStartRootNode() throws StorageException {
		store.removeWithString(PRE_START_ROOT_NODE_KEY);
	}

	/**
	 * Creates the index name for a certain git repository, identified by its
	 * internal ID.
	 */
	public static String createIndexName(String repositoryIdentifier) {
		return repositoryIdentifier + "-" + BASE_NAME;
	}

	/**
	 * Sets the dirty bit for {@link #COMMIT_TREE_EXPANSION_NEEDED_KEY}.
	 */
	public void setCommitTreeExpansionNeeded(boolean expansionNeeded) throws StorageException {
		store.putWithString(COMMIT_TREE_EXPANSION_NEEDED_KEY, StorageUtils.serialize(expansionNeeded));
	}

	/**
	 * Determines whether a full commit tree expansion is needed based on the dirty
	 * bit {@link #COMMIT_TREE_EXPANSION_NEEDED_KEY}.
	 */
	public boolean isCommitTreeExpansionNeeded() throws StorageException {
		Boolean expansionNeeded = (Boolean) StorageUtils.deserialize(store.getWithString(COMMIT_TREE_EXPANSION_NEEDED_KEY));
		return Optional.ofNullable(expansionNeeded).orElse(true);
	}

	/**
	 * Stores a timestamp of the last full commit tree expansion.
	 */
	public void setLastCommitTreeExpansion(Instant lastCommitTreeExpansion) throws StorageException {
		store.putWithString(LAST_COMMIT_TREE_EXPANSION, ByteArrayUtils.longToByteArray(lastCommitTreeExpansion.toEpochMilli()));
	}

	/**
	 * @return the {@link Instant} of the last time it has been attempted to fully expand commit trees.
	 * If there are no instants stored on disk then {@link Optional#empty()} is returned.
	 */
	public Optional<Instant> getLastCommitTreeExpansion() throws StorageException {
		byte[] value = store.getWithString(LAST_COMMIT_TREE_EXPANSION);
		return Optional.ofNullable(value).map(ByteArrayUtils::byteArrayToLong).map(Instant::ofEpochMilli);
	}

	/** Stores the previous default branch name. */
	public void setPreviousDefaultBranchName(String defaultBranch) throws StorageException {
		store.putWithString(DEFAULT_BRANCH_KEY, StringUtils.stringToBytes(defaultBranch));
	}

	/** Returns the last used default branch name. */
	public Optional<String> getPreviousDefaultBranchName() throws StorageException {
		return Optional.ofNullable(StringUtils.bytesToString(store.getWithString(DEFAULT_BRANCH_KEY)));
	}

	/** completely clears the {@link #store}. */
	public void clearStore() throws StorageException {
		store.removeByPrefix("");
		branchNamesByCommitName = null;
	}

	/** Stores the md5 over all refs stored in {@link #branchNamesByCommitName}. */
	public void setRefsMD5(byte[] md5) throws StorageException {
		store.putWithString(REFS_MD5_KEY, md5);
	}

	/** Returns the md5 over all refs stored in {@link #branchNamesByCommitName}. */
	public byte[] getRefsMD5() throws StorageException {
		return store.getWithString(REFS_MD5_KEY);
	}
	
	@Override
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		store.removeWithStrings(Arrays.asList(new String[] { COMMIT_TREE_EXPANSION_NEEDED_KEY, REFS_MD5_KEY }));
	}
}
