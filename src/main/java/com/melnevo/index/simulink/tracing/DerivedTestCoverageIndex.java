/*
 * Stores DerivedTestCoverageInfo values by string key through the serialization-based base index,
 * registered under the simulink-derived-coverage name as a branched, compressed project index.
 */
package com.melnevo.index.simulink.tracing;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Index storing {@link DerivedTestCoverageInfo}. */
@Index(name = DerivedTestCoverageIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class DerivedTestCoverageIndex extends SerializationBasedValueIndex<DerivedTestCoverageInfo>
		implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "simulink-derived-coverage";

	/** Constructor. */
	public DerivedTestCoverageIndex(IStore store) {
		// All storage behaviour comes from the base class, which receives the store as given.
		super(store);
	}
}
