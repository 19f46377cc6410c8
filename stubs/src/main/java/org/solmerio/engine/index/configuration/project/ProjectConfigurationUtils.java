// Stand-in for the host engine's org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.project;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** Reads the configuration of a project, which the project keeps in its meta index. */
public class ProjectConfigurationUtils {

	/** Returns the configuration of the project. */
	public static ProjectConfiguration getProjectConfiguration(IProjectId projectId, IndexLayer indexLayer)
			throws StorageException {
		return indexLayer.openProjectStorageSystem(projectId).openProjectIndex(MetaIndex.class, null)
				.getValue(ProjectConfiguration.class);
	}

	/** Returns the name of the analysis profile the project is configured with. */
	public static String getAnalysisProfileNameForProject(IProjectId projectId, IndexLayer indexLayer)
			throws StorageException {
		ProjectConfiguration configuration = getProjectConfiguration(projectId, indexLayer);
		if (configuration == null) {
			throw new StorageException("The project " + projectId + " has no configuration");
		}
		return configuration.getAnalysisProfileName();
	}

	/** Returns the configuration of the project of the storage system; if wanted, fails if there is none. */
	public static ProjectConfiguration getProjectConfiguration(SchemaAwareStorageSystem projectStorageSystem,
			boolean failIfMissing) throws StorageException {
		ProjectConfiguration configuration = projectStorageSystem.openProjectIndex(MetaIndex.class, null)
				.getValue(ProjectConfiguration.class);
		if (configuration == null && failIfMissing) {
			throw new StorageException("The project has no configuration");
		}
		return configuration;
	}
}
