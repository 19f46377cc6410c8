// Stand-in for the host engine's org.solmerio.engine.index.util.ProjectUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.index.util;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** Helpers for projects. */
public class ProjectUtils {

	/** Returns the configuration of the project. */
	public static ProjectConfiguration retrieveProjectConfig(IProjectId projectId, IndexLayer indexLayer)
			throws StorageException {
		return ProjectConfigurationUtils.getProjectConfiguration(projectId, indexLayer);
	}

	/** Returns the primary public id of the project with the given (internal or public) id; fails if there is none. */
	public static PublicProjectId resolveToPrimaryPublicId(IProjectId projectId,
			SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		ProjectIndex projectIndex = globalStorageSystem.openGlobalIndex(ProjectIndex.class);
		ProjectInfo projectInfo;
		if (projectId instanceof InternalProjectId) {
			projectInfo = projectIndex.resolveProject((InternalProjectId) projectId);
		} else {
			projectInfo = projectIndex.resolveProject(new PublicProjectId(projectId.asText()));
		}
		if (projectInfo == null) {
			throw new StorageException("Project not found: " + projectId.asText());
		}
		return projectInfo.getPrimaryPublicId();
	}
}
