package com.melnevo.index.external.update;

import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Index that stores the timestamp of the last upload for each partition.
 */
@Index(name = ExternalResultsPartitionLastUpdateIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class ExternalResultsPartitionLastUpdateIndex extends SerializationBasedValueIndex<Long>
		implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "external-results-partition-last-update";

	/** Constructor */
	public ExternalResultsPartitionLastUpdateIndex(IStore store) {
		super(store);
	}

	// Returns every stored entry, keyed by partition name, each mapped to the timestamp of its
	// latest upload.
	public Map<String, Long> getPartitionToLastUpdateMap() throws StorageException {
		return getAllEntries().toMap();
	}
}
