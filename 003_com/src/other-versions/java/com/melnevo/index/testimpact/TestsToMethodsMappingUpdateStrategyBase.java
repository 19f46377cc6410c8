package com.melnevo.index.testimpact;

import java.util.Set;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for strategies that update the {@link TestsToMethodsMapIndex}.
 */
abstract class TestsToMethodsMappingUpdateStrategyBase {

    /** The key delta between upload and existing reference commit. */
    final KeyDelta methodInfoIndexDelta;

    /**
     * Keeps the delta between the upload and the reference commit for use by the subclasses.
     */
    TestsToMethodsMappingUpdateStrategyBase(KeyDelta methodInfoIndexDelta) {
        this.methodInfoIndexDelta = methodInfoIndexDelta;
    }

    /**
     * Calculate which tests need to be disassociated from which methods and stores them in the {@link TestsToMethodsMapIndex}.
     */
    abstract Set<PartitionAndTest> calculateUpdateAndStore(TestsToMethodsMapIndex testsToMethodsMapIndex)
            throws StorageException;

}
