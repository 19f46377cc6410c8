package com.melnevo.index.testgap.trend;

import com.melnevo.index.testgap.MethodLocation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The adjuster of trends about an architecture element: only the files mapped below the element count. The baseline
 * data of the trend holds the methods under their architecture paths, recalculated files hold them under their
 * source paths; the adjuster replaces the former by the latter when a file is recalculated.
 */
class ArchitectureTgaTrendAdjuster implements IArchitectureTgaTrendAdjuster {

	/** The architecture path of each source file mapped below the element. */
	private final Map<String, String> sourceToArchitecturePath;

	/** The cache of the trend. */
	private final TgaTrendDataCache trendDataCache;

	/** Constructor. */
	ArchitectureTgaTrendAdjuster(String architecturePath, MetricsToArchitectureMetricsMappingIndex mappingIndex,
			TgaTrendDataCache trendDataCache) throws StorageException {
		// Keys are source paths and values are architecture paths. The mapping is read once here,
		// so this instance does not see later changes to the architecture.
		this.sourceToArchitecturePath = ArchitectureMetricsUtils.getRecursivePathMappings(mappingIndex,
				architecturePath);
		this.trendDataCache = trendDataCache;
	}

	@Override
	public Set<MethodLocation> filterTouchedMethodsThatNeedNoUpdate(Set<MethodLocation> newlyCoveredMethods) {
		Set<String> knownPaths = trendDataCache.getKnownUniformPaths();
		Set<MethodLocation> result = new HashSet<>();
		for (MethodLocation method : newlyCoveredMethods) {
			// Methods in files that are not mapped below the element do not count for this trend
			// and are dropped.
			String architecturePath = sourceToArchitecturePath.get(method.getUniformPath());
			if (architecturePath == null) {
				continue;
			}
			// If the cache knows the file only under its architecture path, the file has not been
			// recalculated yet, so the method is translated to the path the baseline data uses.
			if (!knownPaths.contains(method.getUniformPath()) && knownPaths.contains(architecturePath)) {
				result.add(new MethodLocation(architecturePath, method.getRegion()));
			} else {
				result.add(method);
			}
		}
		return result;
	}

	@Override
	public List<String> adjustFilesThatNeedToBeRecalculated(List<String> touchedFiles) {
		List<String> result = new ArrayList<>();
		List<String> replacedArchitecturePaths = new ArrayList<>();
		for (String file : touchedFiles) {
			String architecturePath = sourceToArchitecturePath.get(file);
			if (architecturePath != null) {
				result.add(file);
				replacedArchitecturePaths.add(architecturePath);
			}
		}
		// The architecture-path entries are dropped so that the recalculated data under the source
		// path replaces them, and the cache does not hold the file under both paths.
		trendDataCache.invalidateFiles(replacedArchitecturePaths);
		return result;
	}

	@Override
	public void invalidateFilesRemovedFromTheArchitecture() {
		List<String> removed = new ArrayList<>();
		for (String path : trendDataCache.getKnownUniformPaths()) {
			// A cached path is kept if it is a mapped source path or a mapped architecture path,
			// because the cache may hold a file under either form.
			if (!sourceToArchitecturePath.containsKey(path) && !sourceToArchitecturePath.containsValue(path)) {
				removed.add(path);
			}
		}
		trendDataCache.invalidateFiles(removed);
	}
}
