/*
 * Turns the Gerrit connector settings into analysis trigger configuration and checks them against
 * a live Gerrit server. The exposed fields hold the user's options; setCommonParameters and
 * buildTrigger copy them into trigger block parameters as strings. Validation runs in a fixed
 * order: the project name must be non-empty, must match a project id returned by the Gerrit REST
 * API, and only then is the project URL handed to the base class's git check. init may rewrite the
 * project name before any of this, so every later step sees the adjusted value.
 */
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

/** Descriptor for Gerrit blocks. */
public class GerritRepositoryConnectorDescriptor extends VoteSupportingGitRepositoryConnectorDescriptorBase {

	/** Pattern option name */
	static final String VOTE_INCLUDE_PATTERNS_PARAMETER_NAME = "vote-includes";

	/** Pattern option name */
	static final String VOTE_EXCLUDE_PATTERNS_PARAMETER_NAME = "vote-excludes";

	/**
	 * Block parameter key under which buildTrigger passes reviewLabel to the Gerrit triggers.
	 */
	public static final String REVIEW_LABEL_PARAMETER = "review";

	/**
	 * If set to true, Melnevo will vote with -1 or +1 when findings are
	 * detected.
	 */
	public static final String ENABLE_VOTING_PARAMETER = "enable-voting";

	/**
	 * If set to true, Melnevo will leave detailed line comments
	 */
	public static final String DETAILED_LINE_COMMENTS_ENABLED_PARAMETER = "detailed-line-comments";

	/**
	 * If set to true, Melnevo will aggregate findings per line
	 */
	public static final String COMMENT_AGGREGATION_ENABLED_PARAMETER = "comment-aggregation";

	/**
	 * If set to true, Melnevo will only vote with -1 on yellow findings if there are no
	 * red findings in the same merge request.
	 */
	public static final String IGNORE_YELLOW_FINDINGS_FOR_VOTES_ENABLED_PARAMETER = "ignore-yellow-findings-for-votes";

	/**
	 * If set to true, Melnevo will only comment detailed line comments yellow findings if there are no
	 * red findings in the same merge request.
	 */
	public static final String IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_ENABLED_PARAMETER =
			"ignore-yellow-findings-for-comments";

	/**
	 * If set to true, Melnevo will fetch changes that have already been
	 * merged and analyze them.
	 */
	public static final String FETCH_MERGED_CHANGES = "fetch-merged-changes";

	/** Name for the Gerrit project */
	public static final String GERRIT_PROJECT_NAME = "Project Name";

	/** The default review label. */
	public static final String REVIEW_LABEL_DEFAULT = "Code-Review";

	/** Name of the code review option */
	public static final String REVIEW_LABEL_OPTION_NAME = "Review Label";

	/** Name for minimum creation date option. */
	private static final String MINIMUM_CHANGE_CREATION_DATE_OPTION_NAME = "Minimum Change Creation Date";

	/** Name for the fetch merged changes option. */
	private static final String FETCH_MERGED_CHANGES_OPTION_NAME = "Fetch Merged Changes";

	/**
	 * Required: validateRemoteRepository rejects a null or empty value, and init may prepend "a/"
	 * to it.
	 */
	@ConfigExposed(name = GERRIT_PROJECT_NAME, visibility = EConfigVisibility.DEFAULT, description =
			"The Gerrit project that should be analysed")
	private String project;

	/**
	 * Each entry is one cookie; the same list goes to the REST client during validation and to the
	 * triggers as the multi-valued "cookies" parameter.
	 */
	@ConfigExposed(name = "Cookies", visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false,
			description = "Pattern: (<domain>:)?<name>=<value>", multilineText = true)
	private final List<String> cookies = new ArrayList<>();

	/**
	 * Defaults to 360 seconds; used for the validation REST client and passed to triggers as the
	 * decimal string "360".
	 */
	@ConfigExposed(name = "Read Timeout", visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false,
			description = "The timeout (in seconds) used for reading data from Gerrit.")
	private int readTimeoutSeconds = 360;

	/**
	 * Used both by the REST client in existsProject and, through toString, by the triggers as
	 * "authentication-mode".
	 */
	@ConfigExposed(name = "Authentication Mode", visibility = EConfigVisibility.EXPERT,
			changeRequiresReAnalysis = false,
			description = "The mode to use for authentication (choose basic fallback mode if regular basic mode does "
					+ "not work)")
	private ERestClientAuthenticationMode authenticationMode = ERestClientAuthenticationMode.BASIC;

	@ConfigExposed(name = REVIEW_LABEL_OPTION_NAME, visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false,
			description = "The review label used to upload feedback to Gerrit.")
	private String reviewLabel = REVIEW_LABEL_DEFAULT;

	/**
	 * Null means no limit: setCommonParameters then omits the parameter, while validate checks any
	 * value that is set.
	 */
	@ConfigExposed(name = MINIMUM_CHANGE_CREATION_DATE_OPTION_NAME,
			visibility = EConfigVisibility.EXPERT, description =
			"If this is set, the first analysis run will only consider open changes created after the given date. "
					+ "Changes that have been closed before the time of the first analysis run will be discarded completely.")
	private String minimumCreationDate;

	/**
	 * Defaults to false and reaches the triggers as the string "false" or "true".
	 */
	@ConfigExposed(name = FETCH_MERGED_CHANGES_OPTION_NAME,
			visibility = EConfigVisibility.EXPERT, description =
			"If this is set merged changes are also fetched.")
	private boolean fetchMergedChanges;

	public GerritRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.GERRIT);
		// Runs after the base constructor has been given the GERRIT connector type.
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
	protected void setCommonParameters(TriggerBuilder trigger, ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The project name sent here is the one possibly rewritten by init.
		trigger.addBlockParameter("gerrit-project", project);
		trigger.addBlockParameters("cookies", cookies);
		trigger.addBlockParameter("read-timeout", String.valueOf(readTimeoutSeconds));
		if (minimumCreationDate != null) {
			// Added only when set, so triggers see no such parameter at all when the option is
			// empty.
			trigger.addBlockParameter("minimum-creation-date-and-revision", minimumCreationDate);
		}
		// The base parameters are appended after the Gerrit-specific ones.
		super.setCommonParameters(trigger, proxy);
	}

	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		// The base class initialises first; the prefix rule below then runs on the configured
		// name.
		super.init(context);

		// A project with a single "a/" prefix gets a second "a/" prefix.
		if (StringUtils.startsWithIgnoreCase(project, "a/") && !StringUtils.startsWithIgnoreCase(project, "a/a/")) {
			// For example "a/foo" becomes "a/a/foo", while "foo" and "a/a/foo" stay as they are.
			project = "a/" + project;
		}
	}

	@Override
	protected void validateRemoteRepository(String baseUrl, LsRemoteGitProxy proxy)
			throws GitAPIException, IOException, RepositoryException, URISyntaxException, ConnectorValidationException {
		// Checked before any network call, so an empty name fails without contacting Gerrit.
		if (org.solmerio.lib.commons.string.StringUtils.isEmpty(project)) {
			throw new ConnectorValidationException("No Gerrit project was specified");
		}
		if (!existsProject(baseUrl)) {
			throw new ConnectorValidationException("The specified project '" + project + "' is not a valid Gerrit " +
					"project");
		}
		// ensureEndsWith adds a slash only when missing, so a base of "x" or "x/" both yield "x/"
		// plus the project name.
		String projectUrl = org.solmerio.lib.commons.string.StringUtils.ensureEndsWith(baseUrl, "/") + project;
		super.validateRemoteRepository(projectUrl, proxy);
	}

	/** Checks whether a project with the given name exists at the given URL. */
	private boolean existsProject(String url) throws ConnectorValidationException {
		// The configured cookies are passed here, like for the analysis triggers, together with
		// the user name, password and authentication mode.
		GerritRestClient gerritRestClient = new GerritRestClient(url, username, password, cookies,
				readTimeoutSeconds, authenticationMode);

		// Creates a fresh REST client per call with the configured cookies, timeout and mode;
		// getProjects throws on HTTP failure or a non-JSON body.
		for (ProjectInfo projectInfo : gerritRestClient.getProjects()) {
			// The leading "a/" is stripped and the rest path-escaped before comparing, so a
			// project "foo/bar" must match an id of "foo%2Fbar".
			if (projectInfo.id.equals(UrlEscapers.urlPathSegmentEscaper()
					.escape(org.solmerio.lib.commons.string.StringUtils.stripPrefix(project, "a/")))) {
				return true;
			}
		}
		// Also reached when the server lists no projects at all.
		return false;
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The base triggers are created first; the blacklist trigger is added on top.
		super.configureProject(proxy);

		TriggerBuilder blackListFindingTriggerBuilder = buildTrigger(GerritFindingBlacklistTrigger.class);
		// Points the trigger's "commit-tree" index at the commit tree index of this repository.
		blackListFindingTriggerBuilder.renameIndex("commit-tree",
				CommitTreeIndex.getIndexNameForRepository(repositoryIdentifier));
		// Guards against creating the trigger twice when the project is configured again.
		if (!proxy.isTriggerAlreadyCreated(blackListFindingTriggerBuilder.getSimpleBlockName())) {
			proxy.createTrigger(blackListFindingTriggerBuilder);
		}
	}

	@Override
	protected Class<? extends CommitVotingTriggerBase<?>> getMergeRequestAnnotationTriggerClass() {
		// The base class builds the upload trigger from this class.
		return GerritAnalysisResultUploadTrigger.class;
	}

	private TriggerBuilder buildTrigger(Class<? extends GerritTriggerBase> triggerClass) {
		// Shared setup for Gerrit triggers; the triggers built from it may run in parallel.
		TriggerBuilder trigger = new TriggerBuilder(triggerClass, ETriggerConcurrency.PARALLEL);
		// Boolean flags are passed as the strings "true" or "false".
		trigger.addBlockParameter(IGNORE_YELLOW_FINDINGS_FOR_VOTES_ENABLED_PARAMETER,
				Boolean.toString(ignoreYellowFindingsForVotesEnabled));
		trigger.addBlockParameter(IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_ENABLED_PARAMETER,
				Boolean.toString(ignoreYellowFindingsForCommentsEnabled));
		trigger.addBlockParameter(ENABLE_VOTING_PARAMETER, Boolean.toString(votingEnabled));
		trigger.addBlockParameter(DETAILED_LINE_COMMENTS_ENABLED_PARAMETER, Boolean.toString(detailedLineCommentsEnabled));
		trigger.addBlockParameter(COMMENT_AGGREGATION_ENABLED_PARAMETER, Boolean.toString(commentAggregationEnabled));
		trigger.addBlockParameter(REVIEW_LABEL_PARAMETER, reviewLabel);
		trigger.addBlockParameter("authentication-mode", authenticationMode.toString());
		// Passes the account identifier string taken from the base class's accountIdentifier.
		trigger.addBlockParameter("account-identifier", accountIdentifier.getAccountIdentifier());
		// Include and exclude vote patterns go in as multi-valued parameters, one value per
		// pattern.
		trigger.addBlockParameters(VOTE_INCLUDE_PATTERNS_PARAMETER_NAME, voteIncludePatterns);
		trigger.addBlockParameters(VOTE_EXCLUDE_PATTERNS_PARAMETER_NAME, voteExcludePatterns);
		trigger.addBlockParameter(FETCH_MERGED_CHANGES, Boolean.toString(fetchMergedChanges));
		return trigger;
	}

	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		// The parameter name is passed so that a validation error can refer to the same key that
		// setCommonParameters uses.
		validateRevisionOrDate(minimumCreationDate, "minimum-creation-date-and-revision");
	}

	@Override
	public String getRepositoryUrl() {
		// Joins the base URL, path suffix and project name, leaving out any part that is empty.
		return concatenateAllNonEmpty(url, pathSuffix, project);
	}

	/** Returns the Gerrit project name contained in the given connector configuration. */
	public static String getGerritProjectName(ConnectorConfiguration connectorConfiguration) {
		// Reads the option by its display name "Project Name", the same name the project field is
		// exposed under.
		return connectorConfiguration.getOptionValue(GERRIT_PROJECT_NAME);
	}

}
