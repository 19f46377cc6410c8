/*
 * Binds the shared query-path resolution to the spec-item query index and its path prefix.
 */
package org.solmerio.engine.service.resource.resolution_strategy;

import com.melnevo.index.requirements_tracing.index.SpecItemQueryIndex;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** A strategy for retrieving the uniform paths of specification items. */
public class SpecItemResourceResolutionStrategy extends IssueResourceResolutionStrategyBase {
	private final SchemaAwareStorageSystem projectStorageSystem;

	public SpecItemResourceResolutionStrategy(SchemaAwareStorageSystem projectStorageSystem) {
		this.projectStorageSystem = projectStorageSystem;
	}

	/**
	 * Overridden as public with the narrower SpecItemQueryIndex return type; like its sibling
	 * strategies it opens the index with a null history option on each call.
	 */
	@Override
	public SpecItemQueryIndex openIndex() throws StorageException {
		return projectStorageSystem.openProjectIndex(SpecItemQueryIndex.class, null);
	}

	@Override
	protected String getPathPrefix() {
		return SpecItemQueryIndex.SPEC_ITEM_QUERY_PATH_PREFIX;
	}
}
