package com.melnevo.index.merge_request;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A trigger that is meant to be extended by platform-specific triggers. It is responsible for updating the local
 * representation (the {@link MergeRequest} in the {@link MergeRequestIndex}), as well as triggering the execution of
 * the {@link MergeRequestAnnotationTriggerBase} if necessary.
 */
public abstract class MergeRequestUpdateTriggerBase<Provider extends MergeRequestProvider<PlatformSpecificMergeRequest>, PlatformSpecificMergeRequest>
		extends PrivilegedTriggerBase {

	private MergeRequestIndex mergeRequestIndex;

	private BranchAnalysisStateIndex branchAnalysisStateIndex;

	private RepositoryRevisionIndex repositoryRevisionIndex;

	/** {@inheritDoc} */
	@Override
	public final void execute() throws SolmeRioException {
		// Only the first line of the job parameter names the merge request; any further line is
		// the extra parameter read by getJobExtraParameter.
		MergeRequestIdentifier mergeRequestIdentifier = getMergRequestIdentifierFromJobParameters();

		SchemaAwareStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
		SchemaAwareStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(jobDescriptor.getProjectName());
		// The three indexes are opened once per run and kept in fields, so the processing and
		// scheduling methods rely on execute having set them first.
		mergeRequestIndex = projectStorageSystem.openProjectIndex(MergeRequestIndex.class, null);
		branchAnalysisStateIndex = projectStorageSystem.openProjectIndex(BranchAnalysisStateIndex.class, null);
		repositoryRevisionIndex = projectStorageSystem.openProjectIndex(RepositoryRevisionIndex.class, null);

		try {
			Provider provider = createMergeRequestProvider(globalStorageSystem, projectStorageSystem,
					mergeRequestIdentifier.repositoryName);
			execute(mergeRequestIdentifier, provider);
		} catch (ServiceCallException e) {
			throw new SolmeRioException(e);
		}
	}

	/**
	 * Executes this trigger for the given merge request.
	 */
	protected void execute(MergeRequestIdentifier mergeRequestIdentifier, Provider provider)
			throws StorageException, ServiceCallException {
		PlatformSpecificMergeRequest platformMergeRequest = provider.getPlatformMergeRequest(mergeRequestIdentifier.id);
		processMergeRequest(mergeRequestIdentifier, platformMergeRequest, provider);
	}

	/**
	 * Processes the given merge request and stores relevant information for later Melnevo analysis.
	 */
	protected void processMergeRequest(MergeRequestIdentifier mergeRequestIdentifier,
			PlatformSpecificMergeRequest platformMergeRequest, Provider provider)
			throws StorageException, ServiceCallException {
		// A merge request that no longer exists on the platform, or that the provider does not
		// support, is dropped from the local index rather than kept stale.
		if (platformMergeRequest == null || !provider.isMergeRequestSupported(platformMergeRequest)) {
			mergeRequestIndex.removeMergeRequest(mergeRequestIdentifier);
			return;
		}
		MergeRequest mergeRequest = provider.convertToMergeRequest(platformMergeRequest);
		// Only open merge requests stay in the index and may trigger annotation; any other status
		// removes the local entry.
		if (mergeRequest.status == EMergeRequestStatus.OPEN) {
			// The index entry is updated before scheduling, so the annotation trigger sees the
			// current state of the merge request.
			mergeRequestIndex.reassociateMergeRequest(mergeRequest);
			scheduleMergeRequestAnnotationTrigger(mergeRequest);
		} else {
			mergeRequestIndex.removeMergeRequest(mergeRequest.identifier);
		}
	}

	/**
	 * Creates a provider instance for the platform. Implemented by subclasses to create their specialized
	 * implementations.
	 */
	protected abstract Provider createMergeRequestProvider(SchemaAwareStorageSystem globalStorageSystem,
			SchemaAwareStorageSystem projectStorageSystem, String repositoryName)
			throws StorageException, ServiceCallException;

	/**
	 * Creates the subtrigger instance
	 */
	protected abstract MergeRequestAnnotationTriggerBase createMergeRequestAnnotationTrigger();

	/**
	 * Schedules the merge request annotation trigger, if the merge request source head commit is available and the
	 * repository branch analysis state is LIVE.
	 */
	private void scheduleMergeRequestAnnotationTrigger(MergeRequest mergeRequest) throws StorageException {
		// Without a known commit for the source head there is nothing to annotate yet, so
		// scheduling is skipped without error.
		Optional<CommitDescriptor> commit = repositoryRevisionIndex.getFirstCommit(mergeRequest.sourceHead);
		if (!commit.isPresent()) {
			return;
		}
		CommitDescriptor commitDescriptor = commit.get();
		// Annotation only runs once the branch of that commit is in live analysis; otherwise its
		// results would not be final yet.
		if (branchAnalysisStateIndex.getAnalysisState(commitDescriptor.getBranchName())
				.getState() != EAnalysisState.LIVE_ANALYSIS) {
			return;
		}
		MergeRequestAnnotationTriggerBase annotationTrigger = createMergeRequestAnnotationTrigger();
		// The subtrigger gets its own job descriptor on the resolved commit, with this job's
		// project, and is executed synchronously within this run.
		JobDescriptor jobDescriptor = new JobDescriptor(this.jobDescriptor.getProjectName(), annotationTrigger.getClass(),
				commitDescriptor, "Pull request trigger for pull request " + mergeRequest.identifier);
		// The subtrigger shares this trigger's index layer, locks, temp directory and
		// configuration instead of being scheduled as a separate job.
		annotationTrigger.init(jobDescriptor, indexLayer, profilingMonitor, lockProvider, tempDirectory, instanceConfiguration,
				CollectionUtils.emptyConsumer());
		annotationTrigger.execute();
	}

	/**
	 * Returns the merge request identifier determined from the job parameters passed to this trigger.
	 */
	private MergeRequestIdentifier getMergRequestIdentifierFromJobParameters() {
		String parameter = StringUtils.getFirstLine(jobDescriptor.getParameter());
		return MergeRequestIdentifier.fromString(parameter);
	}

	/**
	 * Returns the original job parameter as passed to this trigger, without the first line. The job parameter is the one
	 * returned by {@link #buildJobParameter(MergeRequestIdentifier, String)}.
	 */
	protected final String getJobExtraParameter() {
		// The limit of 2 keeps any newlines inside the extra parameter, so for "id\na\nb" it
		// returns "a\nb".
		String[] params = jobDescriptor.getParameter().split("\n", 2);
		if (params.length < 2) {
			// Returns null when the parameter has only one line, matching buildJobParameter called
			// with a null extra parameter.
			return null;
		}
		return params[1];
	}

	/**
	 * Builds the job parameter from the merge request identifier, appending extraParam as a further line if given.
	 */
	public static String buildJobParameter(MergeRequestIdentifier identifier, String extraParam) {
		String parameter = identifier.toString();
		// A null extraParam yields just the identifier, which getJobExtraParameter reads back as
		// null.
		if (extraParam != null) {
			parameter += "\n" + extraParam;
		}
		return parameter;
	}

	/**
	 * Extracts the connector configuration from the project configuration.
	 */
	private static ConnectorConfiguration extractConnectorConfiguration(SchemaAwareStorageSystem projectStorageSystem,
			String repositoryName, ERepositoryConnector connector) throws StorageException {
		MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		List<ConnectorConfiguration> connectors = metaIndex.getValue(ProjectConfiguration.class)
				.getConnectorsByName(connector.getReadableName());
		// Repository names are compared ignoring case; if several connectors match, any one of
		// them may be returned.
		Optional<ConnectorConfiguration> configuration = connectors.stream().filter(
				connectorConfiguration -> repositoryName.equalsIgnoreCase(connectorConfiguration.getOptionValue("Repository name")))
				.findAny();
		if (!configuration.isPresent()) {
			// The message lists every configured repository name, quoted and comma-separated, to
			// help spot a misconfigured name.
			throw new StorageException("Failed to extract " + connector.getReadableName() + " connector for repository "
					+ repositoryName + ". Tried to find '" + repositoryName + "', but only found " + connectors.stream()
							.map(connectorConfiguration -> connectorConfiguration.getOptionValue("Repository name"))
							.collect(Collectors.joining("', '", "'", "'")));
		}
		return configuration.get();
	}

	/**
	 * Extracts the external credentials for the given repository name by determining the associated connector in the
	 * project configuration and the account in the global configuration.
	 */
	protected ExternalCredentials extractCredentials(SchemaAwareStorageSystem globalStorageSystem,
			SchemaAwareStorageSystem projectStorageSystem, String repositoryName, ERepositoryConnector connector)
			throws StorageException {
		ConnectorConfiguration configuration = extractConnectorConfiguration(projectStorageSystem, repositoryName,
				connector);
		return extractCredentials(configuration, globalStorageSystem);
	}

	/**
	 * Extracts the external credentials associated with the given connector configuration.
	 */
	public static ExternalCredentials extractCredentials(ConnectorConfiguration connectorConfiguration,
			SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		// A connector without an "Account" option cannot be mapped to credentials, so this fails
		// instead of returning null.
		String account = connectorConfiguration.getOptionValue("Account");
		if (account == null) {
			throw new StorageException(
					"Failed to extract account for connector with id " + connectorConfiguration.getIdentifier());
		}
		ExternalCredentialsIndex credentialsIndex = globalStorageSystem.openGlobalIndex(ExternalCredentialsIndex.class,
				null);
		ExternalCredentials credentials = credentialsIndex.getValue(account);
		// The account named in the connector must exist in the global credentials index; a missing
		// entry is reported as a storage error.
		if (credentials == null) {
			throw new StorageException("Failed to find credentials for account " + account);
		}
		return credentials;
	}
}
