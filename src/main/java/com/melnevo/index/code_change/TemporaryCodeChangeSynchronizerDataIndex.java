package com.melnevo.index.code_change;

import java.io.Serializable;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index for data the code change synchronization keeps between its runs, by branch (see
 * {@link TemporaryCodeChangeIndexBase}).
 */
@Index(name = TemporaryCodeChangeSynchronizerDataIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED })
public class TemporaryCodeChangeSynchronizerDataIndex extends TemporaryCodeChangeIndexBase<Serializable> {

	/** The name of the index. */
	public static final String INDEX_NAME = "temporary-code-change-data";

	/** Creates the index on the store. */
	public TemporaryCodeChangeSynchronizerDataIndex(IStore store) {
		// Storage is set by the class annotation: the name and compression. Stored values may be
		// of any serializable type.
		super(store);
	}
}
