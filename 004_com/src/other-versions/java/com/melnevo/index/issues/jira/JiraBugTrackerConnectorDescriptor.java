/*
 * Describes the Jira issue tracker connector and adds two options to the base configuration: which
 * issue fields to update (categories and destinations) and a list of cookie strings.
 * configureProject registers the post-analysis trigger that updates Jira issues only when both
 * categories and destinations are selected, which is the one enabled state that
 * validateIssueUpdateOptions accepts. The cookies travel to the synchronizer as a block parameter
 * and are also sent with account validation and custom field lookups.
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

/** {@link IBugTrackerConnectorDescriptor} for JIRA. */
public class JiraBugTrackerConnectorDescriptor extends BugTrackerConnectorDescriptorBase {

	/** Config option for configuring which jira issue fields to update. */
	@ConfigExposed(name = JIRA_ISSUE_UPDATE_CONFIGURATION_OPTION_NAME, visibility = EConfigVisibility.ADVANCED,
			description = "Allows to add information from Melnevo to Jira.", changeRequiresReAnalysis = false)
	private final JiraIssueUpdateConfiguration issueUpdateConfig = new JiraIssueUpdateConfiguration();

	/** Name of the config option for updating Jira issues. */
	public static final String JIRA_ISSUE_UPDATE_CONFIGURATION_OPTION_NAME = "Add to Jira issues";

	/** The cookie string for JIRA authentication provided by the user. */
	@ConfigExposed(name = "Cookies", visibility = EConfigVisibility.EXPERT, multilineText = true,
			description = "Pattern: (<domain>:)?<name>=<value>\nLines starting with '##' are ignored.",
			changeRequiresReAnalysis = false)
	private final List<String> cookies = new ArrayList<>();

	/** Constructor. */
	public JiraBugTrackerConnectorDescriptor() {
		super(EIssueTracker.JIRA);

		// Both constructors call autoExpose after super, so the exposed options are the same
		// whichever one is used.
		autoExpose();
	}

	/** Constructor. */
	public JiraBugTrackerConnectorDescriptor(AccountCredentials credentials) {
		super(EIssueTracker.JIRA, credentials);

		autoExpose();
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		super.configureProject(proxy);

		// Requiring both sets matches the enabled case in validateIssueUpdateOptions; with either
		// set empty, no trigger is registered.
		if (!issueUpdateConfig.getCategories().isEmpty() && !issueUpdateConfig.getDestinations().isEmpty()) {
			// The trigger is registered for live and catch-up live analysis only, not for other
			// analysis states.
			proxy.addPostRevisionAnalysisTrigger(EAnalysisState.LIVE_ANALYSIS, JiraIssueUpdatePostAnalysisTrigger.class);
			proxy.addPostRevisionAnalysisTrigger(EAnalysisState.CATCHUP_LIVE_ANALYSIS,
					JiraIssueUpdatePostAnalysisTrigger.class);
		}
	}

	@Override
	protected Class<? extends IssueTrackerSynchronizerBase<?>> getIssueTrackerSynchronizerClass() {
		return JiraIssueSynchronizer.class;
	}

	@Override
	protected void configureAdditionalIssueTrackerParameters(TriggerBuilder issueTrackerTriggerBuilder)
			throws ProjectConfigurationException {
		super.configureAdditionalIssueTrackerParameters(issueTrackerTriggerBuilder);
		// The whole cookie list is passed as one multi-valued parameter, preserving its order.
		issueTrackerTriggerBuilder.addBlockParameters("cookies", cookies);
	}

	/**
	 * Checks run in this order: connection with projects and cookies, then option consistency,
	 * then that the selected destinations map to existing custom fields.
	 */
	public void validateAccountDetails(String url, String username, String password)
			throws ConnectorValidationException {
		JiraConnectorUtils.validateAccountDetails(url, username, password, projects, cookies);
		validateIssueUpdateOptions(issueUpdateConfig);

		try {
			JiraClient.validateCustomFieldMapping(url, username, password, cookies,
					issueUpdateConfig.getDestinations());
		} catch (BugTrackerException e) {
			// A 404 is reported as a missing server or a Jira version without the /api/2
			// endpoints; any other failure is wrapped as is.
			if (e.getMessage().startsWith("Jira server returned error code 404/not found")) {
				throw new ConnectorValidationException(
						"No Jira server found or Jira version too old. We need the /api/2 endpoints introduced with Jira 5.0! Specifically, we tried to access rest/api/2/project",
						e);
			}
			throw new ConnectorValidationException(e);
		}
	}

	@Override
	protected List<ExternalToolIssueCustomField> fetchCustomFields(String url, String username, String password)
			throws BugTrackerException {
		// Keys are field names and values are field IDs, as JiraConnectionConfiguration also reads
		// them; each entry becomes a field object with the ID first and the name second.
		Map<String, String> customFieldMapping = JiraClient.getCustomFieldMapping(url, username, password, cookies);
		return CollectionUtils.map(customFieldMapping.entrySet(),
				entry -> new ExternalToolIssueCustomField(entry.getValue(), entry.getKey(), false, ""));
	}

	/**
	 * The user has to select either no entries in category/destination combinations to disable the feature, or at
	 * least one in both to enable it. Otherwise-selections are considered and result in a thrown
	 * {@link ConnectorValidationException}
	 */
	private static void validateIssueUpdateOptions(JiraIssueUpdateConfiguration issueUpdateConfig)
			throws ConnectorValidationException {
		Set<String> destinations = issueUpdateConfig.getDestinations();
		Set<EJiraIssueUpdateCategory> categories = issueUpdateConfig.getCategories();

		// Nothing selected in either set means issue updates are turned off, which is valid.
		if (destinations.isEmpty() && categories.isEmpty()) {
			// Issue update disabled in this configuration.
			return;
		}

		if (!categories.isEmpty() && !destinations.isEmpty()) {
			// Issue update enabled in this configuration.
			return;
		}

		// Only one set non-empty ends up here: for example, one category with no destination
		// throws.
		throw new ConnectorValidationException(
				"Misconfigured option: at least one destination and at least one category have to be selected");
	}

	/**
	 * Retrieves the value for the provided option name. Returns null if no option with the provided name exists.
	 */
	public Object retrieveOptionValue(String optionName) {
		// Looks the option up by its display name, so a renamed option yields null here.
		ConfigOptionDescriptorBase optionDescriptor = getOptionByName(optionName);
		if (optionDescriptor != null) {
			return optionDescriptor.retrieveValue();
		}
		return null;
	}

	/**
	 * Calculates a set of all categories selected in the {@link #JIRA_ISSUE_UPDATE_CONFIGURATION_OPTION_NAME} config.
	 */
	public Set<EJiraIssueUpdateCategory> getIssueUpdateCategories() {
		JiraIssueUpdateConfiguration jiraIssueUpdateConfiguration = (JiraIssueUpdateConfiguration) retrieveOptionValue(
				JiraBugTrackerConnectorDescriptor.JIRA_ISSUE_UPDATE_CONFIGURATION_OPTION_NAME);
		// A missing option gives an empty set, so callers need no null check.
		if (jiraIssueUpdateConfiguration == null) {
			return Collections.emptySet();
		}

		return jiraIssueUpdateConfiguration.getCategories();
	}
}
