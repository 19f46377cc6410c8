/*
 * Holds a bug tracker connector's settings and turns them into analysis triggers when a project is
 * configured. configureProject first runs the base setup. It then builds a commit-to-issue mapping
 * trigger tagged with the connector identifier and adds the commit and branch patterns, with their
 * rename rules, only when they are non-empty. That trigger and a parallel finding-to-issue mapping
 * trigger are registered only if at least one of those patterns is set, and a non-empty code
 * comment pattern adds a reference mapping trigger. configureAdditionalIssueTrackerParameters adds
 * custom fields, projects and the start timestamp to the tracker trigger, and validate checks the
 * timestamp and the regex groups.
 */
package com.melnevo.index.issues;

import com.melnevo.index.issue_reference.CodeToIssueReferenceMappingSynchronizer;
import com.melnevo.index.issues.model.ExternalToolIssueCustomField;

import java.util.List;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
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

/** The base class of bug tracker connectors. */
public abstract class BugTrackerConnectorDescriptorBase extends IssueTrackerConnectorDescriptorBase {

	/**
	 * Public option name used both as the label of crIssueInCommitPattern and in its validation
	 * error.
	 */
	public static final String ISSUE_ID_COMMITS_PATTERN = "Issue ID pattern in commit messages";

	/**
	 * Option label for issueIdCommitsTransformation.
	 */
	public static final String ISSUE_ID_TRANSFORMATION_IN_COMMITS = "Issue ID transformation in commit messages";

	/**
	 * Traced example: applied to 'CR#42 fixed build', the pattern 'CR#[ :]*(\d+)' matches 'CR#42',
	 * and its single capturing group yields '42' as the linked issue ID.
	 */
	private static final String ISSUE_ID_IN_COMMIT_MESSAGE_EXAMPLE = "An example would be '"
			+ "CR#[ :]*(\\d+)" + "' which would link the issue '"
			+ "42"
			+ "' to the commit 'CR#42 fixed build'. ";

	/**
	 * Traced example: in 'cr/TEST-12_some_feature', the group '(\w+-\d+)' after 'cr/' takes
	 * 'TEST-12' and stops at '_', because '-' does not match \w.
	 */
	private static final String ISSUE_ID_IN_BRANCH_NAME_EXAMPLE = "An example would be '"
			+ "cr\\/(\\w+-\\d+)" + "' which would link the issue '"
			+ "TEST-12"
			+ "' to all commits in the branch 'cr/TEST-12_some_feature'. ";

	/**
	 * Shared sentence placed in the descriptions of the commit, branch and comment patterns.
	 */
	private static final String REGEX_GUIDELINE_DESCRIPTION = "This is a regular expression that must contain "
			+ "one or more capturing groups (enclosed in parentheses). Each capturing group matched in a "
			+ "related to a specific commit will be considered an issue linked to that commit. ";

	/**
	 * Matches configureProject, where a null or empty pattern adds no mapping for that source.
	 */
	private static final String REGEX_HINTS = "Use '(?:...)' to write non-capturing groups. "
			+ "Leave this empty to deactivate the mapping feature.";

	/**
	 * Assembled from the intro, guideline, commit example and hints, in that order, to form the
	 * help text of the commit pattern option.
	 */
	public static final String ISSUE_ID_INSIDE_COMMIT_MESSAGE_PATTERN_DESCRIPTION = "The pattern used to recognize issue IDs in a commit messages. "
			+ REGEX_GUIDELINE_DESCRIPTION
			+ ISSUE_ID_IN_COMMIT_MESSAGE_EXAMPLE
			+ REGEX_HINTS;

	/**
	 * Same assembly as the commit description, but with the branch name example.
	 */
	private static final String ISSUE_ID_INSIDE_BRANCH_NAME_PATTERN_DESCRIPTION = "The pattern used to recognize issue IDs in a branch names. "
			+ REGEX_GUIDELINE_DESCRIPTION
			+ ISSUE_ID_IN_BRANCH_NAME_EXAMPLE
			+ REGEX_HINTS;

	/**
	 * Label of the hideResolvedFindingsInBadges option.
	 */
	public static final String HIDE_RESOLVED_FINDINGS_OPTION_NAME = "Hide resolved findings in issue badges";

	public static final String CONNECTOR_IDENTIFIER_PARAMETER_DESCRIPTION = "A unique identifier used to reference the issue connector.";

	/**
	 * Also returned by getConnectorIdentifierOptionName, so callers can refer to this option by
	 * its label.
	 */
	public static final String CONNECTOR_IDENTIFIER_PARAMETER_NAME = "Issue Connector identifier";

	/** The default connector identifier. */
	public static final String DEFAULT_CONNECTOR_IDENTIFIER = "issues1";

	/**
	 * No visibility is given here, unlike the other options, so this option uses the annotation's
	 * default visibility.
	 */
	@ConfigExposed(name = CONNECTOR_IDENTIFIER_PARAMETER_NAME, description = CONNECTOR_IDENTIFIER_PARAMETER_DESCRIPTION)
	private String connectorIdentifier = DEFAULT_CONNECTOR_IDENTIFIER;

	/** The regular expression to identify issues in commit messages. */
	@ConfigExposed(name = ISSUE_ID_COMMITS_PATTERN, visibility = EConfigVisibility.ADVANCED, description = ISSUE_ID_INSIDE_COMMIT_MESSAGE_PATTERN_DESCRIPTION)
	protected String crIssueInCommitPattern = null;

	/** The transformations applied to issue IDs found in commit messages. */
	@ConfigExposed(name = ISSUE_ID_TRANSFORMATION_IN_COMMITS, visibility = EConfigVisibility.EXPERT, description = "Regex transformations that are applied to the issue IDs in commit messages."
			+ "Example: 'FOO-(\\d+) -> BAR-$1'")
	protected PairList<String, String> issueIdCommitsTransformation = new PairList<>();

	/**
	 * Label of issueIdBranchesTransformation; because the constant is private, only this class
	 * refers to it.
	 */
	private static final String ISSUE_ID_BRANCHES_TRANSFORMATION = "Issue id transformation in branch names";

	/** The transformations applied to issue IDs found in branch names. */
	@ConfigExposed(name = ISSUE_ID_BRANCHES_TRANSFORMATION, visibility = EConfigVisibility.EXPERT, description = "Regex transformations that are applied to the issue IDs in branch names. "
			+ "Example: 'cr/(\\w+) -> cr/TEST'")
	private PairList<String, String> issueIdBranchesTransformation = new PairList<>();

	/**
	 * Label of crIssueInBranchPattern, also passed to its capturing-group validation.
	 */
	protected static final String ISSUE_ID_BRANCHES_PATTERN = "Issue ID pattern in branch names";

	/** The regular expression to identify issues in branches. */
	@ConfigExposed(name = ISSUE_ID_BRANCHES_PATTERN, visibility = EConfigVisibility.ADVANCED, description = ISSUE_ID_INSIDE_BRANCH_NAME_PATTERN_DESCRIPTION)
	protected String crIssueInBranchPattern = null;

	/**
	 * Label of issueIdInCommentPattern.
	 */
	private static final String ISSUE_ID_IN_COMMENT_PATTERN_NAME = "Issue ID pattern in source code comments";

	/**
	 * Built from an intro sentence, the regex guideline, the branch name example and the hints.
	 */
	private static final String ISSUE_ID_IN_COMMENT_PATTERN_DESCRIPTION = "The pattern used to recognize "
			+ "issue IDs in source code comments. This will allow to jump from matching code comments to the respective "
			+ "issue via links in Melnevo's code view."
			+ REGEX_GUIDELINE_DESCRIPTION
			+ ISSUE_ID_IN_BRANCH_NAME_EXAMPLE
			+ REGEX_HINTS;

	/** The regular expression to identify issues in code comments. */
	@ConfigExposed(name = ISSUE_ID_IN_COMMENT_PATTERN_NAME, visibility = EConfigVisibility.ADVANCED, description = ISSUE_ID_IN_COMMENT_PATTERN_DESCRIPTION)
	protected String issueIdInCommentPattern = null;

	/** Projects to be included. */
	@ConfigExposed(name = "Projects", visibility = EConfigVisibility.ADVANCED, description = "The projects (or products) in the issue tracker that issues are extracted from.\n"
			+ "For Jira, it is possible to specify the project key or the project name.")
	protected List<String> projects = CollectionUtils.emptyList();

	/** Custom fields to be synced */
	@ConfigExposed(name = "Custom Fields", visibility = EConfigVisibility.ADVANCED, description = "Custom fields to be included. "
			+ "This is a pair list of option name and a boolean indicating whether the content of the field should be interpreted as a username. "
			+ "Example: 'release-relevant -> false, reviewer -> true'")
	private PairList<String, Boolean> customFields = new PairList<>();

	/** Whether resolved findings should not be shown in badges */
	@ConfigExposed(name = HIDE_RESOLVED_FINDINGS_OPTION_NAME, visibility = EConfigVisibility.EXPERT, description = "If set, hides all resolved findings"
			+ " in the badges for a single issue (even when the findings were resolved in a different issue)")
	private boolean hideResolvedFindingsInBadges = false;

	/** Initially fetch only issues changed since this date. */
	@ConfigExposed(name = "Start Timestamp", visibility = EConfigVisibility.EXPERT, description = "The change timestamp of the oldest item to retrieve.")
	protected String changedSince = "1970-01-01";

	/**
	 * Every connector built here has the connector type ISSUE_TRACKER; only the tracker kind
	 * varies.
	 */
	protected BugTrackerConnectorDescriptorBase(EIssueTracker issueTrackerType) {
		super(issueTrackerType, EConnectorType.ISSUE_TRACKER);
	}

	/**
	 * Creates an issue tracker descriptor with the issue tracker type set and
	 * the given account defined.
	 */
	protected BugTrackerConnectorDescriptorBase(EIssueTracker issueTrackerType, AccountCredentials accountIdentifier) {
		// The account is set after the base constructor has run, so the base state exists before
		// it is changed.
		super(issueTrackerType, EConnectorType.ISSUE_TRACKER);
		// Binds the connector to the given account credentials.
		setAccountIdentifier(accountIdentifier);
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Base project configuration runs before any mapping triggers are added.
		super.configureProject(proxy);

		// Read once and reused for every trigger this method creates.
		String connectorIdentifier = getConnectorIdentifier();
		// create an issue commit mapping synchronizer
		TriggerBuilder issueMappingSynchronizer = createIssueMappingSynchronizer(connectorIdentifier);
		// Null and "" both skip the commit mapping; a pattern of only whitespace is still passed
		// on.
		if (crIssueInCommitPattern != null && !crIssueInCommitPattern.equals("")) {
			// Passed as a block parameter under a fixed key that the mapping synchronizer reads.
			issueMappingSynchronizer.addBlockParameter("issue-in-commit-pattern", crIssueInCommitPattern);
			// Rename rules are sent only together with their pattern, so transformations set
			// without a commit pattern have no effect.
			issueMappingSynchronizer.addPairListStepParameter("issue-id-commit-rename-rule",
					issueIdCommitsTransformation);
		}
		// Same null-or-empty rule as for the commit pattern.
		if (crIssueInBranchPattern != null && !crIssueInBranchPattern.equals("")) {
			// Added to the same trigger builder as the commit pattern, so one synchronizer handles
			// both.
			issueMappingSynchronizer.addBlockParameter("issue-in-branch-pattern", crIssueInBranchPattern);
			// Branch rename rules are likewise dropped when no branch pattern is set.
			issueMappingSynchronizer.addPairListStepParameter("issue-id-branch-rename-rule",
					issueIdBranchesTransformation);
		}

		// create the commit and finding mapping synchronizers if patterns are given
		if ((crIssueInBranchPattern != null && !crIssueInBranchPattern.equals(""))
				|| (crIssueInCommitPattern != null && !crIssueInCommitPattern.equals(""))) {
			// The builder is always created above, but it is registered only here, with the
			// connector identifier as its name prefix.
			proxy.createTrigger(issueMappingSynchronizer, connectorIdentifier);

			// Runs PARALLEL, unlike the output-isolated mapping triggers, and is only added when
			// commit or branch mapping exists.
			proxy.createTrigger(new TriggerBuilder(FindingIssueMappingSynchronizer.class, ETriggerConcurrency.PARALLEL),
					connectorIdentifier);
		}

		// create synchronizer for code comment <-> issue mapping if pattern is given
		if (issueIdInCommentPattern != null && !issueIdInCommentPattern.equals("")) {
			// Independent of the commit and branch patterns; only the comment pattern decides
			// whether this trigger is created.
			createIssueReferenceMappingSynchronizer(proxy, connectorIdentifier);
		}
	}

	/**
	 * Create an {@link RepositoryCommitIssueMappingSynchronizer}
	 */
	public static TriggerBuilder createIssueMappingSynchronizer(String connectorIdentifier) {
		// Static, so a trigger carrying only the connector ID can be built without a descriptor
		// instance.
		TriggerBuilder issueMappingSynchronizer = new TriggerBuilder(RepositoryCommitIssueMappingSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED);
		// Ties the synchronizer to one connector's issues.
		issueMappingSynchronizer.addBlockParameter("connector-id", connectorIdentifier);
		// Callers add pattern parameters and register the trigger themselves.
		return issueMappingSynchronizer;
	}

	/**
	 * Returns the globally unique identifier of the issue connector.
	 */
	@Override
	public final String getConnectorIdentifier() {
		// Final, so subclasses cannot change it; it defaults to "issues1" unless configured.
		return connectorIdentifier;
	}

	/**
	 * Create an
	 * {@link CodeToIssueReferenceMappingSynchronizer}
	 */
	private void createIssueReferenceMappingSynchronizer(ProjectCreationProxy proxy, String namePrefix)
			throws ProjectConfigurationException {
		// Output-isolated, like the commit mapping trigger.
		TriggerBuilder issueReferenceMappingSynchronizer = new TriggerBuilder(
				CodeToIssueReferenceMappingSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED);
		// The connector-id parameter and the name prefix from the caller hold the same value,
		// because configureProject passes getConnectorIdentifier().
		issueReferenceMappingSynchronizer.addBlockParameter("connector-id", getConnectorIdentifier());
		// Only reached when configureProject has found the pattern non-empty.
		issueReferenceMappingSynchronizer.addBlockParameter("issue-id-in-comment-pattern", issueIdInCommentPattern);
		// Registered directly; the builder is not returned.
		proxy.createTrigger(issueReferenceMappingSynchronizer, namePrefix);
	}

	/**
	 * Extends the tracker trigger that the base class builds for this connector.
	 */
	@Override
	protected void configureAdditionalIssueTrackerParameters(TriggerBuilder issueTrackerTriggerBuilder)
			throws ProjectConfigurationException {
		// Base parameters are added first, then concurrency is set to output-isolated.
		super.configureAdditionalIssueTrackerParameters(issueTrackerTriggerBuilder);

		// issue tracker connector runs output isolated
		issueTrackerTriggerBuilder.setSchedulingParameter(ESchedulingParameter.CONCURRENCY,
				ETriggerConcurrency.OUTPUT_ISOLATED.name());

		// Each pair becomes its own "custom-field" parameter; for example, 'reviewer -> true'
		// produces the pair built from "reviewer" and "true".
		for (int i = 0; i < customFields.size(); i++) {
			// Boolean.toString turns the username flag into the text "true" or "false".
			issueTrackerTriggerBuilder.addBlockParameter("custom-field", AnalysisStepParameter.buildParameterPair(
					customFields.getFirst(i),
					Boolean.toString(customFields.getSecond(i))));
		}
		// Projects default to an empty list, which passes no project values.
		issueTrackerTriggerBuilder.addBlockParameters("project", projects);
		// The default "1970-01-01" asks for items changed since the epoch date.
		issueTrackerTriggerBuilder.addTimestampBlockParameter("initial-timestamp", changedSince);
	}

	/** Fetches all available custom fields */
	public final List<ExternalToolIssueCustomField> fetchCustomFields()
			throws ConnectorValidationException, BugTrackerException {
		// URL and credentials are resolved before the connection is checked.
		String url = getUrlFromCredentials();
		ExternalCredentials externalCredentials = getExternalCredentials();
		// The connection is checked first, so the subclass hook only runs once the URL is
		// reachable.
		validateHttpConnection(url);
		// Delegates to the protected overload with plain username and password strings.
		return fetchCustomFields(url, externalCredentials.username, externalCredentials.password);
	}

	/**
	 * Fetches all available custom fields from the external (bug or ALM) tool
	 */
	protected List<ExternalToolIssueCustomField> fetchCustomFields(String url, String username, String password)
			throws ConnectorValidationException, BugTrackerException {
		// Default for trackers that do not override it: any fetch fails with a validation
		// exception.
		throw new ConnectorValidationException(
				"Custom field synchronization not yet implemented for this issue tracker");
	}

	/** {@inheritDoc} */
	@Override
	public void validate() throws ConnectorValidationException {
		// Base checks run first; any of these checks throws ConnectorValidationException on
		// failure.
		super.validate();

		// Rejects a malformed Start Timestamp.
		ConnectorUtils.validateTimestamp(changedSince);
		// The option label is passed so that the error names the field that failed.
		ConnectorUtils.validateCapturingGroupInRegexPattern(crIssueInCommitPattern, ISSUE_ID_COMMITS_PATTERN);
		// The branch pattern goes through the same capturing-group check as the commit pattern.
		ConnectorUtils.validateCapturingGroupInRegexPattern(crIssueInBranchPattern, ISSUE_ID_BRANCHES_PATTERN);
	}

	/** The name of the option holding the connector identifier. */
	public String getConnectorIdentifierOptionName() {
		// Returns the fixed label, not the configured identifier value.
		return CONNECTOR_IDENTIFIER_PARAMETER_NAME;
	}
}
