/*
 * Handles one merge request event job. It reads the merge request identifier from the first line
 * of the job parameter, opens the project's merge request, branch analysis state and repository
 * revision indexes into fields, and asks a provider built by the subclass for the platform's merge
 * request. The request is removed from the index when it is missing, unsupported or flagged for
 * removal. Otherwise it is reassociated, and if its source head commit is known and lies on a
 * live-analyzed branch, an annotation trigger is initialized and executed. Static helpers find a
 * connector configuration by repository name and resolve the stored credentials of its account.
 */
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
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for the triggers on merge requests events. Example events are: 1. Creation 2. Merge 3. Update ...
 */
public abstract class MergeRequestUpdateTriggerBase<Provider extends MergeRequestProvider<PlatformSpecificMergeRequest>, PlatformSpecificMergeRequest>
		extends PrivilegedTriggerBase {

	/**
	 * These fields are assigned only in execute(), and processMergeRequest and
	 * scheduleMergeRequestAnnotationTrigger read them, so those methods depend on execute() having
	 * run first.
	 */
	private MergeRequestIndex mergeRequestIndex;
	private BranchAnalysisStateIndex branchAnalysisStateIndex;
	private RepositoryRevisionIndex repositoryRevisionIndex;

	@Override
	public final void execute() throws SolmeRioException {
		// Only the first line of the job parameter holds the identifier; anything after the first
		// newline is left for getJobExtraParameter.
		MergeRequestIdentifier mergeRequestIdentifier = getMergeRequestIdentifierFromJobParameters();

		GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
		ProjectStorageSystem storageSystem = indexLayer.openProjectStorageSystem(
				jobDescriptor.getInternalProjectId());
		mergeRequestIndex = storageSystem.openProjectIndex(MergeRequestIndex.class, null);
		branchAnalysisStateIndex = storageSystem.openProjectIndex(BranchAnalysisStateIndex.class, null);
		repositoryRevisionIndex = storageSystem.openProjectIndex(RepositoryRevisionIndex.class, null);

		// A ServiceCallException from creating the provider or from the fetch is wrapped in
		// SolmeRioException; StorageException is not caught here.
		try {
			Provider mergeRequestProvider = createMergeRequestProvider(globalStorageSystem, storageSystem,
					mergeRequestIdentifier.repositoryName);
			execute(mergeRequestIdentifier, mergeRequestProvider);
		} catch (ServiceCallException e) {
			throw new SolmeRioException(e);
		}
	}

	/**
	 * Subclasses may override this; this version fetches the platform merge request by the
	 * identifier's id and hands it, possibly null, to processMergeRequest.
	 */
	protected void execute(MergeRequestIdentifier mergeRequestIdentifier, Provider mergeRequestProvider)
			throws StorageException, ServiceCallException {
		PlatformSpecificMergeRequest mergeRequest = mergeRequestProvider.getPlatformMergeRequest(
				mergeRequestIdentifier.id);
		processMergeRequest(mergeRequestIdentifier, mergeRequest, mergeRequestProvider);
	}

	@SuppressWarnings("rawtypes")
	protected void processMergeRequest(MergeRequestIdentifier mergeRequestIdentifier,
			PlatformSpecificMergeRequest platformMergeRequest, Provider mergeRequestProvider)
			throws StorageException, ServiceCallException {
		// A null result or a request type the provider does not support both take the else branch,
		// which removes the stored entry, so such a request does not stay indexed.
		if (platformMergeRequest != null && mergeRequestProvider.isMergeRequestSupported(platformMergeRequest)) {
			MergeRequest mergeRequest = mergeRequestProvider.convertToMergeRequest(platformMergeRequest);
			if (mergeRequest.shouldBeRemovedFromIndex()) {
				mergeRequestIndex.removeMergeRequest(mergeRequest.identifier);
			} else {
				// The boolean returned by reassociateMergeRequest becomes mergeRequestNeedsReview
				// and reaches the annotation job as the parameter text "true" or "false".
				boolean mergeBaseChanged = mergeRequestIndex.reassociateMergeRequest(mergeRequest);
				scheduleMergeRequestAnnotationTrigger(mergeRequest, mergeBaseChanged);
			}
		} else {
			// There is no converted merge request here, so removal uses the identifier taken from
			// the job parameters.
			mergeRequestIndex.removeMergeRequest(mergeRequestIdentifier);
		}
	}

	/**
	 * Create the provider, which fetches the data from the code collaboration platform.
	 */
	protected abstract Provider createMergeRequestProvider(
			GlobalStorageSystem globalStorageSystem,
			ProjectStorageSystem storageSystem,
			String repositoryName
	) throws StorageException, ServiceCallException;

	/**
	 * Create a {@link MergeRequestAnnotationTriggerBase annotation trigger} to start the annotation job for a pull
	 * request.
	 */
	protected abstract MergeRequestAnnotationTriggerBase createMergeRequestAnnotationTrigger();

	/**
	 * Creates and executes a {@link MergeRequestAnnotationTriggerBase} if the source head of the merge request is on a
	 * live-analyzed branch.
	 */
	private void scheduleMergeRequestAnnotationTrigger(MergeRequest mergeRequest, boolean mergeRequestNeedsReview)
			throws StorageException {
		// The source head of the merge request may not yet be available in the repository index.
		Optional<CommitDescriptor> commitDescriptor = repositoryRevisionIndex.getFirstCommit(mergeRequest.sourceHead);
		// Without a known commit there is no branch to check, so no annotation job starts,
		// although the reassociation above is already stored.
		if (commitDescriptor.isEmpty()) {
			return;
		}
		CommitDescriptor commit = commitDescriptor.get();
		// Branches in any state other than LIVE_ANALYSIS skip the annotation trigger.
		if (branchAnalysisStateIndex.getAnalysisState(commit.getBranchName()).getState()
				!= EAnalysisState.LIVE_ANALYSIS) {
			return;
		}

		MergeRequestAnnotationTriggerBase trigger = createMergeRequestAnnotationTrigger();
		// The new job descriptor carries the internal project id, its primary public id, the
		// trigger's class, the source head commit and the merge-base flag as parameter. The
		// trigger reuses this trigger's index layer, monitor, lock provider, temp directory and
		// configuration.
		trigger.init(new JobDescriptor(jobDescriptor.getInternalProjectId(),
						indexLayer.resolveToPrimaryPublicProjectId(jobDescriptor.getInternalProjectId()),
						trigger.getClass(), commit, Boolean.toString(mergeRequestNeedsReview),
						"Pull request trigger for pull request " + mergeRequest.identifier),
				indexLayer,
				profilingMonitor,
				lockProvider,
				tempDirectory,
				instanceConfiguration,
				CollectionUtils.emptyConsumer()
		);

		// execute() is called directly, so the annotation trigger runs within this job before the
		// method returns.
		trigger.execute();
	}

	/**
	 * Extract the {@link MergeRequestIdentifier} from the first line of the job parameters.
	 */
	private MergeRequestIdentifier getMergeRequestIdentifierFromJobParameters() {
		String extractedFirstLine = StringUtils.getFirstLine(jobDescriptor.getParameter());
		return MergeRequestIdentifier.fromString(extractedFirstLine);
	}

	/**
	 * Return the part of the job parameter that has not been used to create a {@link MergeRequestIdentifier}. May return
	 * null.
	 */
	protected final String getJobExtraParameter() {
		// The limit of 2 keeps any further newlines inside the extra part: for "id\na\nb" the
		// result is "a\nb", and a parameter without a newline gives null.
		String[] parts = jobDescriptor.getParameter().split("\n", 2);
		if (parts.length < 2) {
			return null;
		} else {
			return parts[1];
		}
	}

	/**
	 * Create the job parameters from merge request identifier and an optional extra parameter
	 */
	public static String buildJobParameter(MergeRequestIdentifier mergeRequestIdentifier, String extraParameter) {
		String jobParam = mergeRequestIdentifier.toString();
		// This is the inverse of getJobExtraParameter. A null extra appends nothing and reads back
		// as null, while an empty extra yields "id\n", which reads back as "".
		if (extraParameter != null) {
			jobParam += "\n" + extraParameter;
		}
		return jobParam;
	}

	/**
	 * Extracts the connector configuration for the given repository name
	 */
	private static ConnectorConfiguration extractConnectorConfiguration(
			SchemaAwareStorageSystem storageSystem, String repositoryName, ERepositoryConnector connectorType
	) throws StorageException {
		MetaIndex metaIndex = storageSystem.openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration configuration = metaIndex.getValue(ProjectConfiguration.class);
		// Connectors are narrowed first by the readable name of the connector type, then matched
		// by repository name.
		List<ConnectorConfiguration> connectorsByName = configuration.getConnectorsByName(
				connectorType.getReadableName());
		// Repository names match case-insensitively against the "Repository name" option; if
		// several connectors match, findAny picks one of them without a defined order.
		Optional<ConnectorConfiguration> matchedConnector = connectorsByName.stream()
				.filter(connector -> repositoryName.equalsIgnoreCase(connector.getOptionValue("Repository name")))
				.findAny();
		if (!matchedConnector.isPresent()) {
			// The message quotes every repository name found for this connector type: with "a" and
			// "b" the message ends in "only found 'a', 'b'", and with none it ends in "only found
			// ''".
			throw new StorageException(
					"Failed to extract " + connectorType.getReadableName() + " connector for repository " + repositoryName
							+ ". Tried to find '" + repositoryName + "', but only found " + connectorsByName.stream().map(
									connector -> connector.getOptionValue("Repository name"))
							.collect(
									Collectors.joining("', '", "'", "'")));
		}
		return matchedConnector.get();
	}

	/**
	 * Extracts the external credentials for the given repository name from the project configuration
	 */
	protected ExternalCredentials extractCredentials(
			SchemaAwareStorageSystem globalStorageSystem,
			SchemaAwareStorageSystem projectStorageSystem,
			String repositoryName,
			ERepositoryConnector connectorType
	) throws StorageException {
		// The connector is looked up in the project storage system and the credentials in the
		// global one; swapping the two arguments would search the wrong indexes.
		ConnectorConfiguration connectorConfiguration = extractConnectorConfiguration(projectStorageSystem,
				repositoryName, connectorType);
		return extractCredentials(connectorConfiguration, globalStorageSystem);
	}

	/**
	 * Extracts the external credentials for the given connectorConfiguration
	 */
	public static ExternalCredentials extractCredentials(
			ConnectorConfiguration connectorConfiguration,
			SchemaAwareStorageSystem globalStorageSystem
	) throws StorageException {
		// Credentials are keyed by the connector's "Account" option. A missing option, or an
		// account with no stored credentials, raises StorageException instead of returning null.
		String accountName = connectorConfiguration.getOptionValue("Account");
		if (accountName == null) {
			throw new StorageException(
					"Failed to extract account for connector with id " + connectorConfiguration.getIdentifier());
		}
		ExternalCredentialsIndex externalCredentialsIndex = globalStorageSystem.openGlobalIndex(
				ExternalCredentialsIndex.class);
		ExternalCredentials externalCredentials = externalCredentialsIndex.getValue(accountName);
		if (externalCredentials == null) {
			throw new StorageException("Failed to find credentials for account " + accountName);
		}
		return externalCredentials;
	}

}
