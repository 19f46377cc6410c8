/*
 * Evicts stale entries from the global archive content index and then purges the matching archive
 * processing data from every project. execute first removes all revisions not accessed within the
 * cache duration. It then walks each project's Artifactory connectors and drops those revisions
 * from each connector's own archive index. getWriteStores adds the global index name, so this
 * trigger may write to that index.
 */
package com.melnevo.index.repository.artifactory;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Cleans up the global {@link ArtifactoryGlobalArchiveContentIndex} to prevent a disk leak from accumulation data in
 * there (the index stores the contents of all files downloaded). We only remove data if it was not accessed within the
 * last two days.
 */
public class ArtifactoryGlobalArchiveContentIndexMaintenanceTrigger extends MaintenanceTriggerBase {

	/**
	 * Two days, which is 172,800,000 milliseconds.
	 */
	private static final long CACHE_DURATION = TimeUnit.DAYS.toMillis(2);

	public void execute() throws Exception {
		ArtifactoryGlobalArchiveContentIndex contentIndex = indexLayer
				.openGlobalIndex(ArtifactoryGlobalArchiveContentIndex.class);
		// The cutoff is now minus two days, so a revision last accessed 49 hours ago is removed,
		// and one accessed 47 hours ago is kept.
		Set<CommitTreeRevision> removedRevisions = contentIndex
				.removeAllEntriesLastAccessedBefore(System.currentTimeMillis() - CACHE_DURATION);

		// Every project is visited even when no revisions were removed.
		for (String project : indexLayer.openProjectIndex().getAllKeys()) {
			SchemaAwareStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(project);
			MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
			// Connectors are matched by the readable name of the Artifactory connector type. A
			// project with none skips the inner loop.
			List<ConnectorConfiguration> connectors = metaIndex.getValue(ProjectConfiguration.class)
					.getConnectorsByName(ERepositoryConnector.ARTIFACTORY.getReadableName());
			for (ConnectorConfiguration connector : connectors) {
				removeArchiveProcessingInformationFromArchiveIndex(removedRevisions, projectStorageSystem, connector);
			}
		}
	}

	private void removeArchiveProcessingInformationFromArchiveIndex(Set<CommitTreeRevision> removedRevisions,
			SchemaAwareStorageSystem projectStorageSystem, ConnectorConfiguration connector) throws StorageException {
		// Each connector has its own archive index, whose name is derived from the connector
		// identifier.
		ArtifactoryArchiveIndex archiveIndex = projectStorageSystem
				.openProjectIndex(ArtifactoryArchiveIndex.class, ArtifactoryArchiveIndex.createIndexName(connector.getIdentifier()), null);
		archiveIndex.removeArchiveProcessingInformationForRevisions(removedRevisions);
	}

	@Override
	public Set<String> getWriteStores() {
		return CollectionUtils.unionSet(super.getWriteStores(),
				Collections.singletonList(ArtifactoryGlobalArchiveContentIndex.INDEX_NAME));
	}
}
