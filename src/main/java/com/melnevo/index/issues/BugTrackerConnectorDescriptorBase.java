package com.melnevo.index.issues;

import com.melnevo.index.issue_reference.CodeToIssueReferenceMappingSynchronizer;
import com.melnevo.index.issues.model.ExternalToolIssueCustomField;

import java.util.List;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.CredentialsBasedConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.EConnectorType;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.step.AnalysisStepParameter;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingSynchronizer;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Bug tracker connector that support configuring exact issues to pull content
 * from.
 */
public abstract class BugTrackerConnectorDescriptorBase extends CredentialsBasedConnectorDescriptorBase {

	/** The name of the option for the issue ID pattern in commit messages. */
	public static final String ISSUE_ID_COMMITS_PATTERN = "Issue ID pattern in commit messages";

	/** The name of the issue id transformation parameter */
	public static final String ISSUE_ID_TRANSFORMATION_IN_COMMITS = "Issue ID transformation in commit messages";

	/** Help message to be shown at the mapping patterns. */
	private static final String ISSUE_ID_IN_COMMIT_MESSAGE_EXAMPLE = "An example would be 'CR#[ :]*(\\d+)' which would link the issue '42' to the commit 'CR#42 fixed build'. ";

	/** Help message to be shown at the mapping patterns. */
	private static final String ISSUE_ID_IN_BRANCH_NAME_EXAMPLE = "An example would be 'cr\\/(\\w+-\\d+)' which would link the issue 'TEST-12' to all commits in the branch 'cr/TEST-12_some_feature'. ";

	/** Help message to be shown at the mapping patterns. */
	private static final String REGEX_GUIDELINE_DESCRIPTION = "This is a regular expression that must contain one or more capturing groups (enclosed in parentheses). Each capturing group matched in a related to a specific commit will be considered an issue linked to that commit. ";

	/** Help message to be shown at the mapping patterns. */
	private static final String REGEX_HINTS = "Use '(?:...)' to write non-capturing groups. Leave this empty to deactivate the mapping feature.";

	/** The description for how to use the mapped issue pattern in commits. */
	public static final String ISSUE_ID_INSIDE_COMMIT_MESSAGE_PATTERN_DESCRIPTION = "The pattern used to recognize issue IDs in a commit messages. "
			+ REGEX_GUIDELINE_DESCRIPTION
			+ ISSUE_ID_IN_COMMIT_MESSAGE_EXAMPLE
			+ REGEX_HINTS;

	/** The description for how to use the mapped issue pattern in branch names. */
	private static final String ISSUE_ID_INSIDE_BRANCH_NAME_PATTERN_DESCRIPTION = "The pattern used to recognize issue IDs in a branch names. "
			+ REGEX_GUIDELINE_DESCRIPTION
			+ ISSUE_ID_IN_BRANCH_NAME_EXAMPLE
			+ REGEX_HINTS;
	/**
	 * A toggle whether resolved findings in individual issues should be counted
	 * at an issue badge
	 */
	public static final String HIDE_RESOLVED_FINDINGS_OPTION_NAME = "Hide resolved findings in issue badges";

	/**
	 * The descriptor for the connector identifier parameter.
	 */
	public static final String CONNECTOR_IDENTIFIER_PARAMETER_DESCRIPTION = "A unique identifier used to reference the issue connector.";

	/**
	 * The name for the connector identifier parameter.
	 */
	public static final String CONNECTOR_IDENTIFIER_PARAMETER_NAME = "Issue Connector identifier";

	/**
	 * The default connector id set when configuring a project for issue
	 * connectors.
	 */
	public static final String DEFAULT_CONNECTOR_IDENTIFIER = "issues1";

	/** Issue Connector identifier */
	@ConfigExposed(name = CONNECTOR_IDENTIFIER_PARAMETER_NAME, description = CONNECTOR_IDENTIFIER_PARAMETER_DESCRIPTION)
	private String connectorIdentifier = DEFAULT_CONNECTOR_IDENTIFIER;

	/** The interval used for polling the server. */
	@ConfigExposed(name = "Polling interval (seconds)", description = "The interval used for polling the server (default: 600).", changeRequiresReAnalysis = false, visibility = EConfigVisibility.ADVANCED)
	private int pollingIntervalSeconds = 600;

	/** Specifies a Pattern to search for issues inside commit messages. */
	@ConfigExposed(name = ISSUE_ID_COMMITS_PATTERN, description = ISSUE_ID_INSIDE_COMMIT_MESSAGE_PATTERN_DESCRIPTION, visibility = EConfigVisibility.ADVANCED)
	protected String crIssueInCommitPattern = null;

	/** Rename rules for issue IDs in commits */
	@ConfigExposed(name = BugTrackerConnectorDescriptorBase.ISSUE_ID_TRANSFORMATION_IN_COMMITS, description = "Regex transformations that are applied to the issue IDs in commit messages.Example: 'FOO-(\\d+) -> BAR-$1'", visibility = EConfigVisibility.EXPERT)
	protected PairList<String, String> issueIdCommitsTransformation = new PairList<>();

	/**
	 * The name for the option to transform the issue ids identified through
	 * branch names.
	 */
	private static final String ISSUE_ID_BRANCHES_TRANSFORMATION = "Issue id transformation in branch names";

	/** Indicating rename rules for issue IDs in branches. */
	@ConfigExposed(name = ISSUE_ID_BRANCHES_TRANSFORMATION, visibility = EConfigVisibility.EXPERT, description = "Regex transformations that are applied to the issue IDs in branch names. Example: 'cr/(\\w+) -> cr/TEST'")
	private PairList<String, String> issueIdBranchesTransformation = new PairList<>();

	/** Specifies a name for the parameter used to identify issue in branches. */
	protected static final String ISSUE_ID_BRANCHES_PATTERN = "Issue ID pattern in branch names";

	/** Specifies a Pattern to search for issues inside branch names. */
	@ConfigExposed(name = ISSUE_ID_BRANCHES_PATTERN, description = ISSUE_ID_INSIDE_BRANCH_NAME_PATTERN_DESCRIPTION, visibility = EConfigVisibility.ADVANCED)
	protected String crIssueInBranchPattern = null;

	/** The name of the option for the issue ID pattern in source code comments. */
	private static final String ISSUE_ID_IN_COMMENT_PATTERN_NAME = "Issue ID pattern in source code comments";

	/** The description of the option for the issue ID pattern in source code comments. */
	private static final String ISSUE_ID_IN_COMMENT_PATTERN_DESCRIPTION = "The pattern used to recognize issue IDs in source code comments. This " +
			"will allow to jump from matching code comments to the respective issue via links in Melnevo's code " +
			"view." + "This is a regular expression that must contain one or more capturing groups (enclosed in parentheses). " +
			"Each capturing group matched in a related to a specific commit will be considered an issue linked to" +
			" that commit. An example would be 'cr\\/(\\w+-\\d+)' which would link the issue 'TEST-12' to all " +
			"commits in the branch 'cr/TEST-12_some_feature'. Use '(?:...)' to write non-capturing groups. Leave this" +
			" empty" + " to deactivate the mapping feature.";

	/** Specifies a Pattern to search for issues inside source code comments. */
	@ConfigExposed(name = ISSUE_ID_IN_COMMENT_PATTERN_NAME, description = ISSUE_ID_IN_COMMENT_PATTERN_DESCRIPTION, visibility = EConfigVisibility.ADVANCED)
	protected String issueIdInCommentPattern = null;


	/** The projects (or products) that issues are extracted from. */
	@ConfigExposed(name = "Projects", description = "The projects (or products) in the issue tracker that issues are extracted from.\n" +
			"For Jira, it is possible to specify the project key or the project name.", visibility = EConfigVisibility.ADVANCED)
	protected List<String> projects = CollectionUtils.emptyList();

	/** The fields to be included. */
	@ConfigExposed(name = "Custom Fields", description = "Custom fields to be included. This is a pair list of option name and a boolean indicating whether the content of the field should be interpreted as a username. Example: 'release-relevant -> false, reviewer -> true'", visibility = EConfigVisibility.ADVANCED)
	private PairList<String, Boolean> customFields = new PairList<>();

	/**
	 * If set to true, all <b>resolved</b> findings in the scope of a single
	 * issues are not shown (or counted) for this issue at the badge.
	 */
	@ConfigExposed(name = HIDE_RESOLVED_FINDINGS_OPTION_NAME, description = "If set, hides all resolved findings in the badges for a single issue (even when the findings " +
			"were " +
			"resolved in a different issue)", visibility = EConfigVisibility.EXPERT)
	private boolean hideResolvedFindingsInBadges = false;

	/** The change timestamp of the oldest item to retrieve. */
	@ConfigExposed(name = "Start Timestamp", description = "The change timestamp of the oldest item to retrieve.", visibility = EConfigVisibility.EXPERT)
	protected String changedSince = "1970-01-01";

	/**
	 * Indicating which type of Bug tracker we support, such as JIRA.
	 */
	protected BugTrackerConnectorDescriptorBase(EIssueTracker bugTrackerType) {
		super(bugTrackerType, EConnectorType.ISSUE_TRACKER);
	}

	/**
	 * Indicating which type of Bug tracker we support, such as JIRA and the
	 * {@link AccountCredentials} containing the account that belongs to the
	 * issue connector.
	 */
	protected BugTrackerConnectorDescriptorBase(EIssueTracker bugTrackerType, AccountCredentials accountIdentifier) {
		super(bugTrackerType, EConnectorType.ISSUE_TRACKER);
		setAccountIdentifier(accountIdentifier);
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {

		// The connector identifier serves as the name prefix for every trigger created below, so
		// all triggers of one connector share it.
		String namePrefix = getConnectorIdentifier();

		// The issue synchronizer trigger is always created, regardless of which mapping patterns
		// are configured.
		proxy.createTrigger(createIssueSynchronizer(), namePrefix);

		String connectorIdentifier = getConnectorIdentifier();
		TriggerBuilder issueMappingSynchronizer = createIssueMappingSynchronizer(connectorIdentifier);
		// Each rename rule list is passed only together with its pattern. Rules configured without
		// a pattern are silently dropped.
		if (crIssueInCommitPattern != null && !crIssueInCommitPattern.equals("")) {
			issueMappingSynchronizer.addBlockParameter("issue-in-commit-pattern", crIssueInCommitPattern);
			issueMappingSynchronizer.addPairListStepParameter(
					"issue-id-commit-rename-rule",
					issueIdCommitsTransformation);
		}
		if (crIssueInBranchPattern != null && !crIssueInBranchPattern.equals("")) {
			issueMappingSynchronizer.addBlockParameter("issue-in-branch-pattern", crIssueInBranchPattern);
			issueMappingSynchronizer.addPairListStepParameter(
					"issue-id-branch-rename-rule",
					issueIdBranchesTransformation);
		}
		// The repository-to-issue mapping trigger and the finding-to-issue trigger are only
		// created when at least one of the commit or branch patterns is set. An empty string counts
		// as not set, like the comment pattern below.
		if ((crIssueInBranchPattern != null && !crIssueInBranchPattern.equals(""))
				|| (crIssueInCommitPattern != null && !crIssueInCommitPattern.equals(""))) {
			proxy.createTrigger(issueMappingSynchronizer, namePrefix);
			// FindingIssueMappingSynchronizer reads the commit-to-issue mapping index written by
			// the trigger above, so it is only useful when that trigger exists. It runs with
			// PARALLEL concurrency, while the other triggers here are OUTPUT_ISOLATED.
			proxy.createTrigger(new TriggerBuilder(FindingIssueMappingSynchronizer.class,
							ETriggerConcurrency.PARALLEL),
					namePrefix);
		}

		// A null or empty comment pattern disables the code-to-issue reference mapping, matching
		// the "leave this empty" hint in the option description.
		if (issueIdInCommentPattern != null && !issueIdInCommentPattern.equals("")) {
			createIssueReferenceMappingSynchronizer(proxy, namePrefix);
		}
	}

	/** Create {@link RepositoryCommitIssueMappingSynchronizer} trigger. */
	public static TriggerBuilder createIssueMappingSynchronizer(String connectorIdentifier) {
		// This method is static and public, so it can build the mapping trigger without a
		// descriptor instance. It only sets the connector id; pattern parameters are added by the
		// caller.
		TriggerBuilder issueMappingSynchronizer = new TriggerBuilder(RepositoryCommitIssueMappingSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED);
		issueMappingSynchronizer.addBlockParameter("connector-id",
				connectorIdentifier);
		return issueMappingSynchronizer;
	}

	/**
	 * @return The unique identifier used to reference the issue connector.
	 */
	public final String getConnectorIdentifier() {
		return connectorIdentifier;
	}

	/** Create {@link CodeToIssueReferenceMappingSynchronizer} trigger. */
	private void createIssueReferenceMappingSynchronizer(ProjectCreationProxy proxy,
														 String namePrefix) throws ProjectConfigurationException {
		TriggerBuilder issueReferenceMappingSynchronizer = new TriggerBuilder(CodeToIssueReferenceMappingSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED);
		issueReferenceMappingSynchronizer.addBlockParameter("connector-id", getConnectorIdentifier());
		issueReferenceMappingSynchronizer.addBlockParameter("issue-id-in-comment-pattern", issueIdInCommentPattern);
		proxy.createTrigger(issueReferenceMappingSynchronizer, namePrefix);
	}

	private TriggerBuilder createIssueSynchronizer() throws ProjectConfigurationException {
		TriggerBuilder issueSynchronizer = new TriggerBuilder(
				getIssueSynchronizerClass(),
				ETriggerConcurrency.OUTPUT_ISOLATED);
		// This requires an account identifier to be set. The constructor without
		// AccountCredentials leaves it to be set later, otherwise this line fails.
		issueSynchronizer.addBlockParameter("account-identifier", this.accountIdentifier.getAccountIdentifier());
		// Each custom field becomes its own "custom-field" block parameter, built as a name/flag
		// pair. For example, 'reviewer -> true' is passed as the pair of "reviewer" and "true".
		for (int i = 0; i < customFields.size(); i++) {
			issueSynchronizer.addBlockParameter("custom-field",
					AnalysisStepParameter.buildParameterPair(customFields.getFirst(i),
							Boolean.toString(customFields.getSecond(i))));
		}
		issueSynchronizer.addBlockParameter("connector-id", getConnectorIdentifier());
		issueSynchronizer.addBlockParameters("project", projects);
		issueSynchronizer.addTimestampBlockParameter("initial-timestamp", changedSince);
		issueSynchronizer.setSchedulingParameter(ESchedulingParameter.PERIOD_SECONDS,
				String.valueOf(pollingIntervalSeconds));
		// Issue synchronization is excluded from rollbacks, consistent with the NO_ROLLBACK
		// storage option of IssueIndex.
		issueSynchronizer.setSchedulingParameter(ESchedulingParameter.IGNORE_FOR_ROLLBACK,
				Boolean.toString(true));
		// Subclass parameters are added last, after all common parameters have been set.
		configureAdditionalParameters(issueSynchronizer);
		return issueSynchronizer;
	}

	/**
	 * Returns the synchronizer to use for synchronizing issues.
	 */
	protected abstract Class<? extends IssueTrackerSynchronizerBase> getIssueSynchronizerClass();

	/**
	 * Allows subclasses to configure their additional parameters of the
	 * synchronizer trigger. The default implementation does nothing.
	 */
	protected void configureAdditionalParameters(TriggerBuilder triggerBuilder) throws ProjectConfigurationException {
	}

	/**
	 * Fetches all available custom fields from the external tool. Sends a
	 * request to the server to retrieve the custom fields.
	 */
	public final List<ExternalToolIssueCustomField> fetchCustomFields()
			throws ConnectorValidationException, BugTrackerException {
		String url = getUrlFromCredentials();
		ExternalCredentials externalCredentials = getExternalCredentials();
		// The HTTP connection is validated before the tracker-specific fetch is called, so
		// connection problems surface as a ConnectorValidationException.
		validateHttpConnection(url);
		return fetchCustomFields(url, externalCredentials.username, externalCredentials.password);
	}

	/** Fetches all available custom fields from the external tool. */
	protected List<ExternalToolIssueCustomField> fetchCustomFields(String url, String username, String password)
			throws ConnectorValidationException, BugTrackerException {
		// This is the default for trackers that do not override it. Calling fetchCustomFields() on
		// such a connector always throws.
		throw new ConnectorValidationException(
				"Custom field synchronization not yet implemented for this issue tracker");
	}

	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();

		// changedSince defaults to "1970-01-01", so by default all history is retrieved. A value
		// that fails this check rejects the whole configuration.
		ConnectorUtils.validateTimestamp(changedSince);

		// Validate all regex patterns
		ConnectorUtils.validateCapturingGroupInRexegPattern(crIssueInCommitPattern,
				BugTrackerConnectorDescriptorBase.ISSUE_ID_COMMITS_PATTERN);
		// The comment pattern is not checked here, so only the commit and branch patterns are
		// required to contain a capturing group at validation time.
		ConnectorUtils.validateCapturingGroupInRexegPattern(crIssueInBranchPattern,
				BugTrackerConnectorDescriptorBase.ISSUE_ID_BRANCHES_PATTERN);
	}

	@Override
	public String getConnectorIdentifierOptionName() {
		return CONNECTOR_IDENTIFIER_PARAMETER_NAME;
	}
}
