package com.melnevo.index.repository.tfs;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Keeps the casing of uniform paths from repositories whose paths are case-insensitive (TFS): the path as first seen,
 * by its lower-case form.
 */
@Index(name = UniformPathCasingIndex.INDEX_NAME)
public class UniformPathCasingIndex extends SerializationBasedValueIndex<String> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "uniform-path-casing";

	/** Creates the index on the store (used by the framework). */
	public UniformPathCasingIndex(IStore store) {
		// Storage and serialization come from the base class. This class only fixes the value type
		// to String and the index name.
		super(store);
	}
}
