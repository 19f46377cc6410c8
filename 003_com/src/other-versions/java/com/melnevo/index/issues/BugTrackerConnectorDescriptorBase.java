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
 * Base class for all bug tracker connectors.
 */
public abstract class BugTrackerConnectorDescriptorBase
		extends CredentialsBasedConnectorDescriptorBase {

	/** Label for the issue id pattern in commit messages. */
	public static final String ISSUE_ID_COMMITS_PATTERN = "Issue ID pattern in commit messages";

	/** Label for the issue id transformation in commit messages. */
	public static final String ISSUE_ID_TRANSFORMATION_IN_COMMITS = "Issue ID transformation in commit messages";

	/**
	 * The example regex has one capturing group, so only the digits become the issue id, e.g. '42'
	 * from 'CR#42 fixed build'.
	 */
	private static final String ISSUE_ID_IN_COMMIT_MESSAGE_EXAMPLE = "An example would be 'CR#[ :]*(\\d+)' "
			+ "which would link the issue '42' to the commit 'CR#42 fixed build'. ";

	/**
	 * The group captures 'TEST-12' from 'cr/TEST-12_some_feature', because \w+ stops at the hyphen
	 * and \d+ stops at the underscore.
	 */
	private static final String ISSUE_ID_IN_BRANCH_NAME_EXAMPLE = "An example would be 'cr\\/(\\w+-\\d+)' "
			+ "which would link the issue 'TEST-12' to all commits in the branch 'cr/TEST-12_some_feature'. ";

	/**
	 * This text is shared by the descriptions of the commit, branch and comment patterns.
	 */
	private static final String REGEX_GUIDELINE_DESCRIPTION = "This is a regular expression that must contain one or more capturing groups (enclosed in parentheses). "
			+ "Each capturing group matched in a related to a specific commit will be considered an issue linked to that commit. ";

	private static final String REGEX_HINTS = "Use '(?:...)' to write non-capturing groups. "
			+ "Leave this empty to deactivate the mapping feature.";

	/** Description of {@link #crIssueInCommitPattern}. */
	public static final String ISSUE_ID_INSIDE_COMMIT_MESSAGE_PATTERN_DESCRIPTION = "The pattern used to recognize issue IDs in a commit messages. "
			+ REGEX_GUIDELINE_DESCRIPTION + ISSUE_ID_IN_COMMIT_MESSAGE_EXAMPLE + REGEX_HINTS;

	private static final String ISSUE_ID_INSIDE_BRANCH_NAME_PATTERN_DESCRIPTION = "The pattern used to recognize issue IDs in a branch names. "
			+ REGEX_GUIDELINE_DESCRIPTION + ISSUE_ID_IN_BRANCH_NAME_EXAMPLE + REGEX_HINTS;

	/** Label for the hideResolvedFindingsInBadges parameter. */
	public static final String HIDE_RESOLVED_FINDINGS_OPTION_NAME = "Hide resolved findings in issue badges";

	/** The polling interval used to read from the abstract Bug Tracker. */
	@ConfigExposed(name = "Polling interval (seconds)", visibility = EConfigVisibility.ADVANCED, description = "The interval used for polling the server (default: 600).", changeRequiresReAnalysis = false)
	private int pollingIntervalSeconds = 600;

	/**
	 * Pattern to extract issue ids from commits. Must contain at least one
	 * capturing group.
	 */
	@ConfigExposed(name = ISSUE_ID_COMMITS_PATTERN, visibility = EConfigVisibility.ADVANCED, description = ISSUE_ID_INSIDE_COMMIT_MESSAGE_PATTERN_DESCRIPTION)
	protected String crIssueInCommitPattern = null;

	/** Location-Tranformations to apply to the extracted issue IDs. */
	@ConfigExposed(name = ISSUE_ID_TRANSFORMATION_IN_COMMITS, visibility = EConfigVisibility.EXPERT, description = "Regex transformations that are applied to the issue IDs in commit messages."
			+ "Example: 'FOO-(\\d+) -> BAR-$1'")
	protected PairList<String, String> issueIdCommitsTransformation = new PairList<>();

	private static final String ISSUE_ID_BRANCHES_TRANSFORMATION = "Issue id transformation in branch names";

	/** Location-Tranformations to apply to the extracted issue IDs in branches. */
	@ConfigExposed(name = ISSUE_ID_BRANCHES_TRANSFORMATION, visibility = EConfigVisibility.EXPERT, description = "Regex transformations that are applied to the issue IDs in branch names. "
			+ "Example: 'cr/(\\w+) -> cr/TEST'")
	private PairList<String, String> issueIdBranchesTransformation = new PairList<>();

	private static final String ISSUE_ID_BRANCHES_PATTERN = "Issue ID pattern in branch names";

	/**
	 * Pattern to extract issue ids from the branch name. Must contain at least one
	 * capturing group.
	 */
	@ConfigExposed(name = ISSUE_ID_BRANCHES_PATTERN, visibility = EConfigVisibility.ADVANCED, description = ISSUE_ID_INSIDE_BRANCH_NAME_PATTERN_DESCRIPTION)
	private String crIssueInBranchPattern = null;

	private static final String ISSUE_ID_IN_COMMENT_PATTERN_NAME = "Issue ID pattern in source code comments";

	/**
	 * This reuses the branch-name example text rather than a comment-specific one.
	 */
	private static final String ISSUE_ID_IN_COMMENT_PATTERN_DESCRIPTION = "The pattern used to recognize issue IDs in source code comments. This will allow to jump from matching code "
			+ "comments to the respective issue via links in Melnevo's code view."
			+ REGEX_GUIDELINE_DESCRIPTION + ISSUE_ID_IN_BRANCH_NAME_EXAMPLE + REGEX_HINTS;

	/**
	 * Pattern to extract issue ids from comments. Must contain at least one
	 * capturing group.
	 */
	@ConfigExposed(name = ISSUE_ID_IN_COMMENT_PATTERN_NAME, visibility = EConfigVisibility.ADVANCED, description = ISSUE_ID_IN_COMMENT_PATTERN_DESCRIPTION)
	protected String issueIdInCommentPattern = null;

	/** The projects (or products) that issues are extracted from. */
	@ConfigExposed(name = "Projects", visibility = EConfigVisibility.ADVANCED, description = "The projects (or products) in the "
			+ "issue tracker that issues are extracted from.\nFor Jira, " + "it is possible to specify the project key "
			+ "or the project name.")
	protected List<String> projects = CollectionUtils.emptyList();

	/**
	 * Custom field to be included. The pair list contains the name of the custom
	 * fields, followed by a boolean indicating whether the field content should be
	 * interpreted as the name of a user.
	 */
	@ConfigExposed(name = "Custom Fields", visibility = EConfigVisibility.ADVANCED, description = "Custom fields to be included. "
			+ "This is a pair list of option name and a boolean "
			+ "indicating whether the content of the field should be "
			+ "interpreted as a username. Example: 'release-relevant -> false, " + "reviewer -> true'")
	private PairList<String, Boolean> customFields = new PairList<>();

	/** The display option hiding all resolved findings in badges. */
	@ConfigExposed(name = HIDE_RESOLVED_FINDINGS_OPTION_NAME, visibility = EConfigVisibility.EXPERT, description = "If set, hides all resolved findings in the badges for a single issue"
			+ " (even when the findings were resolved in a different issue)")
	private boolean hideResolvedFindingsInBadges = false;

	/** The initial timestamp for which to read the changes. */
	@ConfigExposed(name = "Start Timestamp", visibility = EConfigVisibility.EXPERT, description = "The change timestamp of the oldest item to retrieve.")
	private String changedSince = "1970-01-01";

	/** Constructor set the issue tracker type. */
	protected BugTrackerConnectorDescriptorBase(EIssueTracker issueTrackerType) {
		// The connector type is always ISSUE_TRACKER, and only the tracker kind varies between
		// subclasses.
		super(issueTrackerType, EConnectorType.ISSUE_TRACKER);
	}

	/** See {@link #BugTrackerConnectorDescriptorBase(EIssueTracker)}. */
	protected BugTrackerConnectorDescriptorBase(EIssueTracker issueTrackerType, AccountCredentials accountIdentifier) {
		super(issueTrackerType, EConnectorType.ISSUE_TRACKER);

		// Without an identifier set here, createIssueSynchronizer dereferences accountIdentifier
		// when the project is configured.
		setAccountIdentifier(accountIdentifier);
	}

	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The issue synchronizer trigger is always created, whatever mapping patterns are set.
		proxy.createTrigger(createIssueSynchronizer());

		TriggerBuilder issueMappingSynchronizer = new TriggerBuilder(RepositoryCommitIssueMappingSynchronizer.class,
				ETriggerConcurrency.PARALLEL);
		// A null or empty pattern leaves the commit mapping off, and its rename rules are then not
		// passed either.
		if (crIssueInCommitPattern != null && !crIssueInCommitPattern.equals("")) {
			issueMappingSynchronizer.addBlockParameter("issue-in-commit-pattern", crIssueInCommitPattern);
			issueMappingSynchronizer.addPairListStepParameter("issue-id-commit-rename-rule",
					issueIdCommitsTransformation);
		}

		if (crIssueInBranchPattern != null && !crIssueInBranchPattern.equals("")) {
			issueMappingSynchronizer.addBlockParameter("issue-in-branch-pattern", crIssueInBranchPattern);
			issueMappingSynchronizer.addPairListStepParameter("issue-id-branch-rename-rule",
					issueIdBranchesTransformation);
		}

		// The mapping synchronizer and the finding-issue mapping are created only when at least
		// one of the two patterns is set. Otherwise the builder prepared above is simply
		// discarded.
		if ((crIssueInBranchPattern != null && !crIssueInBranchPattern.equals(""))
				|| (crIssueInCommitPattern != null && !crIssueInCommitPattern.equals(""))) {
			proxy.createTrigger(issueMappingSynchronizer);

			proxy.createTrigger(new TriggerBuilder(FindingIssueMappingSynchronizer.class, ETriggerConcurrency.PARALLEL));
		}

		// Like the commit and branch patterns, an empty comment pattern is treated the same as a
		// null one.
		if (issueIdInCommentPattern != null && !issueIdInCommentPattern.equals("")) {
			createIssueReferenceMappingSynchronizer(proxy);
		}
	}

	/** Adds the code to issue mapping trigger to the given project. */
	private void createIssueReferenceMappingSynchronizer(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		TriggerBuilder issueReferenceMappingSynchronizer = new TriggerBuilder(
				CodeToIssueReferenceMappingSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED);
		issueReferenceMappingSynchronizer.addBlockParameter("issue-id-in-comment-pattern", issueIdInCommentPattern);
		proxy.createTrigger(issueReferenceMappingSynchronizer);
	}

	/**
	 * Creates a job to synchronize updated issues from the issue tracker
	 * periodically, using the configured polling interval.
	 */
	private TriggerBuilder createIssueSynchronizer() throws ProjectConfigurationException {
		TriggerBuilder issueSynchronizer = new TriggerBuilder(getIssueSynchronizerClass(),
				ETriggerConcurrency.OUTPUT_ISOLATED);
		// accountIdentifier must have been set by the second constructor or by configuration, or
		// this throws a NullPointerException.
		issueSynchronizer.addBlockParameter("account-identifier", accountIdentifier.getAccountIdentifier());

		// Each custom field becomes one repeated "custom-field" parameter holding a name/boolean
		// pair, which the synchronizer reads back as a PairList.
		for (int i = 0; i < customFields.size(); i++) {
			issueSynchronizer.addBlockParameter("custom-field",
					AnalysisStepParameter.buildParameterPair(customFields.getFirst(i),
							Boolean.toString(customFields.getSecond(i))));
		}

		issueSynchronizer.addBlockParameters("project", projects);
		// This throws on an unparsable date. A timestamp that is not positive, such as the default
		// epoch start (0), adds no parameter, so the synchronizer keeps its -1 initial value.
		long startTimestamp = ConnectorUtils.validateTimestamp(changedSince);
		if (startTimestamp > 0) {
			issueSynchronizer.addBlockParameter("initial-timestamp", String.valueOf(startTimestamp));
		}

		// The default period is 600 seconds. The value is passed as given, without a range check.
		issueSynchronizer.setSchedulingParameter(ESchedulingParameter.PERIOD_SECONDS,
				String.valueOf(pollingIntervalSeconds));

		// ignore this job for rollbacks
		issueSynchronizer.setSchedulingParameter(ESchedulingParameter.IGNORE_FOR_ROLLBACK, Boolean.toString(true));
		// Subclass parameters are added last, after all the shared ones.
		configureAdditionalParameters(issueSynchronizer);
		return issueSynchronizer;
	}

	/** Supplies the issue synchronizer class to instantiate. */
	protected abstract Class<? extends IssueTrackerSynchronizerBase> getIssueSynchronizerClass();

	/**
	 * Configure parameters that are specific to the type of bug tracker.
	 */
	@SuppressWarnings("unused")
	protected void configureAdditionalParameters(TriggerBuilder triggerBuilder) throws ProjectConfigurationException {

	}

	/**
	 * This method retrieves the custom fields from the associated issue tracker.
	 */
	public final List<ExternalToolIssueCustomField> fetchCustomFields()
			throws ConnectorValidationException, BugTrackerException {
		String url = getUrlFromCredentials();
		ExternalCredentials externalCredentials = getExternalCredentials();
		// The connection is checked before the tracker-specific fetch is tried.
		validateHttpConnection(url);
		return fetchCustomFields(url, externalCredentials.username, externalCredentials.password);
	}

	/** Overridable method, to actually get the fields from the API. */
	protected List<ExternalToolIssueCustomField> fetchCustomFields(String url, String username, String password)
			throws ConnectorValidationException, BugTrackerException {

		// The default implementation always fails. Only subclasses that override it support
		// fetching custom fields.
		throw new ConnectorValidationException(
				"Custom field synchronization not yet implemented for this issue tracker");
	}

	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		ConnectorUtils.validateTimestamp(changedSince);
		// Null patterns are passed in as well, so the validator has to accept an unset pattern.
		// The comment pattern is not checked here.
		ConnectorUtils.validateCapturingGroupInRexegPattern(crIssueInCommitPattern, ISSUE_ID_COMMITS_PATTERN);
		ConnectorUtils.validateCapturingGroupInRexegPattern(crIssueInBranchPattern, ISSUE_ID_BRANCHES_PATTERN);
	}
}
