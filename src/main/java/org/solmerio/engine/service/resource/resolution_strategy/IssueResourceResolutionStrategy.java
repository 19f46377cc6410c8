/*
 * Binds the shared query-path resolution of IssueResourceResolutionStrategyBase to the issue query
 * index and its path prefix.
 */
package org.solmerio.engine.service.resource.resolution_strategy;

import com.melnevo.index.issues.IssueQueryIndex;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** A strategy for retrieving the uniform paths of issue queries. */
public class IssueResourceResolutionStrategy extends IssueResourceResolutionStrategyBase {

	private final SchemaAwareStorageSystem projectStorageSystem;

	public IssueResourceResolutionStrategy(SchemaAwareStorageSystem projectStorageSystem) {
		this.projectStorageSystem = projectStorageSystem;
	}

	@Override
	protected IssueQueryIndex openIndex() throws StorageException {
		// A new index handle with a null history option is opened on every call, since the base
		// class's public methods never pass their own option down here.
		return projectStorageSystem.openProjectIndex(IssueQueryIndex.class, null);
	}

	@Override
	protected String getPathPrefix() {
		return IssueQueryIndex.ISSUE_QUERY_PATH_PREFIX;
	}
}
