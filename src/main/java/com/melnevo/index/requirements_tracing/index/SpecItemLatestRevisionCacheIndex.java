package com.melnevo.index.requirements_tracing.index;

import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;

/** Caches the last revisions for {@link com.melnevo.index.requirements_tracing.model.SpecItem}s.  */
@Index(name = SpecItemLatestRevisionCacheIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class SpecItemLatestRevisionCacheIndex extends SerializationBasedValueIndex<String> implements IProjectIndex {

	/** The name of this index */
	public static final String INDEX_NAME = "spec-item-revision-cache";

	/** Constructor */
	public SpecItemLatestRevisionCacheIndex(IStore store) {
		// Values are serialized strings keyed by spec item ID. NO_ROLLBACK means the cache is not
		// restored on rollback.
		super(store);
	}

	/** Stores the given map of spec item IDs and corresponding revisions in the cache */
	public void storeLatestRevisions(Map<String, String> latestRevisionById) throws StorageException {
		// Each map entry becomes one key-value pair, written in a single setValues call. Stored
		// IDs not in the map are left as they are.
		PairList<String, String> keysAndValues = new PairList<>(latestRevisionById);
		setValues(keysAndValues);
	}

	// Package-private so only the cleanup trigger can empty the cache.
	void clear() throws StorageException {
		StorageUtils.clearStore(this.store);
	}

}
