/*
 * Implements the resource lookups of IResourceResolutionStrategy on top of a ContainerIndex that
 * each subclass opens through openIndex. Every public method converts its path or paths with
 * stripPath, opens the index for the given history option and then delegates to one index call; no
 * index is kept in a field between calls. Two cases get extra handling: a missing root yields an
 * empty ContainerInfo instead of null, and child-type listings leave out architecture definition
 * files.
 */
package org.solmerio.engine.service.resource.resolution_strategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Base implementation that obtains resource information via fields in the appropriate index. */
public abstract class IndexResourceResolutionStrategyBase extends ResourceResolutionStrategyBase implements IResourceResolutionStrategy {

	@Override
	public ContainerInfo getContainerInfoForPath(UniformPath path, HistoryAccessOption historyAccessOption)
			throws StorageException {
		return getContainerInfoForPath(path, openIndex(historyAccessOption));
	}

	@Override
	public List<ContainerInfo> getContainerInfosForPaths(List<UniformPath> paths,
														 HistoryAccessOption historyAccessOption) throws StorageException {
		return openIndex(historyAccessOption).getValues(paths.stream().map(ResourceResolutionStrategyBase::stripPath).collect(Collectors.toList()));
	}

	@Override
	public EResourceType getResourceTypeForPath(UniformPath path, HistoryAccessOption historyAccessOption)
			throws StorageException {
		return openIndex(historyAccessOption).getResourceType(stripPath(path));
	}

	/**
	 * Not part of the interface; batch counterpart of getResourceTypeForPath that returns the
	 * index's path and type pairs from a single call.
	 */
	public PairList<String, EResourceType> getResourceTypesForPaths(List<UniformPath> paths,
																	HistoryAccessOption historyAccessOption) throws StorageException {
		return openIndex(historyAccessOption).getResourceTypes(paths.stream().map(ResourceResolutionStrategyBase::stripPath).collect(Collectors.toList()));
	}

	@Override
	public Map<String, EResourceType> getResourceChildTypesForPath(UniformPath path, boolean includeChildFullPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		return getChildTypes(stripPath(path), openIndex(historyAccessOption));
	}

	/** Open the suitable index to fetch the information from. */
	protected abstract ContainerIndex openIndex(HistoryAccessOption historyAccessOption) throws StorageException;

	/** @see IResourceResolutionStrategy#getResourceChildTypesForPath(UniformPath, boolean, HistoryAccessOption) */
	protected Map<String, EResourceType> getChildTypes(String strippedUniformPathString, ContainerIndex index)
			throws StorageException {
		ContainerInfo parentInfo = index.getValue(strippedUniformPathString);
		// A path the index does not know has no children, so the result is an empty map rather
		// than null.
		if (parentInfo == null) {
			return CollectionUtils.emptyMap();
		}
		// The child names are copied into a list for one batch type lookup, and architecture
		// definition files are filtered out before the pairs become the result map.
		return index.getResourceTypes(new ArrayList<>(parentInfo.getChildren())).

				// we don't want to show architecture specification files in file system
				filter((child, resourceType) -> !ArchitectureMetricsUtils.isArchitectureDefinitionFile(child)).
				toMap();
	}

	/** @see IResourceResolutionStrategy#getContainerInfoForPath(UniformPath, HistoryAccessOption) */
	private static ContainerInfo getContainerInfoForPath(UniformPath path, ContainerIndex index) throws StorageException {
		String strippedPath = stripPath(path);
		ContainerInfo container = index.getValue(strippedPath);
		// Only the root gets a fallback: for stripped path "" with no stored entry, an empty
		// ContainerInfo named "" is returned, while any other missing path still yields null.
		if(container == null && strippedPath.isEmpty()) {
			return new ContainerInfo("");
		}
		return container;
	}

}
