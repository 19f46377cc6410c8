package com.melnevo.index.check;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.IStore;

/**
 * The uniform paths whose check results must be computed again because phase results they depend on changed, with the
 * timestamp of the commit that invalidated them.
 */
@Index(name = CheckResultInvalidationIndex.INDEX_NAME)
public class CheckResultInvalidationIndex extends SerializationBasedValueIndex<Long> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "check-result-invalidation";

	/** Creates the index on the store. */
	public CheckResultInvalidationIndex(IStore store) {
		// Each value is a Long timestamp per uniform path. CheckProcessor reads the keys of this
		// index as a delta of paths to reanalyze.
		super(store);
	}
}
