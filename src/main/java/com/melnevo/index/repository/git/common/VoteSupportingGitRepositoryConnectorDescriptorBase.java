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

/** Common base class for all other Git connectors that support voting */
public abstract class VoteSupportingGitRepositoryConnectorDescriptorBase extends GitRepositoryConnectorDescriptor {

	public static final String ENABLE_VOTING_OPTION_NAME = "Enable Voting";
	public static final boolean ENABLE_VOTING_DEFAULT = true;
	public static final String ENABLE_DETAILED_LINE_COMMENTS_OPTION_NAME = "Enable Detailed Line Comments";
	public static final boolean ENABLE_DETAILED_LINE_COMMENTS_DEFAULT = true;
	public static final String LINE_COMMENTS_LIMIT_OPTION_NAME = "Detailed Line Comments Limit";
	private static final int LINE_COMMENTS_LIMIT_DEFAULT = 25;
	public static final String ENABLE_COMMENT_AGGREGATION_OPTION_NAME = "Aggregate Findings in Single Comment";
	public static final boolean ENABLE_COMMENT_AGGREGATION_DEFAULT = true;
	public static final String ENABLE_IGNORE_YELLOW_FINDINGS_FOR_VOTES_OPTION_NAME = "Ignore Yellow Findings For Votes";
	public static final String ENABLE_IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_OPTION_NAME = "Ignore Yellow Findings For Comments";
	public static final boolean ENABLE_IGNORE_YELLOW_FINDINGS_FOR_VOTES_DEFAULT = false;
	public static final boolean ENABLE_IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_DEFAULT = false;
	public static final String VOTE_REQUIRED_UPLOADS_OPTION_NAME = "Partitions Required for Voting";
	public static final String VOTE_INCLUDE_PATTERNS_OPTIONS_NAME = "Vote Include Patterns";
	public static final String VOTE_EXCLUDE_PATTERNS_OPTIONS_NAME = "Vote Exclude Patterns";
	/** Names of the merge request integration options (see {@link EVotingConnectorOption}). */
	public static final String ENABLE_FINDINGS_INTEGRATION_OPTION_NAME = "Enable Findings integration for merge requests";
	public static final String ENABLE_TEST_GAP_INTEGRATION_OPTION_NAME = "Enable Test Gap integration for merge requests";
	public static final String ENABLE_COMMIT_ALERTS_INTEGRATION_OPTION_NAME = "Enable Commit Alerts for merge requests";

	/** States in which findings for the commit are available and voting or commenting trigger can run */
	public static final EnumSet<EAnalysisState> VOTING_OR_COMMENTING_RELEVANT_STATES = EnumSet.of(
			EAnalysisState.CATCHUP_LIVE_ANALYSIS, EAnalysisState.LIVE_ANALYSIS, EAnalysisState.ROLLBACK_ANALYSIS);

	/** Indicates whether Melnevo should vote */
	@ConfigExposed(name = ENABLE_VOTING_OPTION_NAME, visibility = EConfigVisibility.DEFAULT, changeRequiresReAnalysis = false, description = "Enables Melnevo voting.")
	protected boolean votingEnabled = true;

	/** Indicates whether Melnevo should add detailed comments to lines in the merge request */
	@ConfigExposed(name = ENABLE_DETAILED_LINE_COMMENTS_OPTION_NAME, visibility = EConfigVisibility.DEFAULT, changeRequiresReAnalysis = false, description = "When enabled, a Melnevo vote will carry a detailed comment for each generated finding that is annotated to the relevant line in the reviewed file.")
	protected boolean detailedLineCommentsEnabled = true;

	/** Indicates whether Melnevo should aggregate all comments for a file into a single vote comment */
	@ConfigExposed(name = ENABLE_COMMENT_AGGREGATION_OPTION_NAME, visibility = EConfigVisibility.DEFAULT, changeRequiresReAnalysis = false, description = "When enabled, Melnevo will aggregate all related findings in a commit into "
			+ "a single comment before annotating it to the reviewed file.")
	protected boolean commentAggregationEnabled = true;

	/** Only vote red findings if enabled */
	@ConfigExposed(name = ENABLE_IGNORE_YELLOW_FINDINGS_FOR_VOTES_OPTION_NAME, visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "When enabled, Melnevo will only consider red findings when voting.")
	protected boolean ignoreYellowFindingsForVotesEnabled = ENABLE_IGNORE_YELLOW_FINDINGS_FOR_VOTES_DEFAULT;

	/** Only comment red findings if enabled */
	@ConfigExposed(name = ENABLE_IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_OPTION_NAME, visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "When enabled, Melnevo will only consider red findings when " +
			"commenting.")
	protected boolean ignoreYellowFindingsForCommentsEnabled = ENABLE_IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_DEFAULT;

	/**
	 * Comma separated list of external uploads that are expected before voting on a commit.
	 */
	@ConfigExposed(name = VOTE_REQUIRED_UPLOADS_OPTION_NAME, visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "Comma separated list of external upload partitions that are expected to be " +
			"present after a code commit to actually vote. This is used to prevent too early voting when further external uploads " +
			"are expected.")
	protected String voteRequiredUploads = "";

	/**
	 * the maximum allowed number of detailed line comments when annotating merge requests, in case
	 *
	 * @see #detailedLineCommentsEnabled is true
	 */
	@ConfigExposed(name = LINE_COMMENTS_LIMIT_OPTION_NAME, visibility = EConfigVisibility.DEFAULT, changeRequiresReAnalysis =
			false, description = "Maximum allowed number of detailed line comments when annotating merge requests, in case " +
			"the \"" + ENABLE_DETAILED_LINE_COMMENTS_OPTION_NAME + "\" option is enabled. If the number of added " +
			"findings exceeds the limit, no line comments will be added to the merge request and a warning message is " +
			"displayed.")
	protected int mergeRequestLimit = LINE_COMMENTS_LIMIT_DEFAULT;

	/**
	 * Kept from init because validate and the overlap check need the index layer later; it is null
	 * until init has run.
	 */
	protected ConfigurationInitializationContext context;

	@ConfigExposed(name = VOTE_INCLUDE_PATTERNS_OPTIONS_NAME, visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description =
			"Only the files that match one of these include patterns will be voted on.", multilineText = true)
	protected final List<String> voteIncludePatterns = new ArrayList<>();

	@ConfigExposed(name = VOTE_EXCLUDE_PATTERNS_OPTIONS_NAME, visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "Files " +
			"which are matched by these exclude patterns will not be voted on.", multilineText = true)
	protected final List<String> voteExcludePatterns = new ArrayList<>();

	protected VoteSupportingGitRepositoryConnectorDescriptorBase(ERepositoryConnector repositoryConnectorType) {
		super(repositoryConnectorType);
	}

	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		super.init(context);

		this.context = context;
	}

	@Override
	protected boolean branchingEnabledDefaultValue() {
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();

		// Branch analysis is required as soon as voting or line comments are on. The overlap check
		// runs only when one of them is on and melnevo.io mode is off.
		if ((!votingEnabled && !detailedLineCommentsEnabled) || branchingEnabled) {
			if ((votingEnabled || detailedLineCommentsEnabled)
					&& !EFeatureToggle.MELNEVO_IO_MODE.isEnabled()) {
				checkForOverlappingConnectors();
			}
		} else {
			throw new ConnectorValidationException("Voting and line comments will only work if your branches are "
					+ "analyzed as well, so you should enable branch analysis!");
		}
	}

	/**
	 * Checks whether this configuration overlaps with that of any other voting connector. If so, an exception is thrown
	 * because voting for overlapping connectors is not supported.
	 */
	private void checkForOverlappingConnectors() throws ConnectorValidationException {
		// Every other project is scanned, so this cost grows with the number of projects on the
		// server.
		IndexLayer indexLayer = context.getIndexLayer();
		try {
			ProjectIndex projectIndex = indexLayer.openGlobalIndex(ProjectIndex.class);
			List<ProjectInfo> projectInfos = projectIndex.getAllProjectInfos();

			Iterable<InternalProjectId> projectIds = CollectionUtils
					.map(projectInfos, ProjectInfo::getInternalId);
			for (InternalProjectId projectId : projectIds) {
				// Skips the own project so a connector never clashes with its own stored
				// configuration.
				if (projectId.equals(getProjectId())) {
					// skip ourself
					continue;
				}

				checkForOverlappingConnectors(indexLayer, projectId);
			}
		} catch (StorageException | ProjectConfigurationException e) {
			throw new ConnectorValidationException(e);
		}
	}

	/** Checks all voting enabled connectors of the project with the given id for overlap. */
	private void checkForOverlappingConnectors(IndexLayer indexLayer, InternalProjectId projectId)
			throws StorageException, ConnectorValidationException {
		String overlapCriteria = getOverlapCriteria();
		MetaIndex metaIndex = indexLayer.openProjectStorageSystem(projectId).openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = metaIndex.getValue(ProjectConfiguration.class);

		for (ConnectorConfiguration connectorConfiguration : projectConfiguration.getConnectors()) {
			// Connectors without the voting option are not voting connectors and are skipped, as
			// are those with both voting and line comments off.
			if (connectorConfiguration.getOptionValue(ENABLE_VOTING_OPTION_NAME) == null ||
					(!CommitVotingTriggerBase.isVotingEnabled(connectorConfiguration) &&
							!CommitVotingTriggerBase.isDetailedLineCommentsEnabled(connectorConfiguration))) {
				continue;
			}

			Optional<String> connectorOverlapCriteria = determineOverlapCriteria(connectorConfiguration, projectId,
					metaIndex);

			// Overlap means an exactly equal criteria string; connectors whose criteria cannot be
			// determined never count as overlapping.
			if (connectorOverlapCriteria.isPresent() && overlapCriteria.equals(connectorOverlapCriteria.get())) {
				throw new ConnectorValidationException(
						"The project '" + projectConfiguration.getName() + "' already contains a connector that is "
								+ "configured to vote on the same repository as this connector. This is not supported, please "
								+ "make sure that only one voting connector is configured for any repository in any other project.");
			}
		}
	}

	private Optional<String> determineOverlapCriteria(ConnectorConfiguration connectorConfiguration,
			InternalProjectId projectId, MetaIndex metaIndex) throws StorageException {
		// if the overlap description is present in the meta index, it was already generated for this connector,
		// so there is no need to recreate it
		String metaIndexKey = getConnectorOverlapCriteriaKey(connectorConfiguration.getIdentifier());
		Optional<String> storedOverlapCriteria = metaIndex.getStringValue(metaIndexKey);
		// A stored value is returned without reloading, so it reflects the connector's settings at
		// the time it was stored.
		if (storedOverlapCriteria.isPresent()) {
			return storedOverlapCriteria;
		}

		try {
			// we only handle VoteSupportingGitRepositoryConnectorDescriptorBase, so if the loaded connector is not one,
			// we can skip the treatment
			ConnectorDescriptorBase connectorDescriptor = ConnectorUtils
					.loadConnector(connectorConfiguration, context, projectId);
			if (connectorDescriptor instanceof VoteSupportingGitRepositoryConnectorDescriptorBase) {
				String connectorOverlapCriteria = ((VoteSupportingGitRepositoryConnectorDescriptorBase)
						connectorDescriptor).getOverlapCriteria();
				metaIndex.setStringValue(metaIndexKey, connectorOverlapCriteria);
				return Optional.of(connectorOverlapCriteria);
			}
		} catch (ProjectConfigurationException e) {
			// we will report the problem when the connector tries to configure itself, clients should not see this
		}
		// Empty for connectors of other types and for ones that fail to load, so they never block
		// validation.
		return Optional.empty();
	}

	/**
	 * Returns a description of this connector which is used to detect overlapping with other connectors. It should contain
	 * all settings that are relevant for locating the changes performed with this connector in the repository's commit
	 * history on the repository's internal storage location (i.e. local path). Note that the description does not
	 * need to identify the local directory necessarily, for example for Git connectors this will include the repository
	 * URL.
	 */
	protected String getOverlapCriteria() {
		// Pattern lists are sorted so that the same patterns in a different order produce an equal
		// string. Voting include and exclude patterns are not part of it, so connectors that
		// differ only there still count as overlapping.
		StringBuilder descriptionBuilder = new StringBuilder();
		descriptionBuilder.append("type: ");
		descriptionBuilder.append(this.getClass().getSimpleName());
		descriptionBuilder.append("\nrepositoryUrl: ");
		descriptionBuilder.append(getRepositoryUrl());
		descriptionBuilder.append("\ncodeIncludePatterns: ");
		descriptionBuilder.append(CollectionUtils.sort(codeIncludePatterns));
		descriptionBuilder.append("\nbranchIncludePatterns: ");
		descriptionBuilder.append(CollectionUtils.sort(branchIncludePatterns));
		descriptionBuilder.append("\nbranchExcludePatterns: ");
		descriptionBuilder.append(CollectionUtils.sort(branchExcludePatterns));
		return descriptionBuilder.toString();
	}

	/** {@inheritDoc} */
	@Override
	protected void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		super.createIndexes(proxy);

		proxy.createProjectIndex(VotingRecordIndex.class);
		// Merge request indexes may be shared with another connector of the project, so they are
		// only created once; the voting record index is created unconditionally.
		if (!proxy.isProjectIndexAlreadyCreated(MergeRequestIndex.class)) {
			proxy.createProjectIndex(MergeRequestIndex.class);
		}
		if (!proxy.isProjectIndexAlreadyCreated(MergeRequestDeltaIndex.class)) {
			proxy.createProjectIndex(MergeRequestDeltaIndex.class);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		super.configureProject(proxy);

		// The annotation trigger is registered for every analysis state; the trigger itself is
		// expected to filter, e.g. by VOTING_OR_COMMENTING_RELEVANT_STATES.
		for (EAnalysisState analysisState : EAnalysisState.values()) {
			proxy.addPostRevisionAnalysisTrigger(analysisState, getMergeRequestAnnotationTriggerClass());
		}

		// Stores this connector's criteria under the same key determineOverlapCriteria reads, so
		// other projects can check against it without loading this connector.
		proxy.addMetaIndexStringValue(getConnectorOverlapCriteriaKey(repositoryIdentifier), getOverlapCriteria());
	}

	/** Returns the MetaIndex key for a given connector identifier. */
	private static String getConnectorOverlapCriteriaKey(String connectorIdentifier) {
		return "connector-overlap-" + connectorIdentifier;
	}

	protected abstract Class<? extends CommitVotingTriggerBase<?>> getMergeRequestAnnotationTriggerClass();
}
