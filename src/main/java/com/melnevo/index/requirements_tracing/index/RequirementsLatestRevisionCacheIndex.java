package com.melnevo.index.requirements_tracing.index;

import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * An index that keeps a cache of the latest revision for every requirement in {@link RequirementsIndex}, i.e., the
 * requirement ID is mapped to the revision of its last update. The index is not rolled back.
 * 
 */
@Index(name = RequirementsLatestRevisionCacheIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class RequirementsLatestRevisionCacheIndex extends SerializationBasedValueIndexBase<String> implements IProjectIndex {

	/** The index name. */
	public static final String INDEX_NAME = "requirements-revision-cache";

	/** Constructor */
	public RequirementsLatestRevisionCacheIndex(IStore store) {
		// Values are plain revision strings, serialized by the base class.
		super(store);
	}

	/**
	 * Stores the latest revisions in the index, updating existing requirements or adding new ones if not existing yet.
	 */
	public void storeLatestRevisions(Map<String, String> latestRevisionById) throws StorageException {
		// Existing entries for IDs in the map are overwritten; IDs not in the map keep their
		// cached revision, and an empty map writes nothing.
		PairList<String, String> keysAndValues = new PairList<String, String>(latestRevisionById);
		setValues(keysAndValues);
	}
}
