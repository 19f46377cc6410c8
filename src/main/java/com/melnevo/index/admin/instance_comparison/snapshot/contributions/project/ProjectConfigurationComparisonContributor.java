/*
 * Reads the stored configuration of one project and wraps it as a comparison contribution.
 * createComparisonInput opens the project's meta index through the storage system provided by the
 * base class, reads the ProjectConfiguration value from it, and builds the contribution under the
 * label "Project Configuration".
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Contributor for project configuration
 */
public class ProjectConfigurationComparisonContributor extends ProjectComparisonContributorBase {

	public ProjectConfigurationComparisonContributor(
			IndexLayer indexLayer, InternalProjectId internalProjectId, PublicProjectId publicProjectId,
			long endTimestamp, boolean detailedLogs) {
		// The base constructor takes the timestamp and log flag before the two project ids, which
		// is a different order from this constructor's parameters.
		super(indexLayer, endTimestamp, detailedLogs, internalProjectId, publicProjectId);
	}

	@Override
	public ProjectConfigurationComparisonContribution createComparisonInput() throws StorageException {
		ProjectStorageSystem projectStorageSystem = getProjectStorageSystem();
		MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class,
				null);
		ProjectConfiguration projectConfiguration = metaIndex.getValue(ProjectConfiguration.class);
		// The contribution is keyed by the public project id, while the internal id is removed
		// from the compared values.
		return new ProjectConfigurationComparisonContribution(
				"Project Configuration", publicProjectId.toString(), projectConfiguration);
	}
}
