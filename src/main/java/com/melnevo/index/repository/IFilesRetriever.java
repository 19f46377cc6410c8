package com.melnevo.index.repository;

import java.util.Collection;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Provides the list of files for a given project.
 */
public interface IFilesRetriever {

	/**
	 * Return a list of files for the given project.
	 *
	 * @param projectMetaInfo         contains the {@link InternalProjectId} and the {@link ProjectConfiguration}
	 *                                (the latter either set to {@code null} or an actual configuration)
	 * @param basePath                path from which the retriever was constructed
	 * @param externalAccountAndLogin {@link ExternalCredentials} of the account configured in the project's
	 *                                {@link ConnectorConfiguration}
	 * @param connectorConfiguration  the retriever's {@link ConnectorConfiguration}
	 * @return a list of files for the given project
	 */
	Collection<String> fetchFiles(ProjectMetaInfo projectMetaInfo, String basePath,
								  ExternalCredentials externalAccountAndLogin, ConnectorConfiguration connectorConfiguration)
			throws RepositoryException, ProjectConfigurationException;

	/**
	 * Groups everything we need to know about the project that needs to be analyzed, i.e. the {@link InternalProjectId}
	 * and the PCF.
	 */
	class ProjectMetaInfo {

		/**
		 * Always set; only the configuration may be null.
		 */
		private final InternalProjectId projectId;

		/**
		 * Is {@code null} if the project specified in the repository configuration does not exist, and must be {@code
		 * null} if {@link #projectExists} returns {@code false}
		 */
		private final ProjectConfiguration projectConfiguration;

		/**
		 * Builds the variant with no configuration, for which projectExists returns false.
		 */
		public ProjectMetaInfo(InternalProjectId projectId) {
			this(projectId, null);
		}

		public ProjectMetaInfo(InternalProjectId projectId, ProjectConfiguration projectConfiguration) {
			this.projectId = projectId;
			this.projectConfiguration = projectConfiguration;
		}

		public InternalProjectId getProjectId() {
			return projectId;
		}

		public ProjectConfiguration getProjectConfiguration() {
			return projectConfiguration;
		}

		/**
		 * @return {@code true} if the project specified via the repository configuration exists, {@code false}
		 * otherwise.
		 */
		public boolean projectExists() {
			// Existence is inferred solely from a non-null configuration, so passing null for an
			// existing project makes it look absent.
			return projectConfiguration != null;
		}
	}
}
