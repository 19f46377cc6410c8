/*
 * Describes a Jira issue-tracker connector whose configuration includes a Jira issue-update
 * setting and a list of cookie lines. The cookies are passed both to the trigger builder and to
 * every Jira HTTP validation or fetch call. Project setup registers the Jira issue-update trigger
 * only when the update setting has at least one category and at least one destination. Validation
 * runs in three steps: account details first, then the update options, then the custom field
 * mapping against the server.
 */
package com.melnevo.index.issues.jira;

import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;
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

/**
 * Connector descriptor for Jira. This connector also supports updating Jira
 * issues directly from Melnevo.
 */
public class JiraBugTrackerConnectorDescriptor extends BugTrackerConnectorDescriptorBase {

	/** The update config for issuing. */
	@ConfigExposed(name = JIRA_ISSUE_UPDATE_CONFIGURATION_OPTION_NAME, visibility = EConfigVisibility.ADVANCED, description = "Allows to add information from Melnevo to Jira.", changeRequiresReAnalysis = false)
	private final JiraIssueUpdateConfiguration issueUpdateConfig = new JiraIssueUpdateConfiguration();

	/** Name of the issue update option */
	public static final String JIRA_ISSUE_UPDATE_CONFIGURATION_OPTION_NAME = "Add to Jira issues";

	/** Constructor. */
	public JiraBugTrackerConnectorDescriptor() {
		super(EIssueTracker.JIRA);
		// The field initializers for the update setting and the cookies have already run here,
		// because Java runs them right after super returns; so both fields exist when autoExpose
		// is called.
		autoExpose();
	}

	/** Constructor. */
	public JiraBugTrackerConnectorDescriptor(AccountCredentials credentials) {
		super(EIssueTracker.JIRA, credentials);
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	protected Class<? extends IssueTrackerSynchronizerBase> getIssueSynchronizerClass() {
		return JiraIssueSynchronizer.class;
	}

	/** The cookies to use for the request. */
	@ConfigExposed(name = "Cookies", visibility = EConfigVisibility.EXPERT, description = "Pattern: (<domain>:)?<name>=<value>\nLines starting with '##' are ignored.", multilineText = true, changeRequiresReAnalysis = false)
	private final List<String> cookies = new ArrayList<>();

	/** {@inheritDoc} */
	@Override
	protected void configureAdditionalParameters(TriggerBuilder triggerBuilder) throws ProjectConfigurationException {
		super.configureAdditionalParameters(triggerBuilder);
		// The raw cookie lines go in as a block parameter named "cookies", with no filtering of
		// the '##' lines done here.
		triggerBuilder.addBlockParameters("cookies", cookies);
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		super.configureProject(proxy);

		// Both sets must be non-empty, so a setting with only categories or only destinations
		// registers no trigger at all.
		if (!issueUpdateConfig.getCategories().isEmpty() && !issueUpdateConfig.getDestinations().isEmpty()) {
			// register post-revision analysis trigger for issue updating if
			// issue update enabled
			proxy.addPostRevisionAnalysisTrigger(EAnalysisState.LIVE_ANALYSIS,
					JiraIssueUpdatePostAnalysisTrigger.class);

			// also during catch-up live analysis
			proxy.addPostRevisionAnalysisTrigger(EAnalysisState.CATCHUP_LIVE_ANALYSIS,
					JiraIssueUpdatePostAnalysisTrigger.class);
		}
	}

	/**
	 * Validates the account details, the issue update options and the custom
	 * field mapping.
	 */
	public void validateAccountDetails(String url, String username, String password)
			throws ConnectorValidationException {
		// Uses the inherited projects list together with the cookies, so cookie-protected servers
		// are checked the same way as at run time.
		JiraConnectorUtils.validateAccountDetails(url, username, password, projects, cookies);

		// validate options and mappings
		validateIssueUpdateOptions(issueUpdateConfig);
		// Option checks run before this network call, so a misconfigured setting fails without
		// contacting Jira.
		try {
			JiraHttpUtils.validateCustomFieldMapping(issueUpdateConfig.getDestinations(), url, username, password,
					cookies);
		} catch (BugTrackerException exception) {
			// A failure whose message starts with the 404 text becomes a message about the missing
			// rest/api/2 endpoints; any other failure is wrapped unchanged.
			if (exception.getMessage().startsWith("Jira server returned error code 404/not found")) {
				throw new ConnectorValidationException(
						"No Jira server found or Jira version too old. We need the /api/2 endpoints introduced "
								+ "with Jira 5.0! " + "Specifically, we tried to access rest/api/2/project",
						exception);
			} else {
				throw new ConnectorValidationException(exception);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	protected List<ExternalToolIssueCustomField> fetchCustomFields(String url, String username, String password)
			throws BugTrackerException {
		// Each entry's value becomes the first constructor argument and its key the second, so an
		// entry K→V yields a field built from (V, K, false, "").
		Map<String, String> customFieldMapping = JiraHttpUtils.getCustomFieldMapping(url, username, password, cookies);
		return CollectionUtils.map(customFieldMapping.entrySet(),
				cfm -> new ExternalToolIssueCustomField(cfm.getValue(), cfm.getKey(), false, ""));
	}

	/**
	 * Validates that destinations and categories are either both empty or both
	 * non-empty.
	 */
	private static void validateIssueUpdateOptions(JiraIssueUpdateConfiguration issueUpdateConfig)
			throws ConnectorValidationException {
		Set<String> destinations = issueUpdateConfig.getDestinations();
		Set<EJiraIssueUpdateCategory> categories = issueUpdateConfig.getCategories();

		// no destination and no category always fine;
		if (destinations.isEmpty() && categories.isEmpty()) {
			// Both empty means issue updating is off, which is allowed.
			return;
		}

		// Only one of the two sets is empty at this point; for example, one destination with no
		// categories is rejected.
		if (categories.isEmpty() || destinations.isEmpty()) {
			throw new ConnectorValidationException("Misconfigured option: "
					+ "at least one destination and at least one category have to be selected");
		}
	}

	/** Returns the value of the option. */
	public Object retrieveOptionValue(String optionName) {
		// Looks the option up by its exposed display name, not by the field name.
		ConfigOptionDescriptorBase optionDescriptor = getOptionByName(optionName);
		if (optionDescriptor != null) {
			return optionDescriptor.retrieveValue();
		}
		// Null means no option with that name exists.
		return null;
	}

    /**
     * Returns the {@link EJiraIssueUpdateCategory categories} this connector has been configured to
     * analyze for issue updates.
     */
    public Set<EJiraIssueUpdateCategory> getIssueUpdateCategories() {
        // Reads the setting through the option registry rather than the field, using the same name
        // given in the field's annotation.
        JiraIssueUpdateConfiguration jiraIssueUpdateConfiguration = (JiraIssueUpdateConfiguration)
                retrieveOptionValue(JIRA_ISSUE_UPDATE_CONFIGURATION_OPTION_NAME);
        if (jiraIssueUpdateConfiguration == null) {
            // A missing option or a null value yields an empty set, so callers never receive null.
            return Collections.emptySet();
        }
        return jiraIssueUpdateConfiguration.getCategories();
    }
}
