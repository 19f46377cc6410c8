package com.melnevo.index.architecture;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.LongIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Holds one entry per architecture file of the project: its uniform path and the timestamp of the commit that last
 * required the architecture to be (re)assessed. A change of an entry is the delta that makes the architecture
 * analysis run for that architecture.
 */
@Index(name = ArchitectureReferenceIndex.INDEX_NAME, options = EStorageOption.BRANCHED)
public class ArchitectureReferenceIndex extends LongIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "architecture-references";

	/** Constructor. */
	public ArchitectureReferenceIndex(IStore store) {
		// The index adds no behaviour of its own; it stores one long value per architecture path.
		super(store);
	}
}
