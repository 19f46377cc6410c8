package org.solmerio.engine.service.resource.resolution_strategy;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Strategy to fetch information about resources from a {@link ContainerIndex} or
 * {@link IssueMetricIndex}, etc. The result depends on the particular resource type.
 *
 */
public interface IResourceResolutionStrategy {

	/**
	 * @see ContainerIndex#getValue(String)
	 */
	public ContainerInfo getContainerInfoForPath(UniformPath path, HistoryAccessOption historyAccessOption)
			throws StorageException;

	/**
	 * @see ContainerIndex#getValues(List)
	 */
	public List<ContainerInfo> getContainerInfosForPaths(List<UniformPath> paths,
			HistoryAccessOption historyAccessOption) throws StorageException;

	/**
	 * Return the {@link EResourceType} of the resource at the given path in the given revision.
	 *
	 * @see ContainerIndex#getResourceType(String)
	 */
	public EResourceType getResourceTypeForPath(UniformPath path, HistoryAccessOption historyAccessOption)
			throws StorageException;

	/**
	 * Returns the types of all children for the resource at the given path in the given revision.
	 */
	public Map<String, EResourceType> getResourceChildTypesForPath(UniformPath path, boolean includeFullPath, HistoryAccessOption historyAccessOption)
			throws StorageException;

}
