package com.melnevo.index.testimpact;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Saves the called options for each request under its request id to display to the client later
 */
@Index(name = "test-minimization-job-options", options = {EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK})
public class TestMinimizationJobOptionsIndex extends SerializationBasedValueIndex<TestMinimizationRequestOptions> implements
		IProjectIndex {

	public TestMinimizationJobOptionsIndex(IStore store) {
		super(store);
	}
}
