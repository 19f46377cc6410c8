/*
 * Configures a Git connector whose merge requests are not fetched from a review service but are
 * the branches listed in branchesForMergeRequests, which must already exist in the repository. The
 * constructor forces branching on and voting and line comments off, and hides those options.
 * validate rejects any configuration that turns them back or lists no branch. The overridden hooks
 * choose the voting trigger, change retriever and synchronizer classes, and hand the branch list
 * and repository details to the synchronizer block.
 */
package com.melnevo.index.repository.git.mock_connector;

import com.melnevo.index.repository.git.GitChangeRetriever;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.GitRepositoryManagementConnectorDescriptorBase;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.step.AnalysisStepBase;

/**
 * This descriptor describes a particular repository. The repository is accessed in the same way as the normal GIT
 * connector. However, merge requests are considered to be anything that is written into the
 * {@link #branchesForMergeRequests} field.
 * <p>
 * Thus, branches literally have to exist in GIT and are integrated this way.
 */
public class ArtificialMergeRequestRepositoryConnectorDescriptor extends GitRepositoryManagementConnectorDescriptorBase {

	/**
	 * Block parameter key under which the whole branch list reaches the synchronizer.
	 */
	public static final String BRANCHES_FOR_MERGE_REQUESTS_PARAMETER = "merge-request-branches";

	/**
	 * Block parameter key for repositoryIdentifier.
	 */
	public static final String REPOSITORY_IDENTIFIER_PARAMETER = "repository-identifier";

	/**
	 * Shared by the ConfigExposed annotation below as the displayed option name.
	 */
	public static final String BRANCHES_FOR_MERGE_REQUESTS_OPTION = "Branches for artificial merge requests";

	/**
	 * Defines which branches should be considered for artificial merge requests.
	 */
	@ConfigExposed(name = BRANCHES_FOR_MERGE_REQUESTS_OPTION, description = "A list of branches, for which artificial merge requests will be created. One branch per line.", multilineText = true, visibility = EConfigVisibility.ADVANCED)
	public List<String> branchesForMergeRequests = new ArrayList<>();

	/** Constructor */
	public ArtificialMergeRequestRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.ARTIFICIAL_MERGE_REQUEST);
		// These defaults match what validate demands, so a descriptor that is left unchanged
		// passes those checks once a branch is listed.
		branchingEnabled = true;
		votingEnabled = false;
		detailedLineCommentsEnabled = false;
		// Options are hidden by their display names, so each string has to match the label of the
		// corresponding base option.
		hideOption("Enable Voting");
		hideOption("Enable Detailed Line Comments");
		hideOption("Aggregate Findings in Single Comment");
	}

	@Override
	public void validate() throws ConnectorValidationException {
		// Base checks run first, so their errors come before the connector-specific ones.
		super.validate();
		if (!branchingEnabled) {
			throw new ConnectorValidationException("Branching must be enabled for this connector");
		}
		if (votingEnabled) {
			throw new ConnectorValidationException("Voting is not supported for this connector");
		}
		if (detailedLineCommentsEnabled) {
			throw new ConnectorValidationException("Line Comments are not supported for this connector");
		}
		// Without any branch the synchronizer would have nothing to turn into merge requests.
		if (branchesForMergeRequests.isEmpty()) {
			throw new ConnectorValidationException("At least one branch for artificial merge requests is needed");
		}
	}

	@Override
	protected void handlePathSuffix() {
		// Set before the base handling so that it starts from the repository name.
		pathSuffix = repositoryName;
		super.handlePathSuffix();
	}

	@Override
	protected Class<? extends CommitVotingTriggerBase<?>> getMergeRequestAnnotationTriggerClass() {
		return ArtificialMergeRequestVotingTrigger.class;
	}

	@Override
	protected String getChangeRetrieverBlockName() {
		return GitChangeRetriever.class.getName();
	}

	@Override
	protected Class<? extends AnalysisStepBase> getPullRequestSynchronizerClass() {
		return ArtificialMergeRequestSynchronizer.class;
	}

	@Override
	protected void setPullRequestSynchronizerParameters(TriggerBuilder trigger) {
		// Base parameters come first, then this connector's extra ones are added.
		super.setPullRequestSynchronizerParameters(trigger);
		trigger.addBlockParameters(BRANCHES_FOR_MERGE_REQUESTS_PARAMETER, branchesForMergeRequests);
		trigger.addBlockParameter(REPOSITORY_IDENTIFIER_PARAMETER, repositoryIdentifier);
		// The connector URL is passed under the key for the repository path.
		trigger.addBlockParameter("repository-path", url);
		trigger.addBlockParameter("default-branch-name", defaultBranchName);
	}
}
