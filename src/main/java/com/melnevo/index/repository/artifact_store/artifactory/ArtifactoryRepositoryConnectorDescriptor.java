/*
 * Describes a project's Artifactory connector. It exposes the repository name, the archive search
 * and exclude patterns and the public context path as options, and checks them against the server.
 * On project creation it writes them as block parameters, creates and renames the per-connector
 * archive and commit-resolution indexes, and names the Artifactory change-retriever and
 * content-updater steps. Index names come from the repository identifier, so creation and renaming
 * have to produce the same names.
 */
package com.melnevo.index.repository.artifact_store.artifactory;

import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectorDescriptorBase;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.string.StringUtils;

public class ArtifactoryRepositoryConnectorDescriptor extends ArtifactStoreRepositoryConnectorDescriptorBase {

	/**
	 * The branch and files retrievers also read this option key from the connector configuration,
	 * so changing it changes what they look up.
	 */
	public static final String PUBLIC_CONTEXT_PATH_OPTION = "Public Context Path";
	/**
	 * The connection class uses this value when the context path is null; the field below starts
	 * with the same literal on its own.
	 */
	public static final String DEFAULT_ARTIFACTORY_PUBLIC_CONTEXT_PATH = "artifactory";
	public static final String REPOSITORY_OPTION = "Repository";
	public static final String NAME_SEARCH_PATTERN_OPTION = "Name Search Pattern";
	public static final String PATH_SEARCH_PATTERN_OPTION = "Path Search Pattern";
	public static final String ZIP_EXCLUDE_PATTERN_OPTION = "Zip Exclude Pattern";

	@ConfigExposed(name = REPOSITORY_OPTION, description = "The name of the repository to read from.")
	private String repositoryName;

	/**
	 * The default is the single pattern "*.zip", so an unchanged configuration finds only zip
	 * archives by simple name.
	 */
	@ConfigExposed(name = NAME_SEARCH_PATTERN_OPTION, description = "The pattern on the simple name used for finding archive files. Supported wildcards are '*' and '?'. Separate multiple patterns with comma or newline.")
	private List<String> nameSearchPatterns = new ArrayList<>(List.of("*.zip"));

	@ConfigExposed(name = ZIP_EXCLUDE_PATTERN_OPTION, description = "Ant patterns used to exclude all archives whose full paths (path + name) match any of the given patterns. Paths will be matched case-insensitively.")
	private List<String> zipExcludePatterns = new ArrayList<>();

	@ConfigExposed(name = PATH_SEARCH_PATTERN_OPTION, description = "The pattern on the full path used for finding archive files. Supported wildcards are '*' and '?'. Separate multiple patterns with comma or newline.")
	private List<String> pathSearchPatterns = new ArrayList<>();

	/**
	 * An empty value reaches the client as an empty path, while a null value is replaced by the
	 * default only in the connection class and not in checkConnection.
	 */
	@ConfigExposed(name = PUBLIC_CONTEXT_PATH_OPTION, description = "The path which will be publicly used to access Artifactory. If Artifactory is accessible on the root of the server leave empty.")
	private String publicContextPath = "artifactory";

	/** Constructor */
	public ArtifactoryRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.ARTIFACTORY, "master");
		autoExpose();
		hideOption("Path suffix");
	}

	@Override
	protected void setCommonParameters(TriggerBuilder trigger, ProjectCreationProxy proxy)
			throws ProjectConfigurationException {

		super.setCommonParameters(trigger, proxy);
		// super runs first so the common parameters are written before these. Single values use
		// addBlockParameter and the three pattern lists use addBlockParameters.
		trigger.addBlockParameter("repository-name", repositoryName);
		trigger.addBlockParameter("public-context-path", publicContextPath);
		trigger.addBlockParameters("name-search-pattern", nameSearchPatterns);
		trigger.addBlockParameters("path-search-pattern", pathSearchPatterns);
		trigger.addBlockParameters("zip-exclude-pattern", zipExcludePatterns);
	}

	@Override
	protected void renameArchiveIndex(TriggerBuilder trigger) {
		// use field repository identifier
		trigger.renameIndex(ArtifactoryArchiveIndex.BASE_NAME, ArtifactoryArchiveIndex.createIndexName(repositoryIdentifier));
		// The commit-cache name is joined inline here and again in createArchiveIndex, so "repo1"
		// gives "repo1-artifactory-commit-resolution-cache" only while both places match.
		trigger.renameIndex(ArtifactoryCommitResolutionCacheIndex.BASE_NAME,
				repositoryIdentifier + "-" + ArtifactoryCommitResolutionCacheIndex.BASE_NAME);
	}

	@Override
	protected void createArchiveIndex(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Creates the indexes under the same names that renameArchiveIndex produces, so the
		// renamed trigger references point at these indexes.
		proxy.createProjectIndex(ArtifactoryArchiveIndex.class,
				ArtifactoryArchiveIndex.createIndexName(repositoryIdentifier));
		proxy.createProjectIndex(ArtifactoryCommitResolutionCacheIndex.class,
				repositoryIdentifier + "-" + ArtifactoryCommitResolutionCacheIndex.BASE_NAME);
	}

	@Override
	protected void checkConnection() throws ConnectorValidationException {
		// validate user input
		if (StringUtils.isEmpty(repositoryName)) {
			throw new ConnectorValidationException("Repository name not provided!");
		}

		// This runs only after a null or empty repository name has already been rejected. The
		// client gets the raw field values, including a context path that may be null.
		try {
			SimpleArtifactoryClient client = new SimpleArtifactoryClient(url, username, password, publicContextPath);
			if (!client.repositoryExists(repositoryName)) {
				throw new ConnectorValidationException("Repository '" + repositoryName
						+ "' does not exist or is not readable for user '" + username + "'!");
			}
		} catch (RepositoryException e) {
			// Client failures become validation errors that keep the message and the cause.
			throw new ConnectorValidationException("Could not connect to Artifactory: " + e.getMessage(), e);
		} catch (ProjectConfigurationException e) {
			throw new ConnectorValidationException(e);
		}
	}

	/**
	 * Sets the name of the Artifactory repository to read from.
	 */
	public void setRepositoryName(String repositoryName) {
		this.repositoryName = repositoryName;
	}

	@Override
	protected String getChangeRetrieverBlockName() {
		// The block name is the fully qualified class name, so renaming or moving that class
		// changes the value written into the trigger.
		return ArtifactoryChangeRetriever.class.getName();
	}

	@Override
	protected String getContentUpdaterBlockName() {
		return ArtifactoryContentUpdater.class.getName();
	}

	@Override
	protected String getRepositoryOrBucketName() {
		return repositoryName;
	}

	@Override
	protected List<String> getExcludePatterns() {
		// Only the zip exclude patterns are returned here; the search patterns reach the steps
		// only as block parameters.
		return zipExcludePatterns;
	}
}
