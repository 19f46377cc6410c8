package com.melnevo.index.admin.instance_comparison.snapshot;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Stores the {@link InstanceComparisonSnapshotCreation}s (the snapshots with their status), keyed by their id. */
@Index(name = InstanceComparisonSnapshotCreationIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED })
public class InstanceComparisonSnapshotCreationIndex
		extends SerializationBasedValueIndex<InstanceComparisonSnapshotCreation> implements IGlobalIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "instance-comparison-snapshots";

	/** Creates the index on the given store. */
	public InstanceComparisonSnapshotCreationIndex(IStore store) {
		// Values are stored compressed and by Java serialization, so stored snapshots can be read
		// back only while their classes stay compatible with their serialVersionUID.
		super(store);
	}
}
