package com.melnevo.index.admin.instance_comparison.comparison;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Stores the {@link InstanceComparisonComputation}s, keyed by their id. */
@Index(name = InstanceComparisonComputationIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED })
public class InstanceComparisonComputationIndex extends SerializationBasedValueIndex<InstanceComparisonComputation>
		implements IGlobalIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "instance-comparison-computations";

	/** Creates the index on the given store. */
	public InstanceComparisonComputationIndex(IStore store) {
		// Values are stored compressed and by Java serialization, so stored computations can be
		// read back only while their classes stay compatible with their serialVersionUID.
		super(store);
	}
}
