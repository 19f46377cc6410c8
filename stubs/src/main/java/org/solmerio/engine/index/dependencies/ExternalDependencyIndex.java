// Stand-in for the host engine's org.solmerio.engine.index.dependencies.ExternalDependencyIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.dependencies;

import java.util.Collection;
import java.util.Map;

import org.solmerio.engine.index.shared.ExternalDependencyInfo;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** The dependencies found by external analyses, per partition and uniform path. */
@Index(name = "external-dependencies")
public class ExternalDependencyIndex extends PartitionedIndexBase<ExternalDependencyInfo> implements IProjectIndex {

	/** Creates the index on the store. */
	public ExternalDependencyIndex(IStore store) {
		super(store);
	}

	/** Sets the dependency infos by partition and path. */
	public void setDependencies(Map<String, Map<String, ExternalDependencyInfo>> infosByPartitionAndPath)
			throws StorageException {
		setValues(infosByPartitionAndPath);
	}

	/** Removes the dependency infos of the partitions and paths. */
	public void removeDependencies(Collection<PartitionAndPath> partitionAndPaths) throws StorageException {
		removeValues(partitionAndPaths);
	}
}
