/*
 * Serves architecture resources from the same "dir" container index as
 * CodeResourceResolutionStrategy, opened at the requested history point; it does not override
 * getContainerInfoForPath, so a root container keeps architecture definition files among its
 * children.
 */
package org.solmerio.engine.service.resource.resolution_strategy;

import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/** Resource resolution strategy for architecture resources to fetch them from the {@link ContainerIndex} using the {@link IndexResourceResolutionStrategyBase}. */
public class ArchitectureResourceResolutionStrategy extends IndexResourceResolutionStrategyBase {

	private final SchemaAwareStorageSystem projectStorageSystem;

	public ArchitectureResourceResolutionStrategy(SchemaAwareStorageSystem projectStorageSystem) {
		this.projectStorageSystem = projectStorageSystem;
	}

	@Override
	protected ContainerIndex openIndex(HistoryAccessOption historyAccessOption) throws StorageException {
		// Same index class and name as in CodeResourceResolutionStrategy.
		return projectStorageSystem.openProjectIndex(ContainerIndex.class, "dir", historyAccessOption);
	}
}
