/*
 * Declares a compressed, branched project index named "redundantliterals" whose values are
 * CounterSet<String> instances, serialized and stored through the inherited
 * SerializationBasedValueIndex methods.
 */
package com.melnevo.index.audit.analysis.redundantliterals;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.lib.commons.collections.CounterSet;

/**
 * Index for redundant literals in a file
 */
@Index(name = RedundantLiteralIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class RedundantLiteralIndex extends SerializationBasedValueIndex<CounterSet<String>>
		implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "redundantliterals";

	/** Constructor */
	public RedundantLiteralIndex(IStore store) {
		// This only passes the store to the base class, which handles all serialization,
		// compression and branching.
		super(store);
	}
}
