package com.melnevo.index.repository.git.common;

import com.melnevo.index.merge_request.MergeRequestDeltaIndex;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.merge_request.voting.VotingRecordIndex;
import com.melnevo.index.repository.git.GitRepositoryConnectorDescriptor;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Descriptor base class for all connectors that support voting.
 */
public abstract class VoteSupportingGitRepositoryConnectorDescriptorBase extends GitRepositoryConnectorDescriptor {

	/**
	 * The option name of the include pattern option for voting.
	 */
	public static final String VOTE_INCLUDE_PATTERNS_OPTIONS_NAME = "Vote Include Patterns";

	/**
	 * The option name of the exclude pattern option for voting.
	 */
	public static final String VOTE_EXCLUDE_PATTERNS_OPTIONS_NAME = "Vote Exclude Patterns";

	/**
	 * Option that specifies whether to enable the findings integration
	 */
	public static final String ENABLE_FINDINGS_INTEGRATION_OPTION_NAME = "Enable Findings integration for merge requests";

	/**
	 * Default value which specifies if the findings integration is enabled or not.
	 */
	public static final boolean ENABLE_FINDINGS_INTEGRATION_DEFAULT = true;

	/**
	 * Option that specifies whether to show findings badges.
	 */
	public static final String ENABLE_FINDINGS_BADGES_OPTION_NAME = "Enable Findings Badges";

	/**
	 * Default value which specifies if badges should be show or not.
	 */
	public static final boolean ENABLE_FINDINGS_BADGES_DEFAULT = true;

	/**
	 * Option that specifies whether to vote for findings.
	 */
	public static final String ENABLE_VOTING_FOR_FINDINGS_OPTION_NAME = "Enable Voting for Findings";

	/**
	 * Default value which specifies if voting should be performed or not.
	 */
	public static final boolean ENABLE_VOTING_FOR_FINDINGS_DEFAULT = true;

	/**
	 * Option that specifies whether to generate line comments for findings.
	 */
	public static final String ENABLE_DETAILED_LINE_COMMENTS_FOR_FINDINGS_OPTION_NAME = "Enable Detailed Line Comments for Findings";

	/**
	 * Default value which specifies if detailed line comments should be generated or not.
	 */
	public static final boolean ENABLE_DETAILED_LINE_COMMENTS_FOR_FINDINGS_DEFAULT = true;

	/**
	 * Option that specifies whether to enable the Test Gap Integration
	 */
	public static final String ENABLE_TEST_GAP_INTEGRATION_OPTION_NAME = "Enable Test Gap integration for merge requests";

	/**
	 * Default value which specifies if test gap integration is enabled or not.
	 */
	public static final boolean ENABLE_TEST_GAP_INTEGRATION_DEFAULT = true;

	/**
	 * Option that specifies whether to enable Commit Alerts.
	 */
	public static final String ENABLE_COMMIT_ALERTS_INTEGRATION_OPTION_NAME = "Enable Commit Alerts for merge requests";

	/**
	 * Default value which specifies if commit alerts are enabled or not.
	 */
	public static final boolean ENABLE_COMMIT_ALERTS_INTEGRATION_DEFAULT = true;

	/**
	 * Specify the limit for detailed line comments. If the limit is exceeded, no detailed line comments will be added.
	 */
	public static final String LINE_COMMENTS_LIMIT_OPTION_NAME = "Detailed Line Comments Limit";
	/**
	 * Used as the initial value of mergeRequestLimit; if more line comments than this would be
	 * added, none are added at all.
	 */
	private static final int LINE_COMMENTS_LIMIT_DEFAULT = 25;

	/**
	 * Option that specifies whether to aggregate findings.
	 */
	public static final String ENABLE_COMMENT_AGGREGATION_OPTION_NAME = "Aggregate Findings in Single Comment";

	/**
	 * Default value which specifies if findings should be aggregated or not.
	 */
	public static final boolean ENABLE_COMMENT_AGGREGATION_DEFAULT = true;

	/**
	 * Option that specifies whether to ignore yellow findings for voting.
	 */
	public static final String ENABLE_IGNORE_YELLOW_FINDINGS_FOR_VOTES_OPTION_NAME = "Ignore Yellow Findings For Votes";

	/**
	 * Option that specifies whether to ignore yellow findings for commenting.
	 */
	public static final String ENABLE_IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_OPTION_NAME = "Ignore Yellow Findings For Comments";

	/**
	 * Default value which specifies if yellow findings should be ignored for the votes or not.
	 */
	public static final boolean ENABLE_IGNORE_YELLOW_FINDINGS_FOR_VOTES_DEFAULT = false;

	/**
	 * Default value which specifies if yellow findings should be ignored for the comments or not.
	 */
	public static final boolean ENABLE_IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_DEFAULT = false;

	/**
	 * Names the option holding a comma separated list of upload partitions that must be present
	 * before a vote is cast.
	 */
	public static final String VOTE_REQUIRED_UPLOADS_OPTION_NAME = "Partitions Required for Voting";

	/** The analysis states in which voting and commenting are relevant. */
	public static final EnumSet<EAnalysisState> VOTING_OR_COMMENTING_RELEVANT_STATES = EnumSet.of(
			EAnalysisState.CATCHUP_LIVE_ANALYSIS, EAnalysisState.LIVE_ANALYSIS, EAnalysisState.ROLLBACK_ANALYSIS);

	/**
	 * Option that specifies whether to enable the findings integration.
	 */
	@ConfigExposed(name = ENABLE_FINDINGS_INTEGRATION_OPTION_NAME, visibility = EConfigVisibility.DEFAULT, changeRequiresReAnalysis = false, description = "Enables the integration of Melnevo Findings in merge requests.", dependentOptions = {
			VoteSupportingGitRepositoryConnectorDescriptorBase.ENABLE_FINDINGS_BADGES_OPTION_NAME,
			VoteSupportingGitRepositoryConnectorDescriptorBase.ENABLE_VOTING_FOR_FINDINGS_OPTION_NAME,
			VoteSupportingGitRepositoryConnectorDescriptorBase.ENABLE_DETAILED_LINE_COMMENTS_FOR_FINDINGS_OPTION_NAME})
	protected boolean findingsIntegrationEnabled = ENABLE_FINDINGS_INTEGRATION_DEFAULT;

	/**
	 * Option that specifies whether to show findings badges.
	 */
	@ConfigExposed(
			name = ENABLE_FINDINGS_BADGES_OPTION_NAME,
			visibility = EConfigVisibility.DEFAULT,
			changeRequiresReAnalysis = false,
			description = "When enabled Melnevo will add a Findings Badge to the merge request.")
	protected boolean findingsBadgesEnabled = ENABLE_FINDINGS_BADGES_DEFAULT;

	/**
	 * Option that specifies whether to vote for findings.
	 */
	@ConfigExposed(
			name = ENABLE_VOTING_FOR_FINDINGS_OPTION_NAME,
			visibility = EConfigVisibility.DEFAULT,
			changeRequiresReAnalysis = false,
			description = "When enabled Melnevo will vote on the merge request based on the Findings being present.")
	protected boolean findingsVotingEnabled = ENABLE_VOTING_FOR_FINDINGS_DEFAULT;

	/**
	 * Option that specifies whether to generate line comments for detailed findings.
	 */
	@ConfigExposed(
			name = ENABLE_DETAILED_LINE_COMMENTS_FOR_FINDINGS_OPTION_NAME,
			visibility = EConfigVisibility.DEFAULT,
			changeRequiresReAnalysis = false,
			description = "When enabled, a Melnevo vote will carry a detailed comment for each generated finding that is annotated to the relevant line in the reviewed file.",
			dependentOptions = {
					VoteSupportingGitRepositoryConnectorDescriptorBase.LINE_COMMENTS_LIMIT_OPTION_NAME,
					VoteSupportingGitRepositoryConnectorDescriptorBase.ENABLE_COMMENT_AGGREGATION_OPTION_NAME})
	protected boolean findingsDetailedLineCommentsEnabled = ENABLE_DETAILED_LINE_COMMENTS_FOR_FINDINGS_DEFAULT;

	/**
	 * Option that specifies whether to enable the Test Gap Integration
	 */
	@ConfigExposed(name = ENABLE_TEST_GAP_INTEGRATION_OPTION_NAME, visibility = EConfigVisibility.DEFAULT, changeRequiresReAnalysis = false, description = "Enables the integration of Melnevo test gaps in merge requests.")
	protected boolean testGapIntegrationEnabled = ENABLE_TEST_GAP_INTEGRATION_DEFAULT;

	/**
	 * Option that specifies whether to enable Commit Alerts.
	 */
	@ConfigExposed(name = ENABLE_COMMIT_ALERTS_INTEGRATION_OPTION_NAME, visibility = EConfigVisibility.DEFAULT, changeRequiresReAnalysis = false, description = "When enabled, a Melnevo vote will carry a detailed comment for each commit alert that is annotated to the relevant file.")
	protected boolean commitAlertsIntegrationEnabled = ENABLE_COMMIT_ALERTS_INTEGRATION_DEFAULT;

	/**
	 * Option that specifies whether to aggregate findings.
	 */
	@ConfigExposed(
			name = ENABLE_COMMENT_AGGREGATION_OPTION_NAME,
			visibility = EConfigVisibility.DEFAULT,
			changeRequiresReAnalysis = false,
			description = "When enabled, Melnevo will aggregate all related findings in a commit into a single comment before annotating it to the reviewed file.")
	protected boolean commentAggregationEnabled = ENABLE_COMMENT_AGGREGATION_DEFAULT;

	/**
	 * Expert option; when enabled, only red findings count towards the vote.
	 */
	@ConfigExposed(name = ENABLE_IGNORE_YELLOW_FINDINGS_FOR_VOTES_OPTION_NAME, visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "When enabled, Melnevo will only consider red findings when voting.")
	protected boolean ignoreYellowFindingsForVotesEnabled = ENABLE_IGNORE_YELLOW_FINDINGS_FOR_VOTES_DEFAULT;

	/**
	 * Expert option; when enabled, only red findings are commented on, independent of the voting
	 * counterpart.
	 */
	@ConfigExposed(name = ENABLE_IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_OPTION_NAME, visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "When enabled, Melnevo will only consider red findings when commenting.")
	protected boolean ignoreYellowFindingsForCommentsEnabled = ENABLE_IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_DEFAULT;

	/**
	 * Empty by default, meaning no external upload partitions are awaited before voting.
	 */
	@ConfigExposed(
			name = VOTE_REQUIRED_UPLOADS_OPTION_NAME,
			visibility = EConfigVisibility.EXPERT,
			changeRequiresReAnalysis = false,
			description = "Comma separated list of external upload partitions that are expected to be present after a code commit to actually vote. This is used to prevent too early voting when further external uploads are expected.")
	protected String voteRequiredUploads = "";

	/** Maximum allowed number of detailed line comments. */
	@ConfigExposed(
			name = LINE_COMMENTS_LIMIT_OPTION_NAME,
			visibility = EConfigVisibility.DEFAULT,
			changeRequiresReAnalysis = false,
			description = "Maximum allowed number of detailed line comments when annotating merge requests, in case the \"Enable Detailed Line Comments\" option is enabled. If the number of added findings exceeds the limit, no line comments will be added to the merge request and a warning message is displayed.")
	protected int mergeRequestLimit = LINE_COMMENTS_LIMIT_DEFAULT;

	/**
	 * Set in init and needed later by the overlap check to open indexes and load other connectors;
	 * it is null before init runs.
	 */
	protected ConfigurationInitializationContext context;

	/**
	 * Include patterns that determine which files are voted on. Only files matched by one of these patterns are voted
	 * on.
	 */
	@ConfigExposed(name = VOTE_INCLUDE_PATTERNS_OPTIONS_NAME, visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "Only the files that match one of these include patterns will be voted on.", multilineText = true)
	protected final List<String> voteIncludePatterns = new ArrayList<>();

	/**
	 * Exclude patterns that determine which files are not voted on. Files matched by one of these patterns are not
	 * voted on.
	 */
	@ConfigExposed(name = VOTE_EXCLUDE_PATTERNS_OPTIONS_NAME, visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "Files which are matched by these exclude patterns will not be voted on.", multilineText = true)
	protected final List<String> voteExcludePatterns = new ArrayList<>();

	protected VoteSupportingGitRepositoryConnectorDescriptorBase(ERepositoryConnector type) {
		super(type);
	}

	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		// The parent is initialized first so inherited state is ready before this descriptor
		// stores the context.
		super.init(context);
		this.context = context;
	}

	@Override
	protected boolean branchingEnabledDefaultValue() {
		return true;
	}

	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		// Merge request integrations depend on branch analysis, so any enabled integration without
		// branching is rejected.
		if ((findingsIntegrationEnabled || testGapIntegrationEnabled || commitAlertsIntegrationEnabled) && !branchingEnabled) {
			throw new ConnectorValidationException(
					"Integration of findings, test gaps and commit alerts will only work if your branches are analyzed as well, so you should enable branch analysis!");
		}

		// The cross-project overlap check is skipped when no integration is enabled or when the
		// MELNEVO_IO_MODE toggle is on.
		if((findingsIntegrationEnabled || testGapIntegrationEnabled || commitAlertsIntegrationEnabled) && !EFeatureToggle.MELNEVO_IO_MODE.isEnabled()) {
			// This runs after the branching check, so the potentially expensive scan of all
			// projects only happens for an otherwise valid configuration.
			checkForOverlappingConnectors();
		}
	}

	/**
	 * Checks that no other project contains a connector that overlaps with this one (i.e. pointing to the same
	 * repository with the same path filters) and has the same merge request integration enabled.
	 */
	private void checkForOverlappingConnectors() throws ConnectorValidationException {
		IndexLayer indexLayer = context.getIndexLayer();
		try {
			ProjectIndex projectIndex = (ProjectIndex) indexLayer
					.openGlobalIndex(ProjectIndex.class);
			List<ProjectInfo> projectInfos = projectIndex.getAllProjectInfos();
			// Every project except the one owning this connector is scanned; comparing a connector
			// with its own project would always report a conflict.
			for (InternalProjectId projectId : CollectionUtils.map(projectInfos, ProjectInfo::getInternalId)) {
				if (projectId.equals(this.getProjectId())) {
					continue;
				}
				checkForOverlappingConnectors(indexLayer, projectId);
			}
		} catch (StorageException | ProjectConfigurationException e) {
			// Storage and configuration failures are both wrapped so callers only have to handle
			// one validation exception type.
			throw new ConnectorValidationException(e);
		}
	}

	private void checkForOverlappingConnectors(IndexLayer indexLayer, InternalProjectId projectId)
			throws StorageException, ConnectorValidationException {
		// The criteria string of this connector is rebuilt for each scanned project; it depends
		// only on this descriptor's fields.
		String overlapCriteria = getOverlapCriteria();
		MetaIndex projectMetaIndex = (MetaIndex) indexLayer.openProjectStorageSystem(projectId)
				.openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);
		for (ConnectorConfiguration connectorConfiguration : projectConfiguration
				.getConnectors()) {
			// Connectors without any merge request integration are skipped, since they can never
			// vote and thus never conflict.
			if (!hasMergeRequestIntegrationEnabled(connectorConfiguration)) {
				continue;
			}
			// avoid potentially slow creation of connector descriptor, by checking if we vote as well
			if (!isSameMergeRequestIntegrationEnabled(connectorConfiguration)) {
				continue;
			}

			// An empty result means the other connector could not be loaded or does not support
			// voting, and it then never counts as overlapping.
			Optional<String> connectorOverlapCriteria = determineOverlapCriteria(connectorConfiguration, projectId,
					projectMetaIndex);
			// Overlap is an exact string match, so any difference in type, URL or sorted patterns
			// makes two connectors distinct.
			if (connectorOverlapCriteria.isPresent() && overlapCriteria.equals(connectorOverlapCriteria.get())) {
				throw new ConnectorValidationException("The project '" + projectConfiguration.getName()
						+ "' already contains a connector that is configured to vote on the same repository as this connector. This is not supported, please make sure that only one voting connector is configured for any repository in any other project.");
			}
		}
	}

	/**
	 * Determines if any of the merge request integrations are enabled in the given connector configuration.
	 */
	private static boolean hasMergeRequestIntegrationEnabled(ConnectorConfiguration connectorConfiguration) {
		// If none of the three options is stored explicitly the connector counts as having no
		// integration, even though the defaults of these options are true.
		if (connectorConfiguration.getOptionValue(ENABLE_FINDINGS_INTEGRATION_OPTION_NAME) == null
				&& connectorConfiguration.getOptionValue(ENABLE_TEST_GAP_INTEGRATION_OPTION_NAME) == null &&
				connectorConfiguration.getOptionValue(ENABLE_COMMIT_ALERTS_INTEGRATION_OPTION_NAME) == null) {
			// none of the merge request integration options are set
			return false;
		}

		return CommitVotingTriggerBase.isFindingsIntegrationEnabled(connectorConfiguration)
				|| CommitVotingTriggerBase.isTestGapIntegrationEnabled(connectorConfiguration)
				|| CommitVotingTriggerBase.isCommitAlertsIntegrationEnabled(connectorConfiguration);
	}

	/**
	 * Determines if the same merge request integrations are enabled in the other connector.
	 */
	private boolean isSameMergeRequestIntegrationEnabled(ConnectorConfiguration connectorConfiguration) {
		// Operator precedence makes this the disjunction of the three pairwise checks; a conflict
		// needs at least one integration enabled on both sides.
		return (CommitVotingTriggerBase.isFindingsIntegrationEnabled(connectorConfiguration)
				&& this.findingsIntegrationEnabled)
				|| (CommitVotingTriggerBase.isTestGapIntegrationEnabled(connectorConfiguration)
				&& this.testGapIntegrationEnabled
				|| (CommitVotingTriggerBase.isCommitAlertsIntegrationEnabled(connectorConfiguration)
				&& this.commitAlertsIntegrationEnabled));
	}

	/**
	 * Determines the overlap criteria for another connector. The overall results are cached in the project meta index
	 * under a connector-specific key.
	 */
	private Optional<String> determineOverlapCriteria(ConnectorConfiguration connectorConfiguration,
													  InternalProjectId projectId, MetaIndex projectMetaIndex) throws StorageException {
		// The cache key is built from the other connector's identifier, the same scheme
		// configureProject uses when it stores this connector's criteria.
		String metaIndexKey = getConnectorOverlapCriteriaKey(connectorConfiguration.getIdentifier());
		Optional<String> overlapValue = projectMetaIndex.getStringValue(metaIndexKey);
		// A cached value avoids loading the other connector's descriptor, which can be slow.
		if (overlapValue.isPresent()) {
			return overlapValue;
		}

		try {
			ConnectorDescriptorBase connectorDescriptor = ConnectorUtils.loadConnector(connectorConfiguration, context,
					projectId);
			// Descriptors of other types cannot vote, so they are neither cached nor treated as
			// overlapping.
			if (connectorDescriptor instanceof VoteSupportingGitRepositoryConnectorDescriptorBase) {
				String overlapCriteria = ((VoteSupportingGitRepositoryConnectorDescriptorBase) connectorDescriptor)
						.getOverlapCriteria();
				// The freshly computed criteria are written back so the next validation can read
				// them directly.
				projectMetaIndex.setStringValue(metaIndexKey, overlapCriteria);
				return Optional.of(overlapCriteria);
			}
		} catch (ProjectConfigurationException e) {
			// a connector that cannot be loaded is treated as not overlapping
		}
		return Optional.empty();
	}

	/**
	 * Retrieves a string that takes in all distinguishing aspects of the connector configuration and allows to
	 * determine if another connector voting/commenting on the same stuff exists.
	 */
	protected String getOverlapCriteria() {
		// Example result: "type: X\nrepositoryUrl: U\ncodeIncludePatterns: [a, b]\n..." for a
		// descriptor class X and repository URL U.
		StringBuilder criteria = new StringBuilder();
		criteria.append("type: ");
		criteria.append(this.getClass().getSimpleName());
		criteria.append("\nrepositoryUrl: ");
		criteria.append(getRepositoryUrl());
		criteria.append("\ncodeIncludePatterns: ");
		// Pattern lists are sorted so the same patterns given in a different order still produce
		// equal criteria.
		criteria.append(CollectionUtils.sort(codeIncludePatterns));
		criteria.append("\nbranchIncludePatterns: ");
		criteria.append(CollectionUtils.sort(branchIncludePatterns));
		criteria.append("\nbranchExcludePatterns: ");
		criteria.append(CollectionUtils.sort(branchExcludePatterns));
		return criteria.toString();
	}

	@Override
	protected void createIndexes(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		super.createIndexes(proxy);
		// The voting record index is created unconditionally, while the merge request indexes are
		// guarded because they may already exist.
		proxy.createProjectIndex(VotingRecordIndex.class);
		// These indexes may already have been created by another connector of the project, so they
		// are only created once.
		if (!proxy.isProjectIndexAlreadyCreated(MergeRequestIndex.class)) {
			proxy.createProjectIndex(MergeRequestIndex.class);
		}
		if (!proxy.isProjectIndexAlreadyCreated(MergeRequestDeltaIndex.class)) {
			proxy.createProjectIndex(MergeRequestDeltaIndex.class);
		}
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		super.configureProject(proxy);

		// The annotation trigger is registered for every analysis state; the states in which
		// voting matters are listed in VOTING_OR_COMMENTING_RELEVANT_STATES.
		for (EAnalysisState state : EAnalysisState.values()) {
			proxy.addPostRevisionAnalysisTrigger(state, getMergeRequestAnnotationTriggerClass());
		}

		// Stores this connector's criteria in the meta index so other projects' overlap checks can
		// read them without loading this descriptor.
		proxy.addMetaIndexStringValue(getConnectorOverlapCriteriaKey(repositoryIdentifier), getOverlapCriteria());
	}

	/**
	 * Example: identifier "repo1" yields the key "connector-overlap-repo1".
	 */
	private static String getConnectorOverlapCriteriaKey(String repositoryIdentifier) {
		return "connector-overlap-" + repositoryIdentifier;
	}

	/**
	 * Returns the trigger class that performs the voting and commenting.
	 */
	protected abstract Class<? extends CommitVotingTriggerBase<?>> getMergeRequestAnnotationTriggerClass();

}
