// Stand-in for the host engine's org.solmerio.engine.index.core.CommitResolvingStorageSystem (not part of this program): only the members this program calls.
package org.solmerio.engine.index.core;

import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;

/** The storage system of a project, with the resolver of the project's commits. */
public class CommitResolvingStorageSystem extends ProjectStorageSystem {

	/** Resolves commits of the project. */
	private final CommitResolver commitResolver;

	/** Whether the storage system may only be read. */
	private final boolean readOnly;

	/** Creates the storage system on the raw one. */
	public CommitResolvingStorageSystem(IStorageSystem storageSystem,
			StorageCacheProvider.StorageSystemCacheProvider cacheProvider, CommitResolver commitResolver,
			boolean readOnly) {
		super(storageSystem, cacheProvider);
		this.commitResolver = commitResolver;
		this.readOnly = readOnly;
	}

	/** Returns the commit resolver. */
	public CommitResolver getCommitResolver() {
		return commitResolver;
	}

	/** Returns whether the storage system may only be read. */
	public boolean isReadOnly() {
		return readOnly;
	}
}
