package com.melnevo.index.external;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.LongIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Stores partition names associated with:
 *   <li> their uploaded coverage (key starts with <code>coverage:</code>)
 *   <li> any partition (key starts with <code>all:</code>)
 */
@Index(name = ExternalAnalysisPartitionIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.COMMIT_ISOLATED })
public class ExternalAnalysisPartitionIndex extends LongIndex implements IProjectIndex, IRollbackableIndex {

	/**
	 * Name of the index.
	 */
	public static final String INDEX_NAME = "external-analysis-partitions";

	/** Key prefix marking entries for the list of partitions with coverage. */
	private static final String COVERAGE_UPLOADS_PARTITIONS_KEY_PREFIX = "coverage:";

	/** Key prefix marking entries for the list of partitions containing all uploads. */
	private static final String ALL_UPLOAD_TYPES_PARTITIONS_KEY_PREFIX = "all:";

	/** Separator in keys to separate partition and branch name. */
	private static final String KEY_SEPARATOR = "#!#";

	/** Constructor. */
	public ExternalAnalysisPartitionIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the list of all partitions.
	 */
	public List<String> getAllPartitions() throws StorageException {
		return getCoveragePartitions(ALL_UPLOAD_TYPES_PARTITIONS_KEY_PREFIX);
	}

	/**
	 * Returns the list of partitions for which coverage has been uploaded.
	 */
	public List<String> getCoveragePartitions() throws StorageException {
		return getCoveragePartitions(COVERAGE_UPLOADS_PARTITIONS_KEY_PREFIX);
	}

	/**
	 * Returns the sorted list of partitions stored under the given key prefix.
	 */
	private List<String> getCoveragePartitions(String keyPrefix) throws StorageException {
		// A set is used because one partition has a key per branch; it collapses them into a
		// single name.
		Set<String> partitions = new HashSet<>();
		List<String> keys = getKeysStartingWith(keyPrefix);
		for (String key : keys) {
			// Takes the text before the first separator, so a partition name containing "#!#"
			// would be cut short.
			partitions.add(StringUtils.stripPrefix(key, keyPrefix).split(KEY_SEPARATOR)[0]);
		}
		return CollectionUtils.sort(partitions);
	}

	/**
	 * Adds a partition to the index.
	 *
	 * @param hasCoverage Whether the data in the upload contains coverage
	 */
	public void addPartition(String partition, CommitDescriptor commit, boolean hasCoverage) throws StorageException {
		// Every partition is recorded under "all:"; coverage partitions are additionally recorded
		// under "coverage:".
		storePartition(ALL_UPLOAD_TYPES_PARTITIONS_KEY_PREFIX, partition, commit);
		if (hasCoverage) {
			storePartition(COVERAGE_UPLOADS_PARTITIONS_KEY_PREFIX, partition, commit);
		}
	}

	private void storePartition(String keyPrefix, String partition, CommitDescriptor commit) throws StorageException {
		// One key per prefix, partition and branch, e.g. "coverage:unit#!#main".
		setValueIfUnset(makeKey(keyPrefix, partition, commit.getBranchName()), commit.getTimestamp());
	}

	/**
	 * Sets the value of the given key to the given timestamp if the key is not yet
	 * set or to the timestamp before its current value if it is already set.
	 */
	private void setValueIfUnset(String key, long timestamp) throws StorageException {
		Long value = getValue(key);
		// Keeps the earliest commit timestamp seen for the key, so adding the same partition again
		// at a later commit leaves the stored value unchanged.
		if (value == null || timestamp < value) {
			setValue(key, timestamp);
		}
	}

	/**
	 * Create the key for a partition.
	 */
	private static String makeKey(String keyPrefix, String partition, String branch) {
		return keyPrefix + partition + KEY_SEPARATOR + branch;
	}

	/**
	 * Checks that a partition name is valid.
	 */
	public static void validatePartitionName(String name) throws StorageException {
		// Throws on an empty name; a null name would throw NullPointerException here.
		if (name.isEmpty()) {
			throw new StorageException("Partition name may not be empty.");
		}
		if (name.contains("##")) {
			throw new StorageException("Partition name may not contain '##'.");
		}
	}

	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		List<String> keysToCheckForDeletion = new ArrayList<>();

		for (String key : getAllKeys()) {
			// Index 1 assumes the key holds exactly partition, separator, branch; a branch name
			// containing "#!#" would be truncated.
			String branch = removePrefix(key).split(KEY_SEPARATOR)[1];
			Long rollbackTimestamp = timestampByBranch.get(branch);

			if (rollbackTimestamp != null) {
				keysToCheckForDeletion.add(key);
			}
		}

		// Values are fetched in one batch and are expected in the same order as the keys, since
		// the next loop pairs them by index.
		List<Long> values = getValues(keysToCheckForDeletion);

		List<String> keysToDelete = new ArrayList<>();

		for (int i = 0; i < keysToCheckForDeletion.size(); i++) {
			Long timestamp = values.get(i);
			String branch = removePrefix(keysToCheckForDeletion.get(i)).split(KEY_SEPARATOR)[1];

			// Keys whose earliest timestamp is strictly after the rollback point are removed; one
			// recorded exactly at the rollback timestamp survives. Unboxing cannot fail, because
			// only keys whose branch has a rollback timestamp were collected.
			if (timestampByBranch.get(branch) < timestamp) {
				keysToDelete.add(keysToCheckForDeletion.get(i));
			}
		}

		removeValues(keysToDelete);
	}

	/**
	 * Removes the key prefix from the given key. This simplifies parsing of the key for branch name and key: <code>{@value ALL_UPLOAD_TYPES_PARTITIONS_KEY_PREFIX}</code> or <code>{@value COVERAGE_UPLOADS_PARTITIONS_KEY_PREFIX}</code>
	 */
	private static String removePrefix(String key) {
		// Strips whichever of the two prefixes is present; a key carries only one of them.
		String keyWithoutPrefix = StringUtils.stripPrefix(key, ALL_UPLOAD_TYPES_PARTITIONS_KEY_PREFIX);
		return StringUtils.stripPrefix(keyWithoutPrefix, COVERAGE_UPLOADS_PARTITIONS_KEY_PREFIX);
	}
}
