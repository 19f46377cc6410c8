package com.melnevo.index.audit.analysis.xclones;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Index for the {@link ExternalXCloneStatus status} of the external xclone analyses of a project. */
@Index(name = ExternalXCloneIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED })
public class ExternalXCloneIndex extends SerializationBasedValueIndex<ExternalXCloneStatus> implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "external-xclones";

	/** Constructor */
	public ExternalXCloneIndex(IStore store) {
		// The index is stored compressed, as its annotation declares. The store is passed to the
		// serialization-based value index as given.
		super(store);
	}
}
