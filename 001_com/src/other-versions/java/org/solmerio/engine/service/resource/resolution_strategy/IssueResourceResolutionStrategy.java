/*
 * Plugs the project's IssueMetricIndex and the issue metric path prefix into
 * IssueResourceResolutionStrategyBase through its two overridden hooks.
 */
package org.solmerio.engine.service.resource.resolution_strategy;

import com.melnevo.index.issues.IssueMetricIndex;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Resource resolution strategy to fetch resources from the {@link IssueMetricIndex} using the
 * {@link IssueResourceResolutionStrategyBase}.
 */
public class IssueResourceResolutionStrategy extends IssueResourceResolutionStrategyBase {

	private final SchemaAwareStorageSystem projectStorageSystem;

	public IssueResourceResolutionStrategy(SchemaAwareStorageSystem projectStorageSystem) {
		this.projectStorageSystem = projectStorageSystem;
	}

	@Override
	protected IssueMetricIndex openIndex(HistoryAccessOption historyAccessOptions) throws StorageException {
		// Unlike the container-index strategies, this uses the openProjectIndex form without a
		// history option, passing the index class and null.
		return projectStorageSystem.openProjectIndex(IssueMetricIndex.class, null);
	}

	@Override
	protected String getPathPrefix() {
		// Returns the shared constant from IssueMetricIndex, so the prefix is defined in one
		// place, next to the index.
		return IssueMetricIndex.ISSUE_METRIC_PATH_PREFIX;
	}
}
