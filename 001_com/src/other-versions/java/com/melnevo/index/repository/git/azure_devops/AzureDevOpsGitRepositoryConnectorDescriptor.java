/*
 * Describes an Azure DevOps Git connector to the web hook based Git connector base by naming the
 * blocks and steps it plugs in and by keeping the repository's service hooks in place. init must
 * run first. It builds the REST client, resolves the repository by name, and keeps its remote URL,
 * repository id and project id. ensureHookIsConfigured then uses them to move hooks from the
 * legacy endpoint to the current one and to create hooks only for events not yet covered.
 */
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

/**
 * A {@link WebHookBasedGitRepositoryConnectorDescriptorBase} for Azure DevOps Git repositories.
 */
public class AzureDevOpsGitRepositoryConnectorDescriptor
		extends WebHookBasedGitRepositoryConnectorDescriptorBase {

	/**
	 * Legacy webhook endpoint
	 */
	public static final String LEGACY_AZURE_HOOK_END_POINT = "azure-devops-hook";

	/**
	 * Melnevo webhook endpoint for Azure DevOps Git
	 */
	public static final String AZURE_HOOK_END_POINT = "api/azure-devops-git/web-hook";

	/**
	 * The events to which Melnevo subscribes to.
	 */
	@VisibleForTesting
	static final Set<String> SERVICE_HOOK_EVENTS = Set.of(
			"git.push",
			"git.pullrequest.created",
			"git.pullrequest.updated"
	);

	/**
	 * Set in init and used for every subscription call in ensureHookIsConfigured.
	 */
	private AzureDevOpsGitClient client;

	/**
	 * Filled in by init. filterHooksUsingUrlAndEvents calls equals on this field and on projectId,
	 * so calling it before init throws NullPointerException.
	 */
	private String repositoryId;

	private String projectId;

	public AzureDevOpsGitRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.AZURE_DEVOPS_GIT);
	}

	/**
	 * Test-only constructor that sets the inherited repository name without running init.
	 */
	@VisibleForTesting
	AzureDevOpsGitRepositoryConnectorDescriptor(String repositoryName) {
		this();
		this.repositoryName = repositoryName;
	}

	public String getName() {
		return ERepositoryConnector.AZURE_DEVOPS_GIT.getReadableName();
	}

	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		super.init(context);
		try {
			// Built from the configured url and account, with system default retries and errors
			// raised as ProjectConfigurationException.
			client = new AzureDevOpsGitClient(url, username, password, repositoryName,
					TimeoutRetryPolicy.SYSTEM_DEFAULT,
					ProjectConfigurationException::new);
			IRepositoryRestClient.Repository repository = client.getRepository(client.getRepositoryName());
			// Overwrites the configured url with the repository's remote URL, so later readers of
			// url see that value.
			url = repository.getRemoteUrl();
			repositoryId = repository.getId();
			projectId = repository.getProjectId();
		} catch (ServiceCallException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	@Override
	protected void ensureHookIsConfigured() throws StorageException, ServiceCallException {
		// Both endpoints share the server base URL and differ only in the suffix, which is how
		// legacy hooks are told apart.
		String legacyUrl = BaseUrlOption.getBaseUrl(serverOptionIndex) + LEGACY_AZURE_HOOK_END_POINT;
		String expectedUrl = BaseUrlOption.getBaseUrl(serverOptionIndex) + AZURE_HOOK_END_POINT;

		// The subscription list is fetched once and filtered twice, once for the legacy URL and
		// once for the current URL.
		List<ISubscriptionRestClient.Subscription> webHooks = client.getHookSubscriptions();
		List<ISubscriptionRestClient.Subscription> existingLegacyWebHooks = filterHooksUsingUrlAndEvents(webHooks, legacyUrl,
				SERVICE_HOOK_EVENTS);

		if (!existingLegacyWebHooks.isEmpty()) {
			// Replace existing web hooks which use the legacy URL
			for (ISubscriptionRestClient.Subscription hook : existingLegacyWebHooks) {
				// Each legacy hook keeps its id and event type and is pointed at the current URL.
				client.replaceRepositoryWebHook(hook.id, repositoryId, projectId, expectedUrl, hook.eventType);
			}
		}

		// Events of the replaced hooks count as covered. Example: a legacy hook for git.push
		// leaves git.pullrequest.created and git.pullrequest.updated. If a current-URL hook covers
		// only created, hookEvents below becomes just updated, and one hook is created for it.
		Set<String> remainingEvents = getEventsNotAvailableInWebHooks(existingLegacyWebHooks, SERVICE_HOOK_EVENTS);
		if (remainingEvents.isEmpty()) {
			return;
		}

		List<ISubscriptionRestClient.Subscription> existingWebHooks = filterHooksUsingUrlAndEvents(webHooks, expectedUrl, remainingEvents);
		// Compares distinct events, so two hooks for one event cannot hide a missing one.
		Set<String> hookEvents = getEventsNotAvailableInWebHooks(existingWebHooks, remainingEvents);
		if (hookEvents.isEmpty()) {
			// We have enough web hooks for our remaining events and don't have to create any new ones
			return;
		}

		// Creates hooks only for the events that neither the replaced hooks nor the current ones
		// cover.
		client.createRepositoryWebHooks(repositoryId, projectId, expectedUrl, hookEvents);
	}

	@VisibleForTesting
	List<ISubscriptionRestClient.Subscription> filterHooksUsingUrlAndEvents(
			List<ISubscriptionRestClient.Subscription> webHooks, String expectedUrl,
			Collection<String> expectedEvents) {
		// A hook matches only if it is enabled, aims at expectedUrl, is published for this
		// repository and project, and is for one of the expected events. Hooks with missing
		// consumer or publisher inputs never match.
		return CollectionUtils.filter(webHooks, hook ->
				hook.isEnabled() &&
						hook.consumerInputs != null &&
						expectedUrl.equals(hook.consumerInputs.url) &&
						hook.publisherInputs != null &&
						repositoryId.equals(hook.publisherInputs.repositoryId) &&
						projectId.equals(hook.publisherInputs.projectId) &&
						CommonUtils.isOneOf(hook.eventType, expectedEvents));
	}

	private static Set<String> getEventsNotAvailableInWebHooks(
			List<ISubscriptionRestClient.Subscription> webHooks, Collection<String> eventList) {
		// Collects the event types of the given hooks and returns those listed events that none of
		// them carries.
		List<String> existingEvents = CollectionUtils.map(webHooks, subscription -> subscription.eventType);
		return CollectionUtils.subtract(eventList, existingEvents);
	}

	/**
	 * These four overrides name the concrete Azure DevOps Git pieces the base wires in: blocks by
	 * class name and steps by class.
	 */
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
