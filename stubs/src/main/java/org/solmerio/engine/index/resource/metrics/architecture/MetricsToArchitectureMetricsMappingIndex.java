// Stand-in for the host engine's org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.resource.metrics.architecture;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.StringIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Maps the architecture element paths of the files matched by architecture components to those files. A key is the
 * path of the component (architecture path and component names, separated by "/") followed by "/" and the uniform
 * path of the file; the value is the uniform path of the file.
 */
@Index(name = "metrics-to-architecture-metrics-mapping", options = EStorageOption.BRANCHED)
public class MetricsToArchitectureMetricsMappingIndex extends StringIndex implements IProjectIndex {

	/** Creates the index on the store. */
	public MetricsToArchitectureMetricsMappingIndex(IStore store) {
		super(store);
	}

	/** Replaces all mappings of the architecture by the given file paths per component path. */
	public void setMappings(String architecturePath, ListMap<String, String> filesByComponentPath)
			throws StorageException {
		removeMappings(architecturePath);
		PairList<String, String> entries = new PairList<>();
		for (String componentPath : filesByComponentPath.getKeys()) {
			for (String file : filesByComponentPath.getCollection(componentPath)) {
				entries.add(componentPath + "/" + file, file);
			}
		}
		setValues(entries);
	}

	/** Removes all mappings of the architecture. */
	public void removeMappings(String architecturePath) throws StorageException {
		removeValues(getKeysStartingWith(architecturePath + "/"));
	}
}
