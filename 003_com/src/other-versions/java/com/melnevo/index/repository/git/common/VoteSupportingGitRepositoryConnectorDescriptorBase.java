package com.melnevo.index.repository.git.common;

import com.melnevo.index.merge_request.MergeRequestDeltaIndex;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.merge_request.voting.VotingRecordIndex;
import com.melnevo.index.repository.git.GitRepositoryConnectorDescriptor;

import java.util.EnumSet;
import java.util.List;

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
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Abstract base for connectors supporting voting on repositories.
 */
public abstract class VoteSupportingGitRepositoryConnectorDescriptorBase
        extends GitRepositoryConnectorDescriptor {

	/** Name of {@link #votingEnabled} option. */
	public static final String ENABLE_VOTING_OPTION_NAME = "Enable Voting";

	/** Default value of {@link #votingEnabled} option. */
	public static final boolean ENABLE_VOTING_DEFAULT = true;

	/** Name of {@link #detailedLineCommentsEnabled} option. */
	public static final String ENABLE_DETAILED_LINE_COMMENTS_OPTION_NAME = "Enable Detailed Line Comments";

	/** Default value of {@link #detailedLineCommentsEnabled} option. */
	public static final boolean ENABLE_DETAILED_LINE_COMMENTS_DEFAULT = true;

	/** Name of {@link #commentAggregationEnabled} option. */
	public static final String ENABLE_COMMENT_AGGREGATION_OPTION_NAME = "Aggregate Findings in Single Comment";

	/** Default value of {@link #commentAggregationEnabled} option. */
	public static final boolean ENABLE_COMMENT_AGGREGATION_DEFAULT = true;

	/** Name of {@link #ignoreYellowFindingsForVotesEnabled} option. */
	public static final String ENABLE_IGNORE_YELLOW_FINDINGS_FOR_VOTES_OPTION_NAME = "Ignore Yellow Findings For Votes";

	/** Name of {@link #ignoreYellowFindingsForCommentsEnabled} option. */
	public static final String ENABLE_IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_OPTION_NAME = "Ignore Yellow Findings For Comments";

	/** Default value of {@link #ignoreYellowFindingsForVotesEnabled} option. */
	public static final boolean ENABLE_IGNORE_YELLOW_FINDINGS_FOR_VOTES_DEFAULT = false;

	/** Default value of {@link #ignoreYellowFindingsForCommentsEnabled} option. */
	public static final boolean ENABLE_IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_DEFAULT = false;

	/** Name of {@link #voteRequiredUploads} option. */
	public static final String VOTE_REQUIRED_UPLOADS_OPTION_NAME = "Partitions Required for Voting";

	/** The states in which actual voting and commenting on reviews is relevant. */
	public static final EnumSet<EAnalysisState> VOTING_OR_COMMENTING_RELEVANT_STATES = EnumSet.of(
			EAnalysisState.CATCHUP_LIVE_ANALYSIS, EAnalysisState.LIVE_ANALYSIS, EAnalysisState.ROLLBACK_ANALYSIS);

	/** If enabled, Melnevo will vote. */
	@ConfigExposed(name = ENABLE_VOTING_OPTION_NAME, visibility = EConfigVisibility.DEFAULT, changeRequiresReAnalysis = false, description = "Enables Melnevo voting.")
	protected boolean votingEnabled = ENABLE_VOTING_DEFAULT;

	/**
	 * If enabled, Melnevo will add detailed comments in the analyzed files at
	 * the lines of the findings.
	 */
	@ConfigExposed(name = ENABLE_DETAILED_LINE_COMMENTS_OPTION_NAME, visibility = EConfigVisibility.DEFAULT, changeRequiresReAnalysis = false, description =
			"When enabled, a Melnevo vote will carry a detailed comment for each generated finding that is "
					+ "annotated to the relevant line in the reviewed file.")
	protected boolean detailedLineCommentsEnabled = ENABLE_DETAILED_LINE_COMMENTS_DEFAULT;

	/**
	 * If enabled, Melnevo will aggregate all findings for a single commit
	 * into one comment.
	 */
	@ConfigExposed(name = ENABLE_COMMENT_AGGREGATION_OPTION_NAME, visibility = EConfigVisibility.DEFAULT, changeRequiresReAnalysis = false, description =
			"When enabled, Melnevo will aggregate all related findings in a commit into a single comment before "
					+ "annotating it to the reviewed file.")
	protected boolean commentAggregationEnabled = ENABLE_COMMENT_AGGREGATION_DEFAULT;

	/**
	 * If enabled, Melnevo will only use red findings for votes.
	 */
	@ConfigExposed(name = ENABLE_IGNORE_YELLOW_FINDINGS_FOR_VOTES_OPTION_NAME, visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description =
			"When enabled, Melnevo will only consider red findings when voting.")
	protected boolean ignoreYellowFindingsForVotesEnabled = ENABLE_IGNORE_YELLOW_FINDINGS_FOR_VOTES_DEFAULT;

	/**
	 * If enabled, Melnevo will only use red findings for comments.
	 */
	@ConfigExposed(name = ENABLE_IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_OPTION_NAME,
			visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description =
					"When enabled, Melnevo will only consider red findings when commenting.")
	protected boolean ignoreYellowFindingsForCommentsEnabled = ENABLE_IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_DEFAULT;

	/**
	 * The uploads (identified via partitions) that have to be present for the
	 * revision to vote.
	 */
	@ConfigExposed(name = VOTE_REQUIRED_UPLOADS_OPTION_NAME, visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "Comma separated list of external upload partitions that are expected to "
			+ "be present after a code commit to actually vote. "
			+ "This is used to prevent too early voting when further external uploads are expected.")
	protected String voteRequiredUploads = "";

	/** Context for the configuration initialization. */
	protected ConfigurationInitializationContext context;

	/** Constructor. */
	protected VoteSupportingGitRepositoryConnectorDescriptorBase(ERepositoryConnector type) {
		super(type);
	}

	/**
	 * Keeps the context so that validate() can open indexes and load other projects' connectors;
	 * validate() depends on init() having run first.
	 */
	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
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

		IndexLayer indexLayer = context.getIndexLayer();

		// Checked before the feature-toggle and enabled checks, so voting without branch analysis
		// is always rejected, even in the mode that skips the overlap scan.
		if (votingEnabled && !branchingEnabled) {
			throw new ConnectorValidationException(
					"Voting will only work if your branches are analyzed as well, so you should enable branch " +
							"analysis!");
		}

		// With neither voting nor line comments enabled, no other connector can conflict with this
		// one, so the scan across all projects is skipped.
		if (!isVotingOrLineCommentsEnabled() || EFeatureToggle.MELNEVO_IO_MODE.isEnabled()) {
			return;
		}

		try {
			// Every project in the index is scanned, so validation cost grows with the number of
			// projects.
			ProjectIndex projectIndex = indexLayer.openGlobalIndex(ProjectIndex.class);
			List<ProjectInfo> projectInfos = projectIndex.getAllProjectInfos();

			for (String projectId : CollectionUtils.map(projectInfos, ProjectInfo::getId)) {
				// Without this skip the connector's own stored configuration would be compared
				// against itself and always count as an overlap.
				if (projectId.equals(getProjectId())) {
					// skip current project
					continue;
				}
				checkForOverlappingConnectors(indexLayer, projectId);
			}
		} catch (StorageException | ProjectConfigurationException e) {
			// Storage and configuration failures during the scan surface as a validation failure,
			// so the connector is not accepted.
			throw new ConnectorValidationException(e);
		}
	}

	/**
	 * Checks whether the given project contains a connector that overlaps with
	 * this connector (same repository configured for voting).
	 */
	private void checkForOverlappingConnectors(IndexLayer indexLayer, String projectId) throws StorageException,
			ConnectorValidationException {
		// Reads the stored configuration of the other project; any connector changes not yet saved
		// in that project are not seen here.
		MetaIndex projectMetaIndex = indexLayer.openProjectStorageSystem(projectId).openProjectIndex(MetaIndex.class,
				null);
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);

		for (ConnectorConfiguration connectorConfiguration : projectConfiguration.getConnectors()) {
			ConnectorDescriptorBase connectorDescriptor;
			try {
				connectorDescriptor = ConnectorUtils.loadConnector(connectorConfiguration, context, projectId);
			} catch (ProjectConfigurationException e) {
				// A connector that cannot be loaded is ignored, so it can never block validation
				// of this one.
				continue;
			}

			if (connectorDescriptor instanceof VoteSupportingGitRepositoryConnectorDescriptorBase) {
				VoteSupportingGitRepositoryConnectorDescriptorBase voteSupportingConnectorDescriptor =
						(VoteSupportingGitRepositoryConnectorDescriptorBase) connectorDescriptor;
				// Two connectors overlap only if both vote or comment and their criteria strings
				// are exactly equal; for example, the same URL with a different branch include
				// pattern is not an overlap.
				if (voteSupportingConnectorDescriptor.isVotingOrLineCommentsEnabled()
						&& getOverlapCriteria().equals(voteSupportingConnectorDescriptor.getOverlapCriteria())) {
					throw new ConnectorValidationException(
							"The project '" + projectConfiguration.getName()
									+ "' already contains a connector that is configured to vote on the same "
									+ "repository as this connector. This is not supported, please make sure that only "
									+ "one voting connector is configured for any project.");
				}
			}
		}
	}

	/**
	 * Returns whether voting or detailed line comments are enabled.
	 */
	private boolean isVotingOrLineCommentsEnabled() {
		// Line comments alone also count, because they post to the same reviews as votes do.
		return votingEnabled || detailedLineCommentsEnabled;
	}

	/**
	 * Returns a string representation of the criteria which identify the
	 * repository that is configured by this connector. The overlap criteria
	 * includes the repository URL and the sorted code and branch patterns.
	 */
	protected String getOverlapCriteria() {
		// Patterns are sorted so that the same patterns listed in a different order give equal
		// criteria. The format must stay identical across subclasses, since criteria are compared
		// between connectors of different types.
		StringBuilder criteria = new StringBuilder();
		criteria.append("repositoryUrl: ");
		criteria.append(getRepositoryUrl());
		criteria.append("\ncodeIncludePatterns: ");
		criteria.append(CollectionUtils.sort(codeIncludePatterns));
		criteria.append("\nbranchIncludePatterns: ");
		criteria.append(CollectionUtils.sort(branchIncludePatterns));
		criteria.append("\nbranchExcludePatterns: ");
		criteria.append(CollectionUtils.sort(branchExcludePatterns));
		return criteria.toString();
	}

	@Override
	protected void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		super.createIndexes(proxy);

		proxy.createProjectIndex(VotingRecordIndex.class);
		// Other connectors in the same project may already have created these indexes.
		// VotingRecordIndex has no such check, so it is always created.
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

		// The trigger is registered for every analysis state, not only
		// VOTING_OR_COMMENTING_RELEVANT_STATES; any narrowing by state has to happen inside the
		// trigger.
		for (EAnalysisState state : EAnalysisState.values()) {
			proxy.addPostRevisionAnalysisTrigger(state, getMergeRequestAnnotationTriggerClass());
		}
	}

	/** Returns the trigger for merge request annotations. */
	protected abstract Class<? extends CommitVotingTriggerBase<?>> getMergeRequestAnnotationTriggerClass();
}
