/*
 * Declares the project index sonarlint-finding-cache, which stores one serialized ArrayList of
 * SonarLintFinding per key with the COMPRESSED and NO_ROLLBACK options. Storage behavior comes
 * from SerializationBasedValueIndex over the store given to the constructor.
 */
package com.melnevo.index.findings.sonarlint;

import java.util.ArrayList;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

@Index(name = SonarLintFindingCacheIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK })
public class SonarLintFindingCacheIndex extends SerializationBasedValueIndex<ArrayList<SonarLintFinding>>
		implements IProjectIndex {

	/** The name of this index */
	protected static final String INDEX_NAME = "sonarlint-finding-cache";

	/**
	 * Constructor.
	 */
	public SonarLintFindingCacheIndex(IStore store) {
		super(store);
	}
}
