/*
 * Describes a Jira requirements connector. It holds the user-editable settings for Jira projects,
 * cookies, the issue-type mapping and the start timestamp, and turns them into parameters for a
 * JiraSpecItemSynchronizer trigger. While the base class builds the project, it asks for the
 * synchronizer class and calls configureAdditionalIssueTrackerParameters; that method first lets
 * the base set PARALLEL concurrency, then appends the Jira values. validate chains the base regex
 * check with a timestamp check. validateAccountDetails reuses the same projects and cookies for
 * its connection check.
 */
package com.melnevo.index.requirements_tracing.connectors;

import com.melnevo.index.issues.IssueTrackerSynchronizerBase;
import com.melnevo.index.issues.jira.JiraConnectorUtils;
import com.melnevo.index.requirements_tracing.triggers.JiraSpecItemSynchronizer;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.ERequirementsManagementTool;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/** Requirements tool descriptor for Jira. */
public class JiraRequirementsManagementToolConnectorDescriptor
		extends RequirementsManagementToolConnectorDescriptorBase {

	/** The parameter name for the issue types. */
	public static final String ISSUE_TYPES_PARAMETER_NAME = "Issue types";

	/**
	 * Only the parameter name is public, so other code can refer to this option by name while the
	 * description text stays internal.
	 */
	private static final String ISSUE_TYPES_PARAMETER_DESCRIPTION = "The mapping from the issue types that will be imported from Jira to the type abbreviations used in the UI, e.g.,Requirement -> REQ, Issue -> IS";

	/** The mapping from Jira issue types to issue type abbreviations in Melnevo. */
	@ConfigExposed(name = ISSUE_TYPES_PARAMETER_NAME, description = ISSUE_TYPES_PARAMETER_DESCRIPTION, visibility = EConfigVisibility.ADVANCED)
	private PairList<String, String> issueTypes = PairList.from("Requirement", "REQ");

	@ConfigExposed(name = "Projects", visibility = EConfigVisibility.ADVANCED, description = "The projects (or products) in the Jira tracker that specification items are extracted from.\nFor Jira, it is possible to specify the project key or the project name.")
	private List<String> projects = CollectionUtils.emptyList();

	/**
	 * Held as a plain string: its format is checked only in validate, and this same string becomes
	 * the initial-timestamp parameter.
	 */
	@ConfigExposed(name = "Start Timestamp", visibility = EConfigVisibility.EXPERT, description = "The change timestamp of the oldest item to retrieve.")
	private String changedSince = "1970-01-01";

	/**
	 * Final and starts empty; the same list feeds both the trigger's cookies parameter and the
	 * account check.
	 */
	@ConfigExposed(name = "Cookies", visibility = EConfigVisibility.EXPERT, description = "Pattern: (<domain>:)?<name>=<value>\nLines starting with '##' are ignored.", multilineText = true, changeRequiresReAnalysis = false)
	private final List<String> cookies = new ArrayList<>();

	/** Creates a descriptor without account credentials. */
	public JiraRequirementsManagementToolConnectorDescriptor() {
		// Fixes the tool type to JIRA; the base passes it on together with the
		// requirements-management connector type.
		super(ERequirementsManagementTool.JIRA);
		// By now the field initializers have run, so the defaults above, such as the Requirement
		// -> REQ mapping, are already set.
		autoExpose();
	}

	/** Creates a descriptor with the given account credentials. */
	public JiraRequirementsManagementToolConnectorDescriptor(AccountCredentials credentials) {
		super(ERequirementsManagementTool.JIRA);
		setAccountIdentifier(credentials);
		// Called last, after the credentials are set, just as in the no-argument constructor.
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	protected Class<? extends IssueTrackerSynchronizerBase<?>> getIssueTrackerSynchronizerClass() {
		return JiraSpecItemSynchronizer.class;
	}

	/** {@inheritDoc} */
	@Override
	protected void configureAdditionalIssueTrackerParameters(TriggerBuilder issueTrackerTriggerBuilder)
			throws ProjectConfigurationException {
		// Must run first: the base adds its own parameters and sets the scheduling concurrency to
		// PARALLEL before the Jira-specific values are appended.
		super.configureAdditionalIssueTrackerParameters(issueTrackerTriggerBuilder);
		// The whole project list, given as keys or names, goes under 'project'; with the default
		// empty list no project is configured.
		issueTrackerTriggerBuilder.addBlockParameters("project", projects);
		issueTrackerTriggerBuilder.addBlockParameters("cookies", cookies);
		// With the defaults this passes the single pair Requirement -> REQ under
		// 'issue-types-name'.
		issueTrackerTriggerBuilder.addPairListStepParameter("issue-types-name", issueTypes);
		issueTrackerTriggerBuilder.addTimestampBlockParameter("initial-timestamp", changedSince);
	}

	/** {@inheritDoc} */
	@Override
	public void validate() throws ConnectorValidationException {
		// The base check comes first, so the spec item ID pattern is checked for a capturing group
		// before the timestamp is checked.
		super.validate();
		ConnectorUtils.validateTimestamp(changedSince);
	}

	/** {@inheritDoc} */
	@Override
	protected void validateAccountDetails(String url, String username, String password)
			throws ConnectorValidationException {
		// Passes projects and cookies along with the credentials, so the check runs against the
		// same projects and cookie set that the synchronizer will use.
		JiraConnectorUtils.validateAccountDetails(url, username, password, projects, cookies);
	}
}
