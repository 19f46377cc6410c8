package com.melnevo.index.repository;

import java.util.Collection;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Own interface for fetching files based on project configuration.
 */
public interface IFilesRetriever {

	/**
	 * Returns the file paths of the given branch, using the supplied credentials and connector
	 * configuration.
	 */
	Collection<String> fetchFiles(ProjectMetaInfo projectMetaInfo, String branchName, ExternalCredentials credentials,
			ConnectorConfiguration configuration) throws RepositoryException, ProjectConfigurationException;

	/**
	 * Pairs a project id with its configuration; the configuration may be null.
	 */
	class ProjectMetaInfo {

		private final String projectId;
		private final ProjectConfiguration projectConfiguration;

		/**
		 * Only use this constructor if a project configuration should <b>not</b> be used! Consider reading the
		 * configuration from the index.
		 */
		public ProjectMetaInfo(String projectId) {
			// With no configuration, projectExists() reports false.
			this(projectId, null);
		}

		public ProjectMetaInfo(String projectId, ProjectConfiguration projectConfiguration) {
			this.projectId = projectId;
			this.projectConfiguration = projectConfiguration;
		}

		public String getProjectId() {
			return projectId;
		}

		public ProjectConfiguration getProjectConfiguration() {
			return projectConfiguration;
		}

		/**
		 * A project counts as existing only when a configuration was supplied.
		 */
		public boolean projectExists() {
			return projectConfiguration != null;
		}
	}

}
