/*
 * Stores one LineCoverageInfo per partition and uniform path under the name "line-coverage",
 * compressed and branched. It inherits the typed get, set and remove operations. It adds a bulk
 * lookup keyed by PartitionAndPath that reads raw bytes from the store and deserializes them.
 */
package com.melnevo.index.testcoverage;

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

@Index(name = LineCoverageIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class LineCoverageIndex extends CoverageIndexBase<LineCoverageInfo> {

	/** The name of the line coverage index. */
	public static final String INDEX_NAME = "line-coverage";

	/** Constructor. */
	public LineCoverageIndex(IStore store) {
		super(store);
	}

	/** Get multiple coverage infos. */
	public Map<PartitionAndPath, LineCoverageInfo> getCoverageInfos(List<PartitionAndPath> rawKeys)
			throws StorageException {
		Map<PartitionAndPath, LineCoverageInfo> infos = new HashMap<>();
		// The loop pairs keys and results by position, so it relies on the store returning one
		// entry per key in the same order.
		List<byte[]> serializedData = store.getWithStrings(getRawKeys(rawKeys));
		for (int i = 0; i < rawKeys.size(); ++i) {
			LineCoverageInfo info = StorageUtils.deserialize(serializedData.get(i));
			// A null info is skipped, so the map can have fewer entries than the keys passed in.
			// Duplicate keys collapse into one entry.
			if (info != null) {
				infos.put(rawKeys.get(i), info);
			}
		}
		return infos;
	}
}
