/*
 * Resolves requirement metric paths by binding the shared prefix-and-key resolution logic to the
 * RequirementsMetricIndex and its requirement path prefix.
 */
package org.solmerio.engine.service.resource.resolution_strategy;

import com.melnevo.index.requirements_tracing.index.RequirementsMetricIndex;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

public class RequirementResourceResolutionStrategy extends IssueResourceResolutionStrategyBase {

    /**
     * Storage that the index is opened from on every call; set once at construction.
     */
    private final SchemaAwareStorageSystem projectStorageSystem;

    public RequirementResourceResolutionStrategy(SchemaAwareStorageSystem projectStorageSystem) {
        this.projectStorageSystem = projectStorageSystem;
    }

    /**
     * Opens the {@link RequirementsMetricIndex} that contains requirement metric paths.
     */
    @Override
    public RequirementsMetricIndex openIndex(HistoryAccessOption historyAccessOption) throws StorageException {
        // Looks the project index up by its class, with null as the second argument, and casts the
        // result to RequirementsMetricIndex.
        return (RequirementsMetricIndex) projectStorageSystem.openProjectIndex(RequirementsMetricIndex.class, null);
    }

    @Override
    protected String getPathPrefix() {
        // Only paths under this constant resolve to keys of the requirements index.
        return RequirementsMetricIndex.REQUIREMENT_METRIC_PATH_PREFIX;
    }
}
