/*
 * Resolves paths of executed tests by supplying the test execution directory index to the
 * resolution logic inherited from IndexResourceResolutionStrategyBase.
 */
package org.solmerio.engine.service.resource.resolution_strategy;

import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.tests.TestExecutionIndexes;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

public class TestResourceResolutionStrategy extends IndexResourceResolutionStrategyBase {

    /**
     * Storage the index is opened from; set once in the constructor.
     */
    private final SchemaAwareStorageSystem projectStorageSystem;

    public TestResourceResolutionStrategy(SchemaAwareStorageSystem projectStorageSystem) {
        this.projectStorageSystem = projectStorageSystem;
    }

    /**
     * Opens the {@link ContainerIndex} that contains test paths that have been executed.
     */
    @Override
    protected ContainerIndex openIndex(HistoryAccessOption historyAccessOption) throws StorageException {
        // The caller's history option is passed on when opening the index named
        // "test-execution-dir", and the result is cast to ContainerIndex.
        return (ContainerIndex) projectStorageSystem.openProjectIndex(TestExecutionIndexes.TEST_EXECUTION_DIRECTORY_INDEX_TYPE, "test-execution-dir", historyAccessOption);
    }
}
