/*
 * Builds test gap data for all methods found under one path prefix. fetchData loads their method
 * infos and fetches their test timestamps in the configured partitions. It passes both to
 * DataRetrieverUtils, which drops trivial and test-code methods and keeps each method's newest
 * test timestamp, or -1.
 */
package com.melnevo.index.testgap.index;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.AssociatedMethodTimestamp;
import com.melnevo.index.testgap.TgaDataRetrieverIndexes;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Retrieves test gap data from the given path prefix within the partitions.
 */
public class UniformPathDataRetriever implements ITgaDataRetriever {

	/**
	 * Used as a path prefix, not as an exact path.
	 */
	private final String uniformPath;

	private final List<String> partitions;

	private final CrossAnnotator crossAnnotator;
	private final TgaDataRetrieverIndexes dataRetrieverIndexes;

	public UniformPathDataRetriever(String uniformPath, List<String> partitions, TgaDataRetrieverIndexes dataRetrieverIndexes,
									CrossAnnotator crossAnnotator) {
		this.uniformPath = uniformPath;
		this.partitions = partitions;
		this.dataRetrieverIndexes = dataRetrieverIndexes;
		this.crossAnnotator = crossAnnotator;
	}

	@Override
	public UnassessedTestGapData fetchData() throws StorageException {
		List<AssociatedMethodInfo> methodInfos = dataRetrieverIndexes.getMethodInfoIndex()
				.getMethodInfosForPathPrefix(uniformPath);

		List<AssociatedMethodTimestamp> testInfos = dataRetrieverIndexes.getMethodLastTestedIndex()
				.getTestInfosForPartitionsAndPathsAndMethodLocations(partitions,
						CollectionUtils.mapToSet(methodInfos, AssociatedMethodInfo::getLocation),
						dataRetrieverIndexes.getPartitionLastUpdateIndex().getPartitionToLastUpdateMap());

		// This call filters the methodInfos list in place before building the result.
		return DataRetrieverUtils.createUnassessedTestGapData(methodInfos, testInfos, crossAnnotator,
				dataRetrieverIndexes.getExtendedResourceTypeIndex());
	}

}
