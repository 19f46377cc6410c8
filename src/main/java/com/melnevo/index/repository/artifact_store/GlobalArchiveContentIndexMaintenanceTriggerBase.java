package com.melnevo.index.repository.artifact_store;

import java.util.concurrent.TimeUnit;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Maintenance task to prune the old archive cache for an artifact store connector.
 */
public abstract class GlobalArchiveContentIndexMaintenanceTriggerBase<T extends ArchiveIndexBase,
		S extends GlobalArchiveContentIndexBase>
		extends MaintenanceTriggerBase {

	/**
	 * Entries not accessed within this many hours (default 48) are pruned regardless of size.
	 */
	private static final long CACHE_DURATION = TimeUnit.HOURS.toMillis(Integer.getInteger("com.melnevo.archive-cache.max-duration-hours", 48));
	/** Maximum cache size; the property is given in GB (1 GB = 1073741824 bytes). */
	private static final long MAX_CONTENT_SIZE_BYTES = Long.getLong("com.melnevo.archive-cache.max-size-gb", 10) * 1073741824L;

	@Override
	public void execute() throws Exception {
		S contentIndex = openGlobalArchiveContentIndex();
		// The cutoff is now minus the duration; older entries are evicted even when the cache is
		// under the size limit.
		contentIndex.pruneIndex(MAX_CONTENT_SIZE_BYTES, System.currentTimeMillis() - CACHE_DURATION);
	}

	/** Returns the project archive index. */
	protected abstract T openProjectArchiveIndex(SchemaAwareStorageSystem storageSystem,
												 ConnectorConfiguration projectConfiguration) throws StorageException;

	/** Returns the global archive content index. */
	protected abstract S openGlobalArchiveContentIndex() throws StorageException;
}
