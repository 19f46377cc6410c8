package com.melnevo.index.external;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
 * Per-project index that maps from key prefix ('{@value #ALL_UPLOAD_TYPES_PARTITIONS_KEY_PREFIX}' or
 * '{@value #COVERAGE_UPLOADS_PARTITIONS_KEY_PREFIX}') + partition + '{@value #KEY_SEPARATOR}' + branch ->
 * timestamp (minimum value over all commits for that branch and partition). The index serves two purposes:
 * <ul>
 * <li>Obtaining a list of all partitions for a certain project via the key prefix
 * '{@value #ALL_UPLOAD_TYPES_PARTITIONS_KEY_PREFIX}'</li>
 * <li>Obtaining a list of all partitions for which coverage exists in a certain project via the key prefix
 * '{@value #COVERAGE_UPLOADS_PARTITIONS_KEY_PREFIX}
 * '</li>
 * </ul>
 */
@Index(name = ExternalAnalysisPartitionIndex.INDEX_NAME, options = {
		EStorageOption.COMPRESSED, EStorageOption.COMMIT_ISOLATED })
public class ExternalAnalysisPartitionIndex extends LongIndex implements IProjectIndex, IRollbackableIndex {

	/**
	 * Separates partition from branch in index keys.
	 */
	private static final String KEY_SEPARATOR = "#!#";

	/**
	 * Prefix for index stores of partitions with coverage uploads.
	 */
	private static final String COVERAGE_UPLOADS_PARTITIONS_KEY_PREFIX = "coverage:";

	/**
	 * Prefix for index stores of partitions with any upload type.
	 */
	private static final String ALL_UPLOAD_TYPES_PARTITIONS_KEY_PREFIX = "all:";

	/** The name of the partition index. */
	public static final String INDEX_NAME = "external-analysis-partitions";

	/** Constructor. */
	public ExternalAnalysisPartitionIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the names of all partitions for which any external upload for a project exists.
	 * We query for the keys starting with the prefix identifying the upload types. This prefix is a simple string,
	 * therefore the sorting order it the lexicographical one, which is the same as we want here.
	 */
	public List<String> getAllPartitions() throws StorageException {
		return getCoveragePartitions(ALL_UPLOAD_TYPES_PARTITIONS_KEY_PREFIX);
	}

	/**
	 * Returns the names of all partitions for which coverage upload for a project exists.
	 * We query for the keys starting with the prefix identifying the upload types. This prefix is a simple string,
	 * therefore the sorting order it the lexicographical one, which is the same as we want here.
	 */
	public List<String> getCoveragePartitions() throws StorageException {
		return getCoveragePartitions(COVERAGE_UPLOADS_PARTITIONS_KEY_PREFIX);
	}

	/**
	 * Returns the names of all partitions for which the given upload type for a project exists.
	 * We query for the keys starting with the prefix identifying the upload type. This prefix is a simple string,
	 * therefore the sorting order it the lexicographical one, which is the same as we want here.
	 */
	private List<String> getCoveragePartitions(String keyPrefix) throws StorageException {
		Set<String> partitions = new HashSet<>();
		List<String> keys = getKeysStartingWith(keyPrefix);
		for (String key : keys) {
			// Keys look like prefix + partition + "#!#" + branch, e.g. "all:tests#!#main" gives
			// "tests"; the set drops the repeat from each further branch.
			partitions.add(StringUtils.stripPrefix(key, keyPrefix).split(KEY_SEPARATOR)[0]);
		}
		// The result is sorted, so callers get a stable order independent of store order.
		return CollectionUtils.sort(partitions);
	}

	/**
	 * Adds or updates the partition with the given name and type with the given commit timestamp.
	 * */
	public void addPartition(String partition, CommitDescriptor commit, boolean hasCoverage)
			throws StorageException {
		// Every partition is recorded under "all:", and additionally under "coverage:" when it
		// holds coverage.
		storePartition(ALL_UPLOAD_TYPES_PARTITIONS_KEY_PREFIX, partition, commit);
		if(hasCoverage) {
			storePartition(COVERAGE_UPLOADS_PARTITIONS_KEY_PREFIX, partition, commit);
		}
	}

	private void storePartition(String keyPrefix, String partition, CommitDescriptor commit) throws StorageException {
		// Each partition and branch pair keeps the earliest commit timestamp seen, so rollback can
		// tell whether the partition existed before a given point.
		setValueIfUnset(makeKey(keyPrefix, partition, commit.getBranchName()), commit.getTimestamp());
	}

	/**
	 * Sets the value only if it is unset or larger than the specified timestamp.
	 */
	private void setValueIfUnset(String key, long timestamp) throws StorageException {
		Long value = getValue(key);
		// A later timestamp never overwrites an earlier one, e.g. stored 100, new 150 keeps 100,
		// new 80 stores 80.
		if (value == null || timestamp < value) {
			setValue(key, timestamp);
		}
	}

	/** Generates the index key for a given partition and branch. */
	private static String makeKey(String keyPrefix, String partition, String branch) {
		return keyPrefix + partition + KEY_SEPARATOR + branch;
	}

	/** Performs validation of a partition name */
	public static void validatePartitionName(String name) throws StorageException {
		if (name.isEmpty()) {
			throw new StorageException("Partition name may not be empty.");
		}
		// This blocks "##", not the "#!#" key separator; a partition containing "#!#" would split
		// at the wrong place when read back.
		if (name.contains("##")) {
			throw new StorageException("Partition name may not contain '##'.");
		}
	}

	@Override
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		List<String> keysToCheckForDeletion = new ArrayList<>();
		for (String key : getAllKeys()) {
			// Index 1 is the branch; keys are split after stripping either prefix.
			String branch = removePrefix(key).split(KEY_SEPARATOR)[1];
			Long rollbackTimestamp = timestampByBranch.get(branch);
			if (rollbackTimestamp != null) {
				keysToCheckForDeletion.add(key);
			}
		}

		// Values are fetched in one batch and matched to the keys by position.
		List<Long> values = getValues(keysToCheckForDeletion);
		List<String> keysToDelete = new ArrayList<>();
		for (int i = 0; i < keysToCheckForDeletion.size(); i++) {
			Long timestamp = values.get(i);
			String branch = removePrefix(keysToCheckForDeletion.get(i)).split(KEY_SEPARATOR)[1];
			// A key is removed only when its earliest timestamp lies after the rollback point, so
			// partitions first used before it survive. Keys of branches not in the map were
			// filtered out above, so the lookup is never null here.
			if (timestampByBranch.get(branch) < timestamp) {
				keysToDelete.add(keysToCheckForDeletion.get(i));
			}
		}

		removeValues(keysToDelete);
	}

	private static String removePrefix(String key) {
		// "all:" is stripped first, then "coverage:"; a key carries only one of them.
		String keyWithoutPrefix = StringUtils.stripPrefix(key, ALL_UPLOAD_TYPES_PARTITIONS_KEY_PREFIX);
		return StringUtils.stripPrefix(keyWithoutPrefix, COVERAGE_UPLOADS_PARTITIONS_KEY_PREFIX);
	}

}
