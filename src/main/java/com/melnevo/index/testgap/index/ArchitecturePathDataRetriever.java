/*
 * Produces test gap data for a path in an architecture view by working on the underlying source
 * paths. For an ordinary architecture path it resolves the recursive mapping from source paths to
 * architecture paths. It then loads method and test infos for those source paths and rewrites each
 * method's path to its architecture path. For the architecture root it first collects every
 * architecture root component below the "-architectures-" container. It then does the same for
 * each architecture, sharing one data load.
 */
package com.melnevo.index.testgap.index;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.AssociatedMethodTimestamp;
import com.melnevo.index.testgap.TgaDataRetrieverIndexes;
import com.melnevo.index.testgap.index.UnassessedTestGapData.UnassessedMethodData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Fetches test gap data in an architecture. */
public class ArchitecturePathDataRetriever implements ITgaDataRetriever {

	/**
	 * Architecture path the request is for, either the architecture root or a path inside one
	 * architecture.
	 */
	private final String uniformPath;

	private final List<String> partitions;

	private final TgaDataRetrieverIndexes dataRetrieverIndexes;

	private final CrossAnnotator crossAnnotator;

	public ArchitecturePathDataRetriever(String uniformPath, List<String> partitions,
			TgaDataRetrieverIndexes dataRetrieverIndexes, CrossAnnotator crossAnnotator) {
		this.uniformPath = uniformPath;
		this.partitions = partitions;
		this.crossAnnotator = crossAnnotator;
		this.dataRetrieverIndexes = dataRetrieverIndexes;
	}

	@Override
	public UnassessedTestGapData fetchData() throws StorageException {
		// The root path is handled by expanding it to every architecture found in the container
		// index.
		if (ArchitectureMetricsUtils.isArchitectureRootPath(uniformPath)) {
			return new UnassessedTestGapData(createDataForRootPathToArchitectures());
		}

		Map<String, String> sourceToArchitecturePathMap = ArchitectureMetricsUtils.getRecursivePathMappings(
				dataRetrieverIndexes.getMetricsToArchitectureMetricsMappingIndex(), uniformPath);
		// Only the map's keys are fetched, because data is stored under source paths, not
		// architecture paths.
		UnassessedTestGapData dataWithoutArchitecturePaths = fetchDataForUniformPaths(
				sourceToArchitecturePathMap.keySet());
		List<UnassessedMethodData> methodsWithArchitecturePaths = changeUniformPathBackToArchitecturePath(
				dataWithoutArchitecturePaths, sourceToArchitecturePathMap);
		return new UnassessedTestGapData(methodsWithArchitecturePaths);
	}

	/**
	 * Loads method infos for exactly the given paths without cross annotation keys, plus test
	 * infos limited to the configured partitions, and combines them through DataRetrieverUtils.
	 */
	private UnassessedTestGapData fetchDataForUniformPaths(Collection<String> uniformPaths) throws StorageException {
		List<String> uniformPathList = new ArrayList<>(uniformPaths);
		List<AssociatedMethodInfo> methodInfos = dataRetrieverIndexes.getMethodInfoIndex()
				.getAssociatedMethodInfosForExactPathsWithoutCrossAnnotationInfo(uniformPathList);
		List<AssociatedMethodTimestamp> testInfos = dataRetrieverIndexes.getMethodLastTestedIndex()
				.getTestInfosForPartitionsAndExactPaths(partitions, uniformPathList,
						dataRetrieverIndexes.getPartitionLastUpdateIndex().getPartitionToLastUpdateMap());
		return DataRetrieverUtils.createUnassessedTestGapData(methodInfos, testInfos, crossAnnotator,
				dataRetrieverIndexes.getExtendedResourceTypeIndex());
	}

	private List<UnassessedMethodData> createDataForRootPathToArchitectures() throws StorageException {
		ContainerIndex containerIndex = dataRetrieverIndexes.getContainerIndex();
		ContainerInfo containerInfo = containerIndex.getValue("-architectures-");
		// When no architectures container is stored, the result is an empty list rather than an
		// error.
		if (containerInfo == null) {
			return CollectionUtils.emptyList();
		}
		Set<String> architectures = getArchitectures(containerInfo, containerIndex);
		List<Map<String, String>> pathMappings = new ArrayList<>();
		Set<String> sourcePaths = new HashSet<>();
		// Mappings are kept per architecture because one source path may map to a different
		// architecture path in each of them.
		for (String architecture : architectures) {
			Map<String, String> sourceToArchitecturePathMap = ArchitectureMetricsUtils.getRecursivePathMappings(
					dataRetrieverIndexes.getMetricsToArchitectureMetricsMappingIndex(), architecture);
			pathMappings.add(sourceToArchitecturePathMap);
			sourcePaths.addAll(sourceToArchitecturePathMap.keySet());
		}
		// A single fetch for the union of all source paths reads each method once, even when
		// architectures share sources.
		UnassessedTestGapData dataWithoutArchitecturePaths = fetchDataForUniformPaths(sourcePaths);
		List<UnassessedMethodData> methods = new ArrayList<>();
		// Each architecture translates the shared data separately. A method whose source path
		// occurs in two mappings appears once per architecture, under each architecture path, and
		// methods missing from a mapping are skipped for that architecture.
		for (Map<String, String> pathMapping : pathMappings) {
			List<UnassessedMethodData> translatedMethods = changeUniformPathBackToArchitecturePath(
					dataWithoutArchitecturePaths, pathMapping);
			methods.addAll(translatedMethods);
		}

		return methods;
	}

	/**
	 * Returns the paths of the root components of all architectures contained under
	 * the given {@link ContainerInfo}.
	 */
	private Set<String> getArchitectures(ContainerInfo containerInfo, ContainerIndex containerIndex)
			throws StorageException {
		Set<String> architectures = new HashSet<>();
		Set<String> children = containerInfo.getChildren();
		// Depth-first walk: a root component is collected and not descended into, and any other
		// child is looked up in the container index and searched recursively. Example: children A
		// (root) and F, where F holds B (root), yield {A, B}.
		for (String child : children) {
			if (ArchitectureDefinition.isArchitectureRootComponent(child)) {
				architectures.add(child);
				continue;
			}

			architectures.addAll(getArchitectures(containerIndex.getValue(child), containerIndex));
		}
		return architectures;
	}

	/**
	 * Replaces paths in the test gap data.
	 * <p>
	 * The paths are the uniform source paths and they are replaced with the uniform
	 * architecture paths.
	 */
	static List<UnassessedMethodData> changeUniformPathBackToArchitecturePath(
			UnassessedTestGapData dataWithoutArchitecturePaths, Map<String, String> sourceToArchitecturePathMap) {
		List<UnassessedMethodData> translatedMethods = new ArrayList<>();
		for (UnassessedMethodData method : dataWithoutArchitecturePaths.getMethods()) {
			// Looks up the method's source uniform path; methods without an entry are dropped, so
			// the result can be shorter than the input.
			String architecturePath = sourceToArchitecturePathMap.get(method.getLocation().getUniformPath());
			if (architecturePath == null) {
				continue;
			}
			translatedMethods.add(method.withUniformPath(architecturePath));
		}
		return translatedMethods;
	}

}
