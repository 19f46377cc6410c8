/*
 * Resolves non-code process artifact paths by supplying the process artifact directory index to
 * the resolution logic inherited from IndexResourceResolutionStrategyBase.
 */
package org.solmerio.engine.service.resource.resolution_strategy;

import org.solmerio.engine.index.process.ProcessArtifactIndexes;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

public class NonCodeResourceResolutionStrategy extends IndexResourceResolutionStrategyBase {

    /**
     * Storage the index is opened from; set once in the constructor.
     */
    private final SchemaAwareStorageSystem projectStorageSystem;

    public NonCodeResourceResolutionStrategy(SchemaAwareStorageSystem projectStorageSystem) {
        this.projectStorageSystem = projectStorageSystem;
    }

    /**
     * Opens the {@link ContainerIndex} that contains paths for non-code files for processes.
     */
    @Override
    protected ContainerIndex openIndex(HistoryAccessOption historyAccessOption) throws StorageException {
        // The caller's history option is passed on when opening the index named "process-dir", and
        // the result is cast to ContainerIndex.
        return (ContainerIndex) projectStorageSystem.openProjectIndex(ProcessArtifactIndexes.PROCESS_ARTIFACT_DIRECTORY_INDEX_TYPE, "process-dir", historyAccessOption);
    }

}
