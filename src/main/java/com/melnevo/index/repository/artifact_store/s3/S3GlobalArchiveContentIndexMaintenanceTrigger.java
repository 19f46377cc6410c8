/*
 * Binds the shared global-archive maintenance trigger to S3. It opens each connector's project
 * archive index and the single global S3 index, and declares the global index as a store it writes
 * to.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.index.repository.artifact_store.GlobalArchiveContentIndexMaintenanceTriggerBase;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

public class S3GlobalArchiveContentIndexMaintenanceTrigger
		extends GlobalArchiveContentIndexMaintenanceTriggerBase<S3ArchiveIndex, S3GlobalArchiveContentIndex> {

	/**
	 * Adds the global index name to the base class's write stores; since the result is a set, the
	 * name appears once even if the base already lists it.
	 */
	@Override
	public Set<String> getWriteStores() {
		return CollectionUtils.unionSet(super.getWriteStores(),
				new Collection[]{Collections.singletonList(S3GlobalArchiveContentIndex.INDEX_NAME)});
	}

	/**
	 * The name comes from S3ArchiveIndex.createIndexName, the call the descriptor uses when
	 * creating the index, so identifier "docs" opens "docs-s3-archive-content".
	 */
	@Override
	protected S3ArchiveIndex openProjectArchiveIndex(SchemaAwareStorageSystem projectStorageSystem,
			ConnectorConfiguration connector) throws StorageException {
		return projectStorageSystem.openProjectIndex(S3ArchiveIndex.class, S3ArchiveIndex.createIndexName(connector.getIdentifier()), null);
	}

	@Override
	protected S3GlobalArchiveContentIndex openGlobalArchiveContentIndex() throws StorageException {
		return indexLayer.openGlobalIndex(S3GlobalArchiveContentIndex.class);
	}
}
