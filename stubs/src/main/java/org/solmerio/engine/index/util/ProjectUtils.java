// Stand-in for the host engine's org.solmerio.engine.index.util.ProjectUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.index.util;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/** Helpers for projects. */
public class ProjectUtils {

	/** Returns the configuration of the project. */
	public static ProjectConfiguration retrieveProjectConfig(IProjectId projectId, IndexLayer indexLayer)
			throws StorageException {
		return ProjectConfigurationUtils.getProjectConfiguration(projectId, indexLayer);
	}
}
