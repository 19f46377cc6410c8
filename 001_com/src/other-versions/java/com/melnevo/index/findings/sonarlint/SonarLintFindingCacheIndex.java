/*
 * Declares the project index named "sonarlint-finding-cache", whose value type is
 * ArrayList<SonarLintFinding> and which is stored with the COMPRESSED and NO_ROLLBACK options; the
 * findings list is Serializable because SonarLintFinding implements Serializable.
 */
package com.melnevo.index.findings.sonarlint;

import java.util.ArrayList;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Cached SonarLint findings
 */
@Index(name = SonarLintFindingCacheIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK })
public class SonarLintFindingCacheIndex extends SerializationBasedValueIndexBase<ArrayList<SonarLintFinding>>
		implements IProjectIndex {

	/** Name of the index. */
	protected static final String INDEX_NAME = "sonarlint-finding-cache";

	// Reads and writes go through the given store via the base class.
	public SonarLintFindingCacheIndex(IStore store) {
		super(store);
	}
}
