/*
 * Adapts the generic global archive-content maintenance to the Artifactory index types. The base
 * class runs the cleanup and calls back here to open the single global index and, for a connector
 * of a project, that connector's archive index. The global index name is added to the write stores
 * so the trigger can write to it.
 */
package com.melnevo.index.repository.artifact_store.artifactory;

import com.melnevo.index.repository.artifact_store.GlobalArchiveContentIndexMaintenanceTriggerBase;

import java.util.Collections;
import java.util.Set;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Global maintenance trigger to clean up the global archive content index of Artifactory connectors.
 */
public class ArtifactoryGlobalArchiveContentIndexMaintenanceTrigger extends GlobalArchiveContentIndexMaintenanceTriggerBase<ArtifactoryArchiveIndex, ArtifactoryGlobalArchiveContentIndex> {

	@Override
	public Set<String> getWriteStores() {
		// The union keeps every store the base class already declares, and a name that is already
		// present appears once.
		return CollectionUtils.unionSet(super.getWriteStores(), Collections.singletonList(
				ArtifactoryGlobalArchiveContentIndex.INDEX_NAME));
	}

	@Override
	protected ArtifactoryGlobalArchiveContentIndex openGlobalArchiveContentIndex() throws StorageException {
		return indexLayer.openGlobalIndex(ArtifactoryGlobalArchiveContentIndex.class);
	}

	@Override
	protected ArtifactoryArchiveIndex openProjectArchiveIndex(SchemaAwareStorageSystem projectStorageSystem,
															 ConnectorConfiguration connector) throws StorageException {
		// createIndexName is the same helper the descriptor uses to create and rename the index,
		// so identifier "repo1" gives "repo1-artifactory-archive-content" on both sides.
		return projectStorageSystem.openProjectIndex(ArtifactoryArchiveIndex.class,
				ArtifactoryArchiveIndex.createIndexName(connector.getIdentifier()), null);
	}
}
