package com.melnevo.index.repository.git.azure_devops;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.core.tfs.IRepositoryRestClient;
import com.melnevo.core.tfs.ISubscriptionRestClient;
import com.melnevo.core.tfs.TimeoutRetryPolicy;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.WebHookBasedGitRepositoryConnectorDescriptorBase;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.util.CommonUtils;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** {@link RepositoryConnectorDescriptor} for {@link AzureDevOpsGitRepositoryConnector}. */
public class AzureDevOpsGitRepositoryConnectorDescriptor extends WebHookBasedGitRepositoryConnectorDescriptorBase {

	/** The end point that should be used for the old implementation using web hooks. */
	public static final String LEGACY_AZURE_HOOK_END_POINT = "azure-devops-hook";

	/** The end point that should be used for azure devops git web hooks. */
	public static final String AZURE_HOOK_END_POINT = "api/azure-devops-git/web-hook";

	/** Event types for which to register service hooks. */
	@VisibleForTesting
	static final Set<String> SERVICE_HOOK_EVENTS = Set.of("git.push", "git.pullrequest.created", "git.pullrequest.updated");

	/** Makes REST calls to create service hooks. */
	private AzureDevOpsGitClient client;

	/**
	 * The UID of the repository we retrieve from the REST client after checking the credentials and repository.
	 */
	private String repositoryId;

	/** The UID of the repository's project we retrieve from the REST client after checking the repository. */
	private String projectId;

	/**
	 * Used when the descriptor is deserialized.
	 */
	@SuppressWarnings("unused")
	private AzureDevOpsGitRepositoryConnectorDescriptor() {
		// Used for deserialization; the connector type is fixed to Azure DevOps Git.
		super(ERepositoryConnector.AZURE_DEVOPS_GIT);
		autoExpose();
	}

	@VisibleForTesting
	AzureDevOpsGitRepositoryConnectorDescriptor(String repositoryName) {
		this();
		this.repositoryName = repositoryName;
	}

	public String getName() {
		return ERepositoryConnector.AZURE_DEVOPS_GIT.getReadableName();
	}

	/**
	 * Contacts the server at init, so a bad URL, credentials or repository name fails
	 * configuration here. The configured URL is overwritten with the repository's remote URL, and
	 * the repository and project ids are stored; hook filtering compares against them, so it needs
	 * init to have run first.
	 */
	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		super.init(context);
		try {
			client = new AzureDevOpsGitClient(url, username, password, repositoryName,
					TimeoutRetryPolicy.SYSTEM_DEFAULT, ProjectConfigurationException::new);
			IRepositoryRestClient.Repository repository = client.getRepository(client.getRepositoryName());
			url = repository.getRemoteUrl();
			repositoryId = repository.getId();
			projectId = repository.getProjectId();
		} catch (ServiceCallException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	/**
	 * Migrates hooks on the legacy end point to the current one, then creates hooks only for
	 * events still uncovered. Running it again adds nothing once every event has a matching
	 * enabled hook.
	 */
	@Override
	protected void ensureHookIsConfigured() throws StorageException, ServiceCallException {
		String legacyUrl = BaseUrlOption.getBaseUrl(serverOptionIndex) + LEGACY_AZURE_HOOK_END_POINT;
		String expectedUrl = BaseUrlOption.getBaseUrl(serverOptionIndex) + AZURE_HOOK_END_POINT;

		List<ISubscriptionRestClient.Subscription> webHooks = client.getHookSubscriptions();

		List<ISubscriptionRestClient.Subscription> existingLegacyWebHooks = filterHooksUsingUrlAndEvents(webHooks, legacyUrl,
				SERVICE_HOOK_EVENTS);
		if (!existingLegacyWebHooks.isEmpty()) {
			// if we found any legacy web hooks -> we replace all
			for (ISubscriptionRestClient.Subscription hook : existingLegacyWebHooks) {
				// Replacing keeps each hook's id and event type and only moves it to the new URL,
				// so the replaced events count as covered below.
				client.replaceRepositoryWebHook(hook.id, repositoryId, projectId, expectedUrl, hook.eventType);
			}
		}

		// we check again which events are still missing and add them
		Set<String> remainingEvents = getEventsNotAvailableInWebHooks(existingLegacyWebHooks, SERVICE_HOOK_EVENTS);
		if (remainingEvents.isEmpty()) {
			// no remaining events relevant for this hook anymore
			return;
		}

		List<ISubscriptionRestClient.Subscription> existingWebHooks = filterHooksUsingUrlAndEvents(webHooks, expectedUrl, remainingEvents);
		// Compares distinct events, so two hooks for one event cannot hide a missing one.
		Set<String> hookEvents = getEventsNotAvailableInWebHooks(existingWebHooks, remainingEvents);
		if (hookEvents.isEmpty()) {
			return;
		}

		client.createRepositoryWebHooks(repositoryId, projectId, expectedUrl, hookEvents);
	}

	/**
	 * A hook matches only if it is enabled, points at the URL, belongs to this repository and
	 * project, and has one of the events. Hooks with null consumer or publisher inputs never
	 * match.
	 */
	@VisibleForTesting
	List<ISubscriptionRestClient.Subscription> filterHooksUsingUrlAndEvents(List<ISubscriptionRestClient.Subscription> webHooks, String expectedUrl,
													Collection<String> expectedEvents) {
		return CollectionUtils.filter(
				webHooks, hook -> hook.isEnabled() &&
								  hook.consumerInputs != null && expectedUrl.equals(hook.consumerInputs.url) &&
								  hook.publisherInputs != null && repositoryId.equals(hook.publisherInputs.repositoryId) &&
								  projectId.equals(hook.publisherInputs.projectId) &&
								  CommonUtils.isOneOf(hook.eventType, expectedEvents));
	}

	/**
	 * Returns the events with no hook in the list; duplicates among hooks have no effect.
	 */
	private static Set<String> getEventsNotAvailableInWebHooks(List<ISubscriptionRestClient.Subscription> webHooks,
															   Collection<String> eventList) {
		List<String> existingEvents = CollectionUtils.map(webHooks, subscription -> subscription.eventType);
		return CollectionUtils.subtract(eventList, existingEvents);
	}

	@Override
	protected String getChangeRetrieverBlockName() {
		return AzureDevOpsGitChangeRetriever.class.getName();
	}

	@Override
	protected Class<? extends AnalysisStepBase> getPullRequestSynchronizerClass() {
		return AzureDevOpsGitMergeRequestSynchronizer.class;
	}

	@Override
	protected String getContentUpdaterBlockName() {
		return AzureDevOpsGitContentUpdater.class.getName();
	}

	@Override
	protected Class<? extends CommitVotingTriggerBase<?>> getMergeRequestAnnotationTriggerClass() {
		return AzureDevOpsGitMergeRequestAnnotationTrigger.class;
	}

}
