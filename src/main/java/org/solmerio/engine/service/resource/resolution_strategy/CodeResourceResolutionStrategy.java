/*
 * Resolves CODE uniform paths to container information and child listings, and removes
 * architecture files from both. It opens the project's "dir" container index at the requested
 * history access option. getContainerInfoForPath takes the base result and strips matching
 * children. getChildTypes filters the base child-type map by the same architecture-file test.
 */
package org.solmerio.engine.service.resource.resolution_strategy;

import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * The index-based resource resolution strategy for the uniform path type CODE
 */
public class CodeResourceResolutionStrategy extends IndexResourceResolutionStrategyBase {

	/**
	 * Project storage from which the "dir" container index is opened.
	 */
	private final SchemaAwareStorageSystem projectStorageSystem;

	public CodeResourceResolutionStrategy(SchemaAwareStorageSystem projectStorageSystem) {
		this.projectStorageSystem = projectStorageSystem;
	}

	/** {@inheritDoc} */
	@Override
	public ContainerInfo getContainerInfoForPath(UniformPath uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// The base lookup may return null; that null is passed through without filtering.
		ContainerInfo container = super.getContainerInfoForPath(uniformPath, historyAccessOption);
		if (container != null)
			container.removeMatchingChildren(ArchitectureDefinition::isArchitectureFile);
		return container;
	}

	/** {@inheritDoc} */
	@Override
	protected ContainerIndex openIndex(HistoryAccessOption historyAccessOption) throws StorageException {
		return projectStorageSystem.openProjectIndex(ContainerIndex.class, "dir", historyAccessOption);
	}

	/** {@inheritDoc} */
	@Override
	protected Map<String, EResourceType> getChildTypes(String uniformPath, ContainerIndex index)
			throws StorageException {
		// The keys come from an existing map, so toMap cannot meet duplicate keys. The result is a
		// new map without entries whose key is an architecture file.
		return super.getChildTypes(uniformPath, index).entrySet().stream().filter(
				child -> !ArchitectureDefinition.isArchitectureFile(child.getKey()))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}
}
