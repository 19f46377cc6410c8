package com.melnevo.index.repository.git;

import com.melnevo.index.repository.IRevisionResolver;

import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.CollectionOptionDescriptorBase;
import org.solmerio.engine.index.option.RepositoryCloneOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.base.RepositoryConnectorBaseParameterStep;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.run.PostponedRollbackIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EGitProtocol;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.transaction.TransactionalStorageSystem;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Resolves repository revisions to {@link CommitDescriptor}s from the local
 * clone of the repository.
 */
public class GitRevisionResolver implements IRevisionResolver {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The global/cross-project storage system, where the
	 * {@link ServerOptionIndex} is stored.
	 */
	private final SchemaAwareStorageSystem globalStorageSystem;
	/**
	 * Project storage system for the project whose revisions are resolved.
	 */
	private final SchemaAwareStorageSystem projectStorageSystem;

	/** The connector configuration for the Git repository connector to clone. */
	private final ConnectorConfiguration connectorConfiguration;

	/** The external credentials for accessing the repository. */
	private final ExternalCredentials credentials;

	/** The account name or local path suffix of the Git repository. */
	private final String repositoryNameOrPathSuffix;

	/** The internal project ID that the connector is configured for. */
	private final InternalProjectId project;

	/** Global directory to store clones of the Git repository in. */
	private final Path cloneDirectory;

	/** Local variable for the submodule recursion depth. */
	private String submoduleRecursionDepth;

	/** Local variable for the SSH private key identifier. */
	private String sshKeyIdentifier;

	/** Local variable for the repository's identifier. */
	private String repositoryIdentifier;

	/** Whether to include submodules. */
	private boolean includeSubmodules;

	/** The parsed important branch regexes. */
	private PatternList importantBranchesPatterns;

	/**
	 * Include exclude support for branch name restrictions.
	 */
	private IncludeExcludeRegexSupport branchIncludeExcludes;

	/** The configured default branch name. */
	private String defaultBranchName;

	/** The start revision. */
	private String startRevision;

	/** The end revision. */
	private String endRevision;

	/** True if branching should be enabled. */
	private boolean branchingEnabled;

	/**
	 * @param serviceInfo The info of the melnevo service.
	 * @param connectorConfiguration the connector configuration for the Git
	 *     repository connector to clone.
	 * @param repositoryNameOrPathSuffix the name of account or project on server
	 *     or repository path suffix
	 * @param project The project this connector is configured for.
	 * @param credentials The external credentials for accessing the repository.
	 */
	public GitRevisionResolver(IMelnevoServiceInfo serviceInfo, ConnectorConfiguration connectorConfiguration,
							   String repositoryNameOrPathSuffix, InternalProjectId project, ExternalCredentials credentials)
			throws StorageException {
		this.globalStorageSystem = serviceInfo.getGlobalStorageSystem();
		StorageCacheProvider.StorageSystemCacheProvider storageSystemCacheProvider = serviceInfo.getIndexLayer()
				.getStorageSystemCacheProvider(project.toString());
		TransactionalStorageSystem transactionStorageSystem = new TransactionalStorageSystem(serviceInfo.getIndexLayer()
				.openProjectStorageSystem(project), storageSystemCacheProvider, InMemoryStore::new);
		this.projectStorageSystem = new SchemaAwareStorageSystem(transactionStorageSystem, storageSystemCacheProvider);
		this.connectorConfiguration = connectorConfiguration;
		this.repositoryNameOrPathSuffix = repositoryNameOrPathSuffix;
		this.project = project;
		this.credentials = credentials;
		this.cloneDirectory = RepositoryCloneOption.getRepositoryCloneDirectory(serviceInfo.getIndexLayer()
				.openGlobalIndex(ServerOptionIndex.class));

		retrieveConnectorOptionValues();
	}

	/** Retrieves the required options from the {@link #connectorConfiguration} */
	private void retrieveConnectorOptionValues() {
		defaultBranchName = connectorConfiguration.getOptionValue("Default branch name");
		startRevision = connectorConfiguration.getOptionValue("Start revision");
		endRevision = connectorConfiguration.getOptionValue("End revision");
		branchingEnabled = Boolean.parseBoolean(connectorConfiguration.getOptionValue("Enable branch analysis"));
		includeSubmodules = Boolean.parseBoolean(connectorConfiguration.getOptionValue("Include Submodules"));
		submoduleRecursionDepth = connectorConfiguration.getOptionValue("Submodule recursion depth");
		sshKeyIdentifier = connectorConfiguration.getOptionValue("SSH Private Key ID");
		repositoryIdentifier = connectorConfiguration.getOptionValue("Repository identifier");

		List<String> includedBranches = CollectionOptionDescriptorBase
				.parseStringToListOfStrings(connectorConfiguration.getOptionValue("Included branches"));
		List<String> excludedBranches = CollectionOptionDescriptorBase
				.parseStringToListOfStrings(connectorConfiguration.getOptionValue("Excluded branches"));
		branchIncludeExcludes = new IncludeExcludeRegexSupport(
				includedBranches,
				excludedBranches);

		List<String> importantBranches = CollectionOptionDescriptorBase
				.parseStringToListOfStrings(connectorConfiguration.getOptionValue("Important Branches"));
		importantBranchesPatterns = new PatternList(CollectionUtils.map(importantBranches, Pattern::compile));
	}

	@Override
	public Optional<CommitDescriptor> resolveToCommitDescriptor(String revision) throws StorageException {

		// Without credentials there is no repository URI, so no revision can be resolved.
		if (credentials == null) {
			return Optional.empty();
		}

		ServerOptionIndex serverOptionIndex = globalStorageSystem.openGlobalIndex(ServerOptionIndex.class);
		String uriText = credentials.uri;

		// Repository and configuration failures are logged and turned into an empty result instead
		// of propagating; storage failures still propagate.
		try {
			URI repositoryLocation = GitRepositoryConnector.getRepositoryUri(credentials.uri,
					repositoryNameOrPathSuffix);
			EGitProtocol protocol = GitPreviewUtils.getGitProtocol(repositoryLocation);
			GitRepositoryInfoIndex gitInfoIndex = projectStorageSystem
					.openProjectIndex(GitRepositoryInfoIndex.class, GitRepositoryInfoIndex.createIndexName(repositoryIdentifier), null);

			return synchronizeRepositoryResolveRevision(serverOptionIndex, gitInfoIndex, revision, protocol, uriText);

		} catch (RepositoryException | ProjectConfigurationException e) {
			LOGGER.warn("Could not resolve revision: " + revision + " in Git repository at URI: " + uriText, e);
			return Optional.empty();
		}
	}

	/** synchronize the repository and resolve revision to a {@link CommitDescriptor} */
	private Optional<CommitDescriptor> synchronizeRepositoryResolveRevision(ServerOptionIndex serverOptionIndex,
																			GitRepositoryInfoIndex gitInfoIndex,
																			String revision, EGitProtocol protocol, String uriText)
			throws RepositoryException, StorageException, ProjectConfigurationException {
		GitRepositoryConnection connection = getConnection(serverOptionIndex, gitInfoIndex);
		// Local file repositories are not fetched; every other protocol is synchronized first so
		// recently pushed revisions can be found.
		if (protocol != EGitProtocol.FILE) {
			try {
				connection.synchronizeUsingRefSpecs();
			} catch (RepositoryException e) {
				LOGGER.warn("Could not synchronize repository before revision resolution (Uri: " + uriText + "): "
						+ e.getMessage(), e);
				// A failed fetch yields an empty result rather than resolving against a possibly
				// stale clone.
				return Optional.empty();
			}
		}

		Map<String, String> branchByCommitFromGitInfoIndex = gitInfoIndex.getBranchNamesByCommitName();

		// Path building runs on a fresh in-memory commit tree, so the project's stored commit tree
		// is not modified here; its results are persisted into the git info index.
		connection.runPathBuildingAlgorithmAndPersistResults(branchByCommitFromGitInfoIndex, new CommitTreeIndex(new InMemoryStore()).loadTree());
		// The map is read again because persisting it cleared the cache; revisions not in the map
		// fall back to the configured default branch.
		String branchName = gitInfoIndex.getBranchNamesByCommitName().getOrDefault(revision, defaultBranchName);

		// Empty when the revision has no timestamp in the local clone, which also makes the whole
		// result empty.
		Optional<Long> optionalTimestamp = GitUtils.getTimestampFromRevision(connection.getRepository(), revision);
		return optionalTimestamp.map(timestamp -> new CommitDescriptor(branchName, timestamp));
	}

	/** Get the repository connection */
	private GitRepositoryConnection getConnection(ServerOptionIndex serverOptionIndex,
			GitRepositoryInfoIndex gitInfoIndex)
			throws RepositoryException, ProjectConfigurationException, StorageException {

		URI repositoryUri = GitRepositoryConnector.getRepositoryUri(credentials.uri, repositoryNameOrPathSuffix);
		Optional<GitPrivateKeyOption> keyOption = GitRepositoryConnector.getPrivateKeyOption(serverOptionIndex,
				sshKeyIdentifier, connectorConfiguration.getOptionValue("Account"));
		PostponedRollbackIndex postponedRollbackIndex = projectStorageSystem
				.openProjectIndex(PostponedRollbackIndex.class, null);
		// Reads the head state and writes at the current time, so pointer writes made during
		// resolution carry this call's timestamp.
		GitBranchPointerIndex branchPointerIndex = projectStorageSystem.openProjectIndex(GitBranchPointerIndex.class,
				GitBranchPointerIndex.createIndexName(repositoryIdentifier), HistoryAccessOption.readHeadWriteTimestamp("d", System.currentTimeMillis()));
		// The connector identifier passed here is a fixed placeholder, since this connection only
		// serves revision resolution.
		RepositoryConnectorBaseParameterStep baseParameters = RepositoryConnectorBaseParameterStep.builder("temp",
						defaultBranchName)
				.withBranchingEnabled(branchingEnabled)
				.withStartRevision(startRevision)
				.withEndRevision(endRevision)
				.build();

		return new GitRepositoryConnection(
				baseParameters,
				importantBranchesPatterns,
				repositoryUri,
				credentials.username,
				credentials.password,
				cloneDirectory,
				project,
				gitInfoIndex,
				postponedRollbackIndex,
				branchPointerIndex,
				includeSubmodules,
				Integer.parseInt(submoduleRecursionDepth),
				keyOption);
	}
}
