/*
 * Stores TestMinimizationJobRun values as a project index through serialization, with rollback
 * disabled.
 */
package com.melnevo.index.testimpact;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

@Index(name = "test-minimization-jobs", options = {EStorageOption.NO_ROLLBACK})
public class TestMinimizationJobsIndex extends SerializationBasedValueIndex<TestMinimizationJobRun>
        implements IProjectIndex {

    public TestMinimizationJobsIndex(IStore store) {
        super(store);
    }
}
