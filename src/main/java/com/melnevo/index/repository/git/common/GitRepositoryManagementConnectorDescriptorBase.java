/*
 * Configures a Git connector for a named hosted repository on top of the voting-capable Git base.
 * On init it opens the global server option index. Project configuration first runs the inherited
 * setup and then adds a periodic pull request synchronizer trigger, whose class subclasses supply.
 * Storing configuration records a mapping from repository name to the change retriever trigger
 * name. The repository name reaches both the common triggers and the synchronizer as the
 * "repository-name" block parameter.
 */
package com.melnevo.index.repository.git.common;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.base.RepositoryToTriggerMappingIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.version.Version;

public abstract class GitRepositoryManagementConnectorDescriptorBase extends VoteSupportingGitRepositoryConnectorDescriptorBase {

	/** Option name of option {@link #repositoryName} */
	public static final String REPOSITORY_NAME_OPTION_NAME = "Repository name";

	/** Polling interval of the merge request synchronization, overridable via system property */
	public static final int MERGE_REQUEST_POLLING_INTERVAL_SECONDS = Integer
			.getInteger("com.melnevo.mergerequest.polling_interval_seconds", 24 * 60 * 60);

	/** The name of the repository in the format (Organization)/(Repository name) */
	@ConfigExposed(name = REPOSITORY_NAME_OPTION_NAME, description = "The name of the repository, e.g. 'example-org/example-repository'.", visibility = EConfigVisibility.DEFAULT)
	protected String repositoryName;

	/**
	 * The server options stored in Melnevo
	 */
	protected ServerOptionIndex serverOptionIndex;

	protected GitRepositoryManagementConnectorDescriptorBase(ERepositoryConnector repositoryConnectorType) {
		super(repositoryConnectorType);

		// Sets the polling interval to 3600 seconds (one hour) for this connector family before
		// options are exposed.
		pollingIntervalSeconds = 3600;
		autoExpose();

		// These two inherited options are hidden from configuration for this connector.
		hideOption("Path suffix");
		hideOption("SSH Private Key ID");
	}

	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		super.init(context);
		try {
			// super.init must run first; a StorageException is rethrown wrapped so that init fails
			// only with ProjectConfigurationException.
			serverOptionIndex = context.getGlobalStorageSystem().openGlobalIndex(ServerOptionIndex.class);
		} catch (StorageException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		super.configureProject(proxy);
		// Runs after the inherited configuration, so the synchronizer trigger is added alongside
		// the triggers the base classes create.
		createPullRequestSynchronizer(proxy);
	}

	/** {@inheritDoc} */
	@Override
	public void storeConfigurationData(SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		super.storeConfigurationData(projectStorageSystem);

		RepositoryToTriggerMappingIndex mappingIndex = projectStorageSystem
				.openProjectIndex(RepositoryToTriggerMappingIndex.class, null);
		// Stores repository name to changeRetrieverTriggerName, so the change retriever trigger
		// can be found from a repository name alone.
		mappingIndex.insertMapping(getRepositoryName(), changeRetrieverTriggerName);
	}

	private void createPullRequestSynchronizer(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		TriggerBuilder triggerBuilder = new TriggerBuilder(getPullRequestSynchronizerClass());
		setPullRequestSynchronizerParameters(triggerBuilder);
		// The trigger is registered under repositoryIdentifier.
		proxy.createTrigger(triggerBuilder, repositoryIdentifier);
	}

	/** Set the given parameters in the pull request synchronizer trigger builder */
	protected void setPullRequestSynchronizerParameters(TriggerBuilder triggerBuilder) {
		triggerBuilder.addBlockParameter("repository-name", getRepositoryName());
		// The period is 86400 seconds (24 * 60 * 60, one day) unless the system property
		// com.melnevo.mergerequest.polling_interval_seconds gives another integer.
		triggerBuilder.setSchedulingParameter(ESchedulingParameter.PERIOD_SECONDS,
				Integer.toString(MERGE_REQUEST_POLLING_INTERVAL_SECONDS));
	}

	/** {@inheritDoc} */
	@Override
	protected void setCommonParameters(TriggerBuilder builder, ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		super.setCommonParameters(builder, proxy);
		// Reads the field directly, giving the same value as getRepositoryName().
		builder.addBlockParameter("repository-name", repositoryName);
	}

	/** Returns {@link #repositoryName} */
	public String getRepositoryName() {
		return repositoryName;
	}

	/** Returns the process class for the connector that synchronizes pull requests to Melnevo */
	protected abstract Class<? extends AnalysisStepBase> getPullRequestSynchronizerClass();

	/** Returns true if the given minimum version is newer than the current server version */
	protected static boolean isOutdatedServerVersion(Version minServerVersion, String currentServerVersion) {
		// Only the first two dot-separated parts are used: "7.3.1" becomes Version(7, 3) and the
		// "1" is dropped. A string with fewer than two parts throws
		// ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
		String[] parts = currentServerVersion.split("\\.");
		Version version = new Version(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
		return minServerVersion.compareTo(version) > 0;
	}
}
