// Stand-in for the host engine's org.solmerio.engine.index.resource.ContainerIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.resource;

import java.util.List;

import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * The directory tree of the resources of a project: for each container (directory) path its {@link ContainerInfo}
 * with the paths of its children.
 */
@Index(name = "containers")
public class ContainerIndex extends SerializationBasedValueIndexBase<ContainerInfo> implements IProjectIndex {

	/** Creates the index on the given store. */
	public ContainerIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the type of the resource at the path: a container if the index holds it, a file if it is a child of a
	 * container it holds, else unknown.
	 */
	public EResourceType getResourceType(String uniformPath) throws StorageException {
		if (getValue(uniformPath) != null) {
			return EResourceType.CONTAINER;
		}
		ContainerInfo parent = getValue(getParentPath(uniformPath));
		if (parent != null && parent.getChildren().contains(uniformPath)) {
			return EResourceType.FILE;
		}
		return EResourceType.UNKNOWN;
	}

	/** Returns the types of the resources at the paths. */
	public PairList<String, EResourceType> getResourceTypes(List<String> uniformPaths) throws StorageException {
		PairList<String, EResourceType> result = new PairList<>(uniformPaths.size());
		for (String uniformPath : uniformPaths) {
			result.add(uniformPath, getResourceType(uniformPath));
		}
		return result;
	}

	/** Returns the path of the parent container ("" for top-level paths). */
	private static String getParentPath(String uniformPath) {
		int index = uniformPath.lastIndexOf('/');
		if (index < 0) {
			return "";
		}
		return uniformPath.substring(0, index);
	}
}
