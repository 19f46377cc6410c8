package com.melnevo.index.merge_request;

import java.util.Optional;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** Caches computed merge bases ({@link MergeBaseInfo}) under the cache keys that requests pass along. */
@Index(name = "merge-base-cache")
public class MergeBaseCacheIndex implements IProjectIndex {

	/** The underlying store. */
	private final IStore store;

	/** Creates the index on the store (used by the framework). */
	public MergeBaseCacheIndex(IStore store) {
		this.store = store;
	}

	/** Returns the merge base cached under the key, if any. */
	public Optional<MergeBaseInfo> getValue(String cacheKey) throws StorageException {
		byte[] value = store.getWithString(cacheKey);
		// A null value means nothing is cached under this key, which is reported as empty rather
		// than as an error.
		if (value == null) {
			return Optional.empty();
		}
		// The bytes are read as MergeBaseInfo, so only that type may be stored under these keys.
		return Optional.of(StorageUtils.<MergeBaseInfo>deserialize(value));
	}
}
