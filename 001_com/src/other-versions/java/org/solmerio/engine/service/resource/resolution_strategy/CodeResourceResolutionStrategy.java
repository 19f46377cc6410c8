/*
 * Serves code resources from the project's "dir" container index, opened at the requested history
 * point, and hides architecture definition files when the root folder is fetched; every other
 * lookup comes from the base class unchanged.
 */
package org.solmerio.engine.service.resource.resolution_strategy;

import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Resource resolution strategy for code resources to fetch them from the {@link ContainerIndex} using the
 * {@link IndexResourceResolutionStrategyBase}.
 */
public class CodeResourceResolutionStrategy extends IndexResourceResolutionStrategyBase {

	private final SchemaAwareStorageSystem projectStorageSystem;

	public CodeResourceResolutionStrategy(SchemaAwareStorageSystem projectStorageSystem) {
		this.projectStorageSystem = projectStorageSystem;
	}

	@Override
	public ContainerInfo getContainerInfoForPath(UniformPath uniformPath, HistoryAccessOption historyAccessOption) throws StorageException {
		ContainerInfo container = super.getContainerInfoForPath(uniformPath, historyAccessOption);

		// if we access the root folder, we make sure that architecture specifications are not listed
		if (StringUtils.isEmpty(stripPath(uniformPath)) && container != null) {
			// An empty stripped path means the root folder; there, any child that
			// ArchitectureMetricsUtils reports as an architecture definition file is removed, and
			// the null check skips this when no container came back.
			container.removeMatchingChildren(ArchitectureMetricsUtils::isArchitectureDefinitionFile);
		}
		return container;
	}

	@Override
	protected ContainerIndex openIndex(HistoryAccessOption historyAccessOption) throws StorageException {
		// Called by the base class once per lookup, with that lookup's history option.
		return projectStorageSystem.openProjectIndex(ContainerIndex.class, "dir", historyAccessOption);
	}

}
