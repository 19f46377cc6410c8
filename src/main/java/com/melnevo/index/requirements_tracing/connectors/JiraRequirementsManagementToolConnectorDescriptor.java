/*
 * Describes a Jira requirements connector whose settings (issue type mapping, projects, start
 * timestamp and cookies) are exposed as configuration options. The base class builds the spec item
 * synchronizer trigger and calls back here for the step class and for these settings as trigger
 * parameters. Validation adds a timestamp check to the base checks. The account check uses the
 * same projects and cookies that the synchronizer receives.
 */
package com.melnevo.index.requirements_tracing.connectors;

import com.melnevo.index.issues.jira.JiraConnectorUtils;
import com.melnevo.index.requirements_tracing.triggers.JiraSpecItemSynchronizer;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.ERequirementsManagementTool;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/** Connector which reads data from Jira. */
public class JiraRequirementsManagementToolConnectorDescriptor
		extends RequirementsManagementToolConnectorDescriptorBase {

	/** The name of the parameter for the issue types. */
	public static final String ISSUE_TYPES_PARAMETER_NAME = "Issue types";

	/**
	 * Help text for the issue type mapping; the field default maps "Requirement" to "REQ".
	 */
	private static final String ISSUE_TYPES_PARAMETER_DESCRIPTION = "The mapping from the issue types that will be"
			+ " imported from Jira to the type abbreviations used in the UI, e.g.,"
			+ "Requirement -> REQ, Issue -> IS";

	/**
	 * Mapping of issues types to its abbreviations
	 */
	@ConfigExposed(name = ISSUE_TYPES_PARAMETER_NAME, description = ISSUE_TYPES_PARAMETER_DESCRIPTION
			+ "", visibility = EConfigVisibility.ADVANCED)
	private PairList<String, String> issueTypes = PairList.from("Requirement", "REQ");

	/** The project names */
	@ConfigExposed(name = "Projects", visibility = EConfigVisibility.ADVANCED, description = "The projects (or products) in the Jira tracker that specification items are extracted from.\n"
			+ "For Jira, it is possible to specify the project key or the project name.")
	private List<String> projects = CollectionUtils.emptyList();

	/** Timestamp which is used for the initial download. */
	@ConfigExposed(name = "Start Timestamp", visibility = EConfigVisibility.EXPERT, description = "The change timestamp of the oldest item to retrieve.")
	private String changedSince = "1970-01-01";

	/**
	 * Each entry is one cookie line in the pattern shown. The same list goes to the synchronizer
	 * and to the account check, and changing it does not require re-analysis.
	 */
	@ConfigExposed(name = "Cookies", visibility = EConfigVisibility.EXPERT, description = "Pattern: (<domain>:)?<name>=<value>\n"
			+ "Lines starting with '##' are ignored.", changeRequiresReAnalysis = false, multilineText = true)
	private final List<String> cookies = new ArrayList<>();

	/** Nullary constructor. */
	public JiraRequirementsManagementToolConnectorDescriptor() {
		// Field initializers run after this call, so the defaults above are in place before
		// autoExpose.
		super(ERequirementsManagementTool.JIRA);
		// Called last so that it sees the fully initialized fields.
		autoExpose();
	}

	/** Constructor. */
	public JiraRequirementsManagementToolConnectorDescriptor(AccountCredentials credentials) {
		super(ERequirementsManagementTool.JIRA);
		// The credentials are set before autoExpose, so the account identifier is already in place
		// when it runs.
		setAccountIdentifier(credentials);
		autoExpose();
	}

	/**
	 * The base class uses this class when it creates the synchronizer trigger.
	 */
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected Class<? extends AnalysisStepBase> getSpecItemSynchronizerClass() {
		// Casting through the raw Class type lets the compiler accept the result as a Class of an
		// AnalysisStepBase subtype; the unchecked warning this raises is suppressed above.
		return (Class<? extends AnalysisStepBase>) (Class) JiraSpecItemSynchronizer.class;
	}

	/**
	 * Called by the base class after the account identifier and connector id have been added.
	 */
	@Override
	protected void passParametersToSpecItemSynchronizer(TriggerBuilder jiraSpecItemSynchronizer)
			throws ConnectorValidationException {
		// Each configured project becomes one "project" block parameter; an empty list adds none.
		jiraSpecItemSynchronizer.addBlockParameters("project", projects);
		jiraSpecItemSynchronizer.addBlockParameters("cookies", cookies);
		// The whole mapping is passed as a single pair-list step parameter, for example
		// Requirement -> REQ.
		jiraSpecItemSynchronizer.addPairListStepParameter("issue-types-name", issueTypes);
		// With the default "1970-01-01", the initial download starts at the epoch date.
		jiraSpecItemSynchronizer.addTimestampBlockParameter("initial-timestamp", changedSince);
	}

	@Override
	public void validate() throws ConnectorValidationException {
		// Runs the base checks first, including the spec item ID pattern.
		super.validate();
		// Rejects a start timestamp that cannot be used as the initial download point.
		ConnectorUtils.validateTimestamp(changedSince);
	}

	protected void validateAccountDetails(String url, String username, String password) throws ConnectorValidationException {
		// Projects and cookies are included so that the check covers the same scope the
		// synchronizer will use.
		JiraConnectorUtils.validateAccountDetails(url, username, password, projects, cookies);
	}
}
