/*
 * Binds the shared query-path resolution to the test query index and its path prefix.
 */
package org.solmerio.engine.service.resource.resolution_strategy;

import com.melnevo.index.tests.TestQueryIndex;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** A strategy for retrieving the uniform paths of test queries. */
public class TestQueryResourceResolutionStrategy extends IssueResourceResolutionStrategyBase {
	private final SchemaAwareStorageSystem projectStorageSystem;

	public TestQueryResourceResolutionStrategy(SchemaAwareStorageSystem projectStorageSystem) {
		this.projectStorageSystem = projectStorageSystem;
	}

	@Override
	protected TestQueryIndex openIndex() throws StorageException {
		// Opens a new index handle on every call with a null history option, so lookups never use
		// the history option a caller passes to the base methods.
		return projectStorageSystem.openProjectIndex(TestQueryIndex.class, null);
	}

	@Override
	protected String getPathPrefix() {
		return TestQueryIndex.TEST_QUERY_PATH_PREFIX;
	}
}
