package com.melnevo.index.repository.git.gerrit;

import com.google.common.net.UrlEscapers;
import com.melnevo.index.repository.git.LsRemoteGitProxy;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.VoteSupportingGitRepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.git.gerrit.data.ProjectInfo;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import org.eclipse.jgit.api.errors.GitAPIException;

/** Repository connector descriptor for Gerrit. */
public class GerritRepositoryConnectorDescriptor extends VoteSupportingGitRepositoryConnectorDescriptorBase {

	/** Identifier for allowed regex patterns for inclusion in voting/commenting. */
	static final String VOTE_INCLUDE_PATTERNS_OPTIONS_NAME = "Vote Include Patterns";

	/** Identifier for disallowed regex patterns for inclusion in voting/commenting. */
	static final String VOTE_EXCLUDE_PATTERNS_OPTIONS_NAME = "Vote Exclude Patterns";

	/** Identifier for allowed regex patterns for inclusion in voting/commenting. */
	static final String VOTE_INCLUDE_PATTERNS_PARAMETER_NAME = "vote-includes";

	/** Identifier for disallowed regex patterns for inclusion in voting/commenting. */
	static final String VOTE_EXCLUDE_PATTERNS_PARAMETER_NAME = "vote-excludes";

	/** Name of review label configuration parameter. */
	public static final String REVIEW_LABEL_PARAMETER = "review";

	/** Name of enable voting option configuration parameter. */
	public static final String ENABLE_VOTING_PARAMETER = "enable-voting";

	/** Name of "update detailed comments" option configuration parameter. */
	public static final String DETAILED_LINE_COMMENTS_ENABLED_PARAMETER = "detailed-line-comments";

	/** Name of "comment aggregation" option configuration parameter. */
	public static final String COMMENT_AGGREGATION_ENABLED_PARAMETER = "comment-aggregation";

	/** Name of "intern ignore yellow findings for votes" option. */
	public static final String IGNORE_YELLOW_FINDINGS_FOR_VOTES_ENABLED_PARAMETER = "ignore-yellow-findings-for-votes";

	/** Name of "intern ignore yellow findings for comments" option. */
	public static final String IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_ENABLED_PARAMETER = "ignore-yellow-findings-for-comments";

	/** The configuration key for the Gerrit project name. */
	public static final String GERRIT_PROJECT_NAME = "Project Name";

	/** Default Gerrit review label. */
	public static final String REVIEW_LABEL_DEFAULT = "Code-Review";

	/** Name of review label option. */
	public static final String REVIEW_LABEL_OPTION_NAME = "Review Label";

	/** Name of minimum creation on first run option. */
	private static final String MINIMUM_CHANGE_CREATION_DATE_OPTION_NAME = "Minimum Change Creation Date";

	/** Gerrit project name, eg. my-company/my-project */
	@ConfigExposed(name = GERRIT_PROJECT_NAME, visibility = EConfigVisibility.DEFAULT, description = "The Gerrit project that should be analysed")
	private String project;

	/** List of cookies to pass to Gerrit REST API. */
	@ConfigExposed(name = "Cookies", visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "Pattern: (<domain>:)?<name>=<value>", multilineText = true)
	private final List<String> cookies = new ArrayList<>();

	/**
	 * The timeout (in seconds) used for reading data from Gerrit.
	 */
	@ConfigExposed(name = "Read Timeout", visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "The timeout (in seconds) used for reading data from Gerrit.")
	private int readTimeoutSeconds = 360;

	/** Mode to use with Gerrit. */
	@ConfigExposed(name = "Authentication Mode", visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "The mode to use for authentication (choose basic fallback mode if regular basic mode does not work)")
	private ERestClientAuthenticationMode authenticationMode = ERestClientAuthenticationMode.BASIC;

	/** Review label to upload it to Gerrit. */
	@ConfigExposed(name = REVIEW_LABEL_OPTION_NAME, visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "The review label used to upload feedback to Gerrit.")
	private String reviewLabel = REVIEW_LABEL_DEFAULT;

	/** Only patch sets with added/changed/deleted files matching one of these regex patterns are voted on. */
	@ConfigExposed(name = VOTE_INCLUDE_PATTERNS_OPTIONS_NAME, visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "Only patch sets that added/changed/deleted files "
			+ "that match one of these include patterns will be voted on.", multilineText = true)
	private final List<String> voteIncludePatterns = new ArrayList<>();

	/** Patch sets whose added/changed/deleted files are all matched by these regex patterns for vote/comment. */
	@ConfigExposed(name = VOTE_EXCLUDE_PATTERNS_OPTIONS_NAME, visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "Patch sets whose added/changed/deleted files are all matched by these exclude "
			+ "patterns will not voted on.", multilineText = true)
	private final List<String> voteExcludePatterns = new ArrayList<>();

	/** The minimum creation date for changes to consider on the first analysis run. */
	@ConfigExposed(name = MINIMUM_CHANGE_CREATION_DATE_OPTION_NAME, visibility = EConfigVisibility.EXPERT, description = "If this is set, the first analysis run will only consider open changes created after the given date. "
			+ "Changes that have been closed before the time of the first analysis run will be discarded completely.")
	private String minimumCreationDate;

	public GerritRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.GERRIT);
		// autoExpose runs after the super constructor, which ties the annotated fields of this
		// class to the configuration.
		autoExpose();
	}

	@Override
	protected String getChangeRetrieverBlockName() {
		return GerritChangeRetriever.class.getName();
	}

	@Override
	protected String getContentUpdaterBlockName() {
		return GerritContentUpdater.class.getName();
	}

	@Override
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		trigger.addBlockParameter("gerrit-project", project);
		trigger.addBlockParameters("cookies", cookies);
		trigger.addBlockParameter("read-timeout", String.valueOf(readTimeoutSeconds));

		// The parameter is omitted entirely when unset, so the block sees no value rather than an
		// empty string.
		if (minimumCreationDate != null) {
			trigger.addBlockParameter("minimum-creation-date-and-revision", minimumCreationDate);
		}

		// Gerrit-specific parameters are added before the base class adds its own.
		super.setCommonParameters(trigger);
	}

	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		super.init(context);

		// A project name starting with a single "a/" is given a second "a/", so "a/foo" becomes
		// "a/a/foo". A name already starting with "a/a/" is left alone, so running init twice adds
		// the prefix only once. The check ignores case.
		if (StringUtils.startsWithIgnoreCase(project, "a/") && !StringUtils.startsWithIgnoreCase(project, "a/a/")) {
			// A project name starting with a single "a/" gets another "a/" prefix.
			project = "a/" + project;
		}
	}

	@Override
	protected void validateRemoteRepository(String baseUrl, LsRemoteGitProxy proxy)
			throws GitAPIException, IOException, RepositoryException, URISyntaxException, ConnectorValidationException {
		// The project is checked for emptiness before the remote lookup, so an unset project never
		// triggers a REST call.
		if (org.solmerio.lib.commons.string.StringUtils.isEmpty(project)) {
			throw new ConnectorValidationException("No Gerrit project was specified");
		}
		if (!existsProject(baseUrl)) {
			throw new ConnectorValidationException("The specified project '" + project + "' is not a valid Gerrit project");
		}

		String projectUrl = org.solmerio.lib.commons.string.StringUtils.ensureEndsWith(baseUrl, "/") + project;
		super.validateRemoteRepository(projectUrl, proxy);
	}

	/** Returns whether the Gerrit project exists at the given url. */
	private boolean existsProject(String url) throws ConnectorValidationException {
		// The configured cookies are passed here, like the cookies option handed to the triggers.
		// Lookup failures surface as ConnectorValidationException from getProjects.
		GerritRestClient gerritRestClient = new GerritRestClient(url, username, password, cookies, readTimeoutSeconds, authenticationMode);
		for (ProjectInfo projectInfo : gerritRestClient.getProjects()) {
			// Gerrit reports project ids URL-path-escaped, so the configured name is compared in
			// escaped form. One leading "a/" is stripped first, so the "a/a/foo" set by init is
			// compared as escaped "a/foo". A null id here would throw a NullPointerException.
			if (projectInfo.id.equals(UrlEscapers.urlPathSegmentEscaper()
					.escape(org.solmerio.lib.commons.string.StringUtils.stripPrefix(project, "a/")))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		super.configureProject(proxy);

		TriggerBuilder blackListFindingTriggerBuilder = buildTrigger(GerritFindingBlacklistTrigger.class);
		// The commit-tree index is renamed to this repository's index, so the trigger reads this
		// repository's commit tree.
		blackListFindingTriggerBuilder.renameIndex("commit-tree", CommitTreeIndex.getIndexNameForRepository(repositoryIdentifier));
		// The blacklist trigger is created at most once per project. A second configureProject
		// call with the same block name adds nothing.
		if (!proxy.isTriggerAlreadyCreated(blackListFindingTriggerBuilder.getSimpleBlockName())) {
			proxy.createTrigger(blackListFindingTriggerBuilder);
		}
	}

	@Override
	protected Class<? extends CommitVotingTriggerBase<?>> getMergeRequestAnnotationTriggerClass() {
		return GerritAnalysisResultUploadTrigger.class;
	}

	private TriggerBuilder buildTrigger(Class<? extends GerritTriggerBase> triggerClass) {
		// The raw cast is needed because TriggerBuilder's constructor type does not accept a
		// GerritTriggerBase subclass directly. Triggers built here may run in parallel.
		TriggerBuilder trigger = new TriggerBuilder((Class) triggerClass, ETriggerConcurrency.PARALLEL);
		// Every flag is passed as the text "true" or "false" through Boolean.toString.
		trigger.addBlockParameter(IGNORE_YELLOW_FINDINGS_FOR_VOTES_ENABLED_PARAMETER, Boolean.toString(ignoreYellowFindingsForVotesEnabled));
		trigger.addBlockParameter(IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_ENABLED_PARAMETER, Boolean.toString(ignoreYellowFindingsForCommentsEnabled));
		trigger.addBlockParameter(ENABLE_VOTING_PARAMETER, Boolean.toString(votingEnabled));
		trigger.addBlockParameter(DETAILED_LINE_COMMENTS_ENABLED_PARAMETER, Boolean.toString(detailedLineCommentsEnabled));
		trigger.addBlockParameter(COMMENT_AGGREGATION_ENABLED_PARAMETER, Boolean.toString(commentAggregationEnabled));
		trigger.addBlockParameter(REVIEW_LABEL_PARAMETER, reviewLabel);
		trigger.addBlockParameter("authentication-mode", authenticationMode.toString());

		trigger.addBlockParameter("account-identifier", accountIdentifier.getAccountIdentifier());
		trigger.addBlockParameters(VOTE_INCLUDE_PATTERNS_PARAMETER_NAME, voteIncludePatterns);
		trigger.addBlockParameters(VOTE_EXCLUDE_PATTERNS_PARAMETER_NAME, voteExcludePatterns);

		return trigger;
	}

	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();

		// The minimum creation date is validated under the same parameter key that
		// setCommonParameters uses. It is validated after the base checks pass.
		validateRevisionOrDate(minimumCreationDate, "minimum-creation-date-and-revision");
	}

	@Override
	public String getRepositoryUrl() {
		// Only non-empty parts are joined, so an empty path suffix leaves no gap between url and
		// project.
		return concatenateAllNonEmpty(url, pathSuffix, project);
	}

	/** Returns the name of the Gerrit project from a Gerrit repository connector configuration. */
	public static String getGerritProjectName(ConnectorConfiguration connectorConfiguration) {
		// This reads the option stored under GERRIT_PROJECT_NAME, the same key the project field
		// is exposed under.
		return connectorConfiguration.getOptionValue(GERRIT_PROJECT_NAME);
	}
}
