/*
 * Describes the ScmManager connector by binding the web-hook based Git descriptor base to
 * ScmManager-specific steps and triggers. init validates the repository name and creates a client
 * from the configured url, username and password. It then overwrites url with the repository's
 * HTTP clone URL fetched through that client. ensureHookIsConfigured uses the client, so init must
 * run first. The remaining overrides name the synchronizer, change retriever, annotation trigger
 * and content updater used for ScmManager.
 */
package com.melnevo.index.repository.git.scm_manager;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.WebHookBasedGitRepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.git.github.GitHubClientHelper;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/** Repository connector descriptor for ScmManager. */
public class ScmManagerRepositoryConnectorDescriptor extends WebHookBasedGitRepositoryConnectorDescriptorBase {

	/** The end-point which is expected by the Melnevo ScmManager plugin. */
	public static final String SCM_MANAGER_HOOK_END_POINT = "api/scm-manager/web-hook";

	/** Client to access ScmManager repositories. */
	private ScmManagerClient client;

	/** Creates a new instance. */
	public ScmManagerRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.SCM_MANAGER);
		hideOption("Findings badge position");
	}

	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		super.init(context);

		// Only checks that the name can be split; the result is discarded, and a name that fails
		// raises ProjectConfigurationException.
		GitHubClientHelper.splitRepositoryName(repositoryName, ProjectConfigurationException::new);
		// The client is created from url before url is overwritten below, so it keeps the
		// configured server address rather than the clone URL.
		client = new ScmManagerClient(url, username, password);

		try {
			// An empty result becomes a configuration error naming the repository.
			url = client.getRepositoryHttpCloneUrl(getRepositoryName()).orElseThrow(
					() -> new ProjectConfigurationException("Could not retrieve clone URL for repository: " + repositoryName));
		} catch (ServiceCallException e) {
			// Service failures are wrapped so callers of init see a configuration error instead of
			// the service exception.
			throw new ProjectConfigurationException(e);
		}
	}

	public String getName() {
		return ERepositoryConnector.SCM_MANAGER.getReadableName();
	}

	/**
	 * Configures the hook by sending the URL of this Melnevo instance to ScmManager.
	 */
	@Override
	protected void ensureHookIsConfigured() throws StorageException, ServiceCallException {
		// Send URL of Melnevo to ScmManager (and thereby to the ScmManager Melnevo plugin)
		client.putMelnevoInstanceUrl(BaseUrlOption.getBaseUrl(serverOptionIndex), getRepositoryName());
	}

	@Override
	protected Class<? extends AnalysisStepBase> getPullRequestSynchronizerClass() {
		return ScmManagerMergeRequestSynchronizer.class;
	}

	/**
	 * Block names are passed as fully qualified class names, while the synchronizer and annotation
	 * trigger are passed as Class objects.
	 */
	@Override
	protected String getChangeRetrieverBlockName() {
		return ScmManagerChangeRetriever.class.getName();
	}

	@Override
	protected Class<? extends CommitVotingTriggerBase<?>> getMergeRequestAnnotationTriggerClass() {
		return ScmManagerMergeRequestAnnotationTrigger.class;
	}

	@Override
	protected String getContentUpdaterBlockName() {
		return ScmManagerContentUpdater.class.getName();
	}
}
