/*
 * Builds test gap data for an explicit list of files. fetchData looks up the method infos of
 * exactly those paths and fetches their test timestamps in the configured partitions. It then
 * hands both to DataRetrieverUtils, which drops trivial and test-code methods and keeps the newest
 * test timestamp per method, or -1 when there is none. When a source-to-architecture path map was
 * given, the resulting method paths are then rewritten through it.
 */
package com.melnevo.index.testgap.index;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.AssociatedMethodTimestamp;
import com.melnevo.index.testgap.TgaDataRetrieverIndexes;
import com.melnevo.index.testgap.index.UnassessedTestGapData.UnassessedMethodData;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Retrieves test gap data for a given list of files and partitions. Files have
 * to be identified by their uniform path.
 */
public class FileListDataRetriever implements ITgaDataRetriever {

	private final List<String> uniformPaths;

	private final List<String> partitions;

	private final CrossAnnotator crossAnnotator;
	
	private final TgaDataRetrieverIndexes dataRetrieverIndexes;
	
	/**
	 * Optional; when null, fetchData skips the path rewrite at its end.
	 */
	private final Map<String, String> sourceToArchitecturePathMap;

	public FileListDataRetriever(List<String> uniformPaths, List<String> partitions, TgaDataRetrieverIndexes dataRetrieverIndexes, CrossAnnotator crossAnnotator, Map<String, String> sourceToArchitecturePathMap) {
		this.uniformPaths = uniformPaths;
		this.partitions = partitions;
		this.dataRetrieverIndexes = dataRetrieverIndexes;
		this.crossAnnotator = crossAnnotator;
		this.sourceToArchitecturePathMap = sourceToArchitecturePathMap;
	}

	@Override
	public UnassessedTestGapData fetchData() throws StorageException {
		List<AssociatedMethodInfo> methodInfos = dataRetrieverIndexes.getMethodInfoIndex()
				.getAssociatedMethodInfosForExactPathsWithCrossAnnotationInfo(uniformPaths);

		// The lookup is restricted to the locations just found, and the partition-to-last-update
		// map is passed along with it.
		List<AssociatedMethodTimestamp> testInfos = dataRetrieverIndexes.getMethodLastTestedIndex()
				.getTestInfosForPartitionsAndPathsAndMethodLocations(partitions,
						CollectionUtils.mapToSet(methodInfos, AssociatedMethodInfo::getLocation),
						dataRetrieverIndexes.getPartitionLastUpdateIndex().getPartitionToLastUpdateMap());

		// This call removes trivial and test-code methods from methodInfos itself, so the list is
		// changed after it returns.
		UnassessedTestGapData unassessedTestGapData = DataRetrieverUtils.createUnassessedTestGapData(methodInfos, testInfos,
				crossAnnotator, dataRetrieverIndexes.getExtendedResourceTypeIndex());
		
		if (sourceToArchitecturePathMap == null) {
			return unassessedTestGapData;
		}
		
		// The data and the map go to ArchitecturePathDataRetriever, and the returned list is
		// wrapped in a new data object instead of the old one being changed.
		List<UnassessedMethodData> methodsWithArchitecturePaths =
				ArchitecturePathDataRetriever.changeUniformPathBackToArchitecturePath(unassessedTestGapData, sourceToArchitecturePathMap);
		return new UnassessedTestGapData(methodsWithArchitecturePaths);
	}
}
