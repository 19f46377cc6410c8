package com.melnevo.index.testcoverage;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

/**
 * Stores the information, for which file which test (test case id) covered which lines. Uses the uniform path as key,
 * and every test case generates exactly one partition.
 */
@Index(name = LineCoverageIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class LineCoverageIndex extends CoverageIndexBase<LineCoverageInfo> {

	/** The name of this index */
	public static final String INDEX_NAME = "line-coverage";

	/** Create new index storing objects in {@code store}. */
	public LineCoverageIndex(IStore store) {
		super(store);
	}

	/**
	 * Retrieves the coverage infos for all given keys in one batch. Keys without coverage info are omitted.
	 */
	public Map<PartitionAndPath, LineCoverageInfo> getCoverageInfos(List<PartitionAndPath> rawKeys)
			throws StorageException {
		Map<PartitionAndPath, LineCoverageInfo> infos = new HashMap<>();
		// The store returns values in key order, so the result at index i belongs to the key at
		// index i.
		List<byte[]> serializedData = store.getWithStrings(getRawKeys(rawKeys));
		for (int i = 0; i < rawKeys.size(); i++) {
			// Deserialization can give null for keys without data; those keys are left out of the
			// map, not mapped to null.
			LineCoverageInfo info = StorageUtils.deserialize(serializedData.get(i));
			if (info != null) {
				infos.put(rawKeys.get(i), info);
			}
		}
		return infos;
	}

	/**
	 * Removes coverage information for all (test case ID, path) coordinates in
	 * {@code partitionAndPathsWithCoverageRemoved}.
	 */
	public void removeCoverage(Collection<PartitionAndPath> partitionAndPathsWithCoverageRemoved)
			throws StorageException {
		super.removeValues(partitionAndPathsWithCoverageRemoved);
	}

}
