package com.melnevo.index.requirements_tracing.index;

import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Cache for storing the latest revision for each ID.
 */
@Index(name = RequirementsLatestRevisionCacheIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK})
public class RequirementsLatestRevisionCacheIndex extends SerializationBasedValueIndex<String> implements IProjectIndex
{

	/** Name under which the index is registered. */
	public static final String INDEX_NAME = "requirements-revision-cache";

	/** Constructor. */
	public RequirementsLatestRevisionCacheIndex(IStore store)
	{
		// Project index, compressed, and not rolled back, so cached revisions survive rollbacks.
		super(store);
	}

	/** Stores the latest revisions by ID in the cache. */
	public void storeLatestRevisions(Map<String, String> latestRevisionById) throws StorageException
	{
		// Each requirement ID becomes a key and its latest revision the value.
		PairList<String, String> keysAndValues = new PairList<>(latestRevisionById);

		// All entries are written in one setValues call rather than one call per ID.
		setValues(keysAndValues);
	}

}
