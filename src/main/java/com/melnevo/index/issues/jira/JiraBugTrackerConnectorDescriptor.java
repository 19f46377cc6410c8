/*
 * Describes the Jira issue tracker connector: it wires the Jira synchronizer and cookie parameters
 * into project setup, and validates account details and the issue update options. Issue update
 * triggers are registered only when the update configuration has at least one category and at
 * least one destination. Validation first checks the account and projects, then the update options
 * locally, and finally the custom field mapping of the destinations against the server. Jira
 * client errors are turned into ConnectorValidationException. A 404 error gets a message
 * explaining that the required API endpoint is missing.
 */
package com.melnevo.index.issues.jira;

import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;
import com.melnevo.index.issues.jira.client.JiraClient;
import com.melnevo.index.issues.model.ExternalToolIssueCustomField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.model.jira_connector.EJiraIssueUpdateCategory;
import org.solmerio.engine.index.configuration.model.jira_connector.JiraIssueUpdateConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Descriptor for the Jira bug tracker/issue tracking system. */
public class JiraBugTrackerConnectorDescriptor extends BugTrackerConnectorDescriptorBase {

	/** Whether to write back data to Jira. */
	@ConfigExposed(name = "Add to Jira issues", visibility = EConfigVisibility.ADVANCED, description = "Allows to add information from Melnevo to Jira.", changeRequiresReAnalysis = false)
	private final JiraIssueUpdateConfiguration issueUpdateConfig = new JiraIssueUpdateConfiguration();

	/**
	 * Must stay equal to the name in the ConfigExposed annotation on issueUpdateConfig, because
	 * getIssueUpdateCategories looks up that option by this string.
	 */
	public static final String JIRA_ISSUE_UPDATE_CONFIGURATION_OPTION_NAME = "Add to Jira issues";

	/** Default constructor. */
	public JiraBugTrackerConnectorDescriptor() {
		super(EIssueTracker.JIRA);
		autoExpose();
	}

	/**
	 * Constructor.
	 * 
	 * @param credentials
	 *            The credentials to access the issue tracking system.
	 */
	public JiraBugTrackerConnectorDescriptor(AccountCredentials credentials) {
		super(EIssueTracker.JIRA, credentials);

		autoExpose();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Class<? extends IssueTrackerSynchronizerBase> getIssueSynchronizerClass() {
		// The base class uses this class to pick the synchronizer for Jira projects.
		return JiraIssueSynchronizer.class;
	}

	/** Cookies used for synchronization, one per entry. */
	@ConfigExposed(name = "Cookies", visibility = EConfigVisibility.EXPERT, description = "Pattern: (<domain>:)?<name>=<value>\n"
			+ "Lines starting with '##' are ignored.", multilineText = true, changeRequiresReAnalysis = false)
	private final List<String> cookies = new ArrayList<>();

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void configureAdditionalParameters(TriggerBuilder triggerBuilder) throws ProjectConfigurationException {
		super.configureAdditionalParameters(triggerBuilder);
		// The base parameters are configured first; the cookie lines are then passed unchanged
		// under the block parameter name "cookies".
		triggerBuilder.addBlockParameters("cookies", cookies);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		super.configureProject(proxy);

		// Both sets must be non-empty; a configuration with only categories or only destinations
		// registers no trigger, matching what validateIssueUpdateOptions rejects.
		if (!issueUpdateConfig.getCategories().isEmpty() && !issueUpdateConfig.getDestinations().isEmpty()) {
			// The same trigger class is registered for live and catch-up live analysis, so updates
			// also run while the analysis catches up.
			proxy.addPostRevisionAnalysisTrigger(EAnalysisState.LIVE_ANALYSIS,
					JiraIssueUpdatePostAnalysisTrigger.class);
			proxy.addPostRevisionAnalysisTrigger(EAnalysisState.CATCHUP_LIVE_ANALYSIS,
					JiraIssueUpdatePostAnalysisTrigger.class);
		}
	}

	/**
	 * Validates the account details, the issue update options and the custom field mapping of the issue update
	 * destinations.
	 */
	public void validateAccountDetails(String url, String username, String password)
			throws ConnectorValidationException {
		// Checks the server and the configured project list before any issue update settings are
		// looked at.
		JiraConnectorUtils.validateAccountDetails(url, username, password, projects, cookies);

		// This local check needs no server request and runs before the custom field mapping
		// request below.
		validateIssueUpdateOptions(issueUpdateConfig);
		try {
			JiraClient.validateCustomFieldMapping(url, username, password, cookies, issueUpdateConfig.getDestinations());
		} catch (BugTrackerException e) {
			// This check relies on the prefix of the client's message; if the wording changes, the
			// specific hint is lost and the generic wrap below applies.
			if (e.getMessage().startsWith("Jira server returned error code 404/not found")) {
				throw new ConnectorValidationException(
						"No Jira server found or Jira version too old. We need the /api/2 endpoints introduced with Jira 5.0! "
								+ "Specifically, we tried to access rest/api/2/project",
						e);
			}
			throw new ConnectorValidationException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected List<ExternalToolIssueCustomField> fetchCustomFields(String url, String username, String password)
			throws BugTrackerException {
		Map<String, String> customFieldMapping = JiraClient.getCustomFieldMapping(url, username, password, cookies);

		// Each map entry becomes one field, with the value as the first constructor argument and
		// the key as the second, plus false and an empty string.
		return CollectionUtils.map(customFieldMapping.entrySet(),
				entry -> new ExternalToolIssueCustomField(entry.getValue(), entry.getKey(), false, ""));
	}

	/**
	 * Validates the issue update configuration. If validation fails, an exception is thrown.
	 */
	private static void validateIssueUpdateOptions(JiraIssueUpdateConfiguration issueUpdateConfig)
			throws ConnectorValidationException {
		Set<String> destinations = issueUpdateConfig.getDestinations();
		Set<EJiraIssueUpdateCategory> categories = issueUpdateConfig.getCategories();
		// Example: no destinations and no categories means issue update is off, so the
		// configuration is accepted.
		if (destinations.isEmpty() && categories.isEmpty()) {
			// Issue update is deactivated -> valid config.
			return;
		}

		// Example: one category and zero destinations is rejected, because a partial setup would
		// never register a trigger.
		if (categories.isEmpty() || destinations.isEmpty()) {
			throw new ConnectorValidationException(
					"Misconfigured option: at least one destination and at least one category have to be selected");
		}
	}

	/**
	 * Retrieves the value of the option with the given name or <code>null</code> if there is no such option.
	 */
	public Object retrieveOptionValue(String optionName) {
		ConfigOptionDescriptorBase optionDescriptor = getOptionByName(optionName);
		if (optionDescriptor != null) {
			// The value comes from the option descriptor rather than directly from the field.
			return optionDescriptor.retrieveValue();
		}
		// Callers get null both for an unknown name and for an option whose value is null.
		return null;
	}

	/**
	 * Retrieves the configured {@link EJiraIssueUpdateCategory}s.
	 */
	public Set<EJiraIssueUpdateCategory> getIssueUpdateCategories() {
		// The cast relies on the option registered under this name holding a
		// JiraIssueUpdateConfiguration.
		JiraIssueUpdateConfiguration jiraIssueUpdateConfiguration = (JiraIssueUpdateConfiguration) retrieveOptionValue(
				JIRA_ISSUE_UPDATE_CONFIGURATION_OPTION_NAME);
		if (jiraIssueUpdateConfiguration == null) {
			// A missing option gives an empty set rather than null, so callers can iterate the
			// result without checking it.
			return Collections.emptySet();
		}
		return jiraIssueUpdateConfiguration.getCategories();
	}
}
