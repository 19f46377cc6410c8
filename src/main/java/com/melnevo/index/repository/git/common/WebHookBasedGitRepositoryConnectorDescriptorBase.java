/*
 * A descriptor base for webhook-based git connectors. Validation first requires a configured
 * instance base URL. Project configuration creates the webhook through the subclass unless a
 * system property disables it, and then continues with the parent setup. It also adds the account
 * identifier and repository URL to the trigger parameters and exposes an expert option for the
 * findings badge position, which defaults to TOP.
 */
package com.melnevo.index.repository.git.common;

import com.melnevo.core.options.BaseUrlOption;

import java.io.IOException;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * Base class for webhook based git connectors.
 */
public abstract class WebHookBasedGitRepositoryConnectorDescriptorBase
		extends GitRepositoryManagementConnectorDescriptorBase {

	/**
	 * Legacy system property flag that disables the automatic webhook creation.
	 */
	protected static final boolean DISABLE_AUTOMATIC_WEBHOOK_CREATION_LEGACY_FLAG = Boolean
			.getBoolean("com.melnevo.feature-toggle.disable-automatic-webhook-creation");

	/**
	 * Indicates whether the automatic webhook creation is disabled, either via the
	 * current or the legacy system property.
	 */
	public static final boolean DISABLE_AUTOMATIC_WEBHOOK_CREATION = Boolean
			.getBoolean("com.melnevo.mergerequest.disable-automatic-webhook-creation")
			|| DISABLE_AUTOMATIC_WEBHOOK_CREATION_LEGACY_FLAG;

	/**
	 * Parameter name for the position where to display the findings badge
	 */
	public static final String FINDINGS_BADGE_POSITION_OPTION_NAME = "Findings badge position";
	public static final CommitVotingTriggerBase.EFindingsBadgePosition FINDINGS_BADGE_POSITION_DEFAULT = CommitVotingTriggerBase.EFindingsBadgePosition.TOP;
	/**
	 * Changing this option does not require a re-analysis, and only expert-level configuration
	 * views show it.
	 */
	@ConfigExposed(name = FINDINGS_BADGE_POSITION_OPTION_NAME, visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "The position of where to display the findings badge in the pull request.")
	protected CommitVotingTriggerBase.EFindingsBadgePosition findingsBadgePosition = FINDINGS_BADGE_POSITION_DEFAULT;

	/** Constructor */
	protected WebHookBasedGitRepositoryConnectorDescriptorBase(ERepositoryConnector type) {
		super(type);
	}

	@Override
	public void validate() throws ConnectorValidationException {
		try {
			// Webhook-based connectors need the instance base URL. A missing URL, or a storage
			// failure while reading it, becomes a ConnectorValidationException.
			if (BaseUrlOption.getBaseUrl(serverOptionIndex) == null) {
				throw new ConnectorValidationException(
						"Instance base URL not configured! Please ask your Melnevo administrator to "
								+ "configure the base URL.");
			}
		} catch (StorageException e) {
			throw new ConnectorValidationException(e);
		}
		// The base-URL check runs before the parent validation, so a missing base URL is reported
		// first.
		super.validate();
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		try {
			// Both flags are read once when the class loads, using Boolean.getBoolean, so they are
			// true only if a property is set to "true" (case ignored). Changing the property later
			// has no effect.
			if (!DISABLE_AUTOMATIC_WEBHOOK_CREATION) {
				// The hook is created before the parent configuration runs, and any failure is
				// wrapped in a ProjectConfigurationException and stops configuration before
				// super.configureProject.
				ensureHookIsConfigured();
			}
		} catch (StorageException | ServiceCallException | IOException e) {
			throw new ProjectConfigurationException(e);
		}

		super.configureProject(proxy);
	}

	@Override
	protected void setPullRequestSynchronizerParameters(TriggerBuilder trigger) {
		super.setPullRequestSynchronizerParameters(trigger);
		// The account identifier is added after the parent's synchronizer parameters.
		trigger.addBlockParameter("account-identifier", accountIdentifier.getAccountIdentifier());
	}

	@Override
	protected void setCommonParameters(TriggerBuilder trigger, ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		super.setCommonParameters(trigger, proxy);
		// "repository-path" is the same name as the connector base's repositoryPath step
		// parameter, and its value is the connector URL.
		trigger.addBlockParameter("repository-path", url);
	}

	/**
	 * Use this method to ensure that a web-hook is configured
	 */
	protected abstract void ensureHookIsConfigured() throws StorageException, ServiceCallException, IOException;

}
