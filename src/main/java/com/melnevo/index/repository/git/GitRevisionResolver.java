/*
 * Resolves a Git revision string to a CommitDescriptor holding a branch name and a commit
 * timestamp. The constructor builds a transactional, schema-aware project storage and reads every
 * connector option into fields once. resolveToCommitDescriptor then opens the repository info
 * index and builds a GitRepositoryConnection from those fields. It fetches refs unless the
 * repository URI uses the file protocol, reruns path building, and looks up the branch and
 * timestamp. Repository and configuration failures are logged and turned into an empty result,
 * while StorageException still propagates to the caller.
 */
package com.melnevo.index.repository.git;

import com.melnevo.index.repository.IRevisionResolver;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.CollectionOptionDescriptorBase;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.run.PostponedRollbackIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EGitProtocol;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.transaction.TransactionalStorageSystem;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Git repository implementation of {@link IRevisionResolver}. */
public class GitRevisionResolver implements IRevisionResolver {

	private static final Logger LOGGER = LogManager.getLogger();
	private final SchemaAwareStorageSystem globalStorageSystem;
	private final SchemaAwareStorageSystem projectStorageSystem;
	private final ConnectorConfiguration connectorConfiguration;
	private final ExternalCredentials credentials;
	/**
	 * Joined with credentials.uri by GitRepositoryConnector.getRepositoryUri to form the
	 * repository location on every resolution.
	 */
	private final String repositoryNameOrPathSuffix;
	private final InternalProjectId project;
	private final String workingDirectory;

	// Git specific options
	private String submoduleRecursionDepth;
	/**
	 * Passed with the "Account" option to GitRepositoryConnector.getPrivateKeyOption to look up an
	 * SSH key for the connection.
	 */
	private String sshKeyIdentifier;
	/**
	 * Determines which GitRepositoryInfoIndex is opened, via
	 * GitRepositoryInfoIndex.createIndexName.
	 */
	private String repositoryIdentifier;
	private boolean includeSubmodules;

	/**
	 * Compiled from the "Important Branches" option and handed unchanged to each
	 * GitRepositoryConnection.
	 */
	private PatternList importantBranchesPatterns;
	private IncludeExcludeRegexSupport branchIncludeExcludes;

	/**
	 * Used as the branch of the returned descriptor when the revision is not a key in the
	 * branch-by-commit map.
	 */
	private String defaultBranchName;
	private String startRevision;
	private String endRevision;
	private boolean branchingEnabled;

	/** Constructor */
	public GitRevisionResolver(IMelnevoServiceInfo serviceInfo, ConnectorConfiguration connectorConfiguration,
							   String repositoryNameOrPathSuffix, InternalProjectId project,
							   ExternalCredentials credentials) throws StorageException {
		this.globalStorageSystem = serviceInfo.getGlobalStorageSystem();
		// The same cache provider, keyed by the project's string form, backs both the
		// transactional layer and the schema-aware layer wrapped around it.
		StorageCacheProvider.StorageSystemCacheProvider storageSystemCacheProvider =
				serviceInfo.getIndexLayer().getStorageSystemCacheProvider(project.toString());
		TransactionalStorageSystem transactionStorageSystem =
				new TransactionalStorageSystem(
						serviceInfo.getIndexLayer().openProjectStorageSystem(project),
						storageSystemCacheProvider, InMemoryStore::new);
		this.projectStorageSystem = new SchemaAwareStorageSystem(transactionStorageSystem,
				storageSystemCacheProvider);
		this.connectorConfiguration = connectorConfiguration;
		this.repositoryNameOrPathSuffix = repositoryNameOrPathSuffix;
		this.project = project;
		this.credentials = credentials;
		workingDirectory =
				MelnevoWorkingDirectoryOption
						.getWorkingDirectory(serviceInfo.getIndexLayer().openGlobalIndex(ServerOptionIndex.class), "");
		// Options are read only here, so a resolver keeps the configuration it was built with.
		retrieveConnectorOptionValues();
	}

	/** Retrieve the connector options required for repository synchronization and revision resolution */
	private void retrieveConnectorOptionValues() {
		defaultBranchName =
				connectorConfiguration
						.getOptionValue("Default branch name");
		startRevision =
				connectorConfiguration.getOptionValue("Start revision");
		endRevision =
				connectorConfiguration.getOptionValue("End revision");
		// Boolean.parseBoolean yields true only for "true" in any letter case; any other value,
		// including null, disables branch analysis.
		branchingEnabled =
				Boolean.parseBoolean(connectorConfiguration.getOptionValue("Enable branch analysis"));

		includeSubmodules =
				Boolean.parseBoolean(connectorConfiguration.getOptionValue("Include Submodules"));
		// Kept as text and parsed with Integer.parseInt in getConnection, so a non-numeric value
		// throws NumberFormatException there, which resolveToCommitDescriptor does not catch.
		submoduleRecursionDepth =
				connectorConfiguration.getOptionValue("Submodule recursion depth");
		sshKeyIdentifier =
				connectorConfiguration.getOptionValue("SSH Private Key ID");
		repositoryIdentifier =
				connectorConfiguration.getOptionValue("Repository identifier");

		List<String> includedBranches =
				CollectionOptionDescriptorBase.parseStringToListOfStrings(connectorConfiguration.getOptionValue("Included branches"));
		List<String> excludedBranches =
				CollectionOptionDescriptorBase.parseStringToListOfStrings(connectorConfiguration.getOptionValue("Excluded branches"));
		// Included and excluded branch lists are treated as regular expressions by
		// IncludeExcludeRegexSupport.
		branchIncludeExcludes = new IncludeExcludeRegexSupport(includedBranches, excludedBranches);

		List<String> importantBranches =
				CollectionOptionDescriptorBase.parseStringToListOfStrings(connectorConfiguration.getOptionValue("Important Branches"));
		// Each entry goes through Pattern.compile, so an invalid expression throws
		// PatternSyntaxException while the resolver is being constructed.
		importantBranchesPatterns =
				new PatternList(CollectionUtils.map(importantBranches, Pattern::compile));
	}

	@Override
	public Optional<CommitDescriptor> resolveToCommitDescriptor(String revision) throws StorageException {
		// Without credentials there is no base URI to connect to, so nothing can be resolved.
		if (credentials == null) {
			return Optional.empty();
		}
		ServerOptionIndex serverOptionIndex =
				globalStorageSystem.openGlobalIndex(ServerOptionIndex.class);
		// Kept separately so both the catch block and the synchronization warning can name the
		// configured URI.
		String uriText = credentials.uri;
		try {
			// Here the URI is used only to choose the protocol; getConnection builds the same URI
			// again for the connection.
			URI repositoryLocation =
					GitRepositoryConnector.getRepositoryUri(credentials.uri,
							repositoryNameOrPathSuffix);
			EGitProtocol protocol = GitPreviewUtils.getGitProtocol(repositoryLocation);
			GitRepositoryInfoIndex gitInfoIndex =
					projectStorageSystem.openProjectIndex(GitRepositoryInfoIndex.class,
							GitRepositoryInfoIndex.createIndexName(repositoryIdentifier), null);
			return synchronizeRepositoryResolveRevision(serverOptionIndex, gitInfoIndex,
					revision, protocol, uriText);
		} catch (RepositoryException | ProjectConfigurationException e) {
			LOGGER.warn("Could not resolve revision: " + revision + " in Git repository at URI: " + uriText, e);
			return Optional.empty();
		}
	}

	/** Synchronize the repository and resolve the given revision to a {@link CommitDescriptor}. */
	private Optional<CommitDescriptor> synchronizeRepositoryResolveRevision(ServerOptionIndex serverOptionIndex,
																			GitRepositoryInfoIndex gitInfoIndex, String revision, EGitProtocol protocol, String uriText)
			throws RepositoryException, StorageException, ProjectConfigurationException {
		GitRepositoryConnection connection = getConnection(serverOptionIndex, gitInfoIndex);
		// JGit based synchronization is not required for local repositories, only remote
		if (protocol != EGitProtocol.FILE) {
			try {
				connection.synchronizeUsingRefSpecs();
			} catch (RepositoryException e) {
				LOGGER.warn("Could not synchronize repository before revision resolution (Uri: " + uriText + "): " + e.getMessage(),
						e);
				// A failed fetch ends resolution with an empty result instead of resolving against
				// a local copy that was not updated.
				return Optional.empty();
			}
		}

		Map<String, String> branchByCommitFromGitInfoIndex = gitInfoIndex.getBranchNamesByCommitName();
		// Path building runs against a fresh, empty commit tree loaded from a new in-memory store,
		// not against stored project data.
		connection.runPathBuildingAlgorithmAndPersistResults(branchByCommitFromGitInfoIndex,
				new CommitTreeIndex(new InMemoryStore()).loadTree());

		// The map is read again after path building instead of reusing the earlier copy. The
		// revision is looked up as a commit name, so for example a branch name such as "main" that
		// is not a key falls back to defaultBranchName.
		String branchName =
				gitInfoIndex.getBranchNamesByCommitName().getOrDefault(revision, defaultBranchName);
		// When no timestamp can be determined for the revision, the whole result is empty even
		// though a branch name was found.
		Optional<Long> optionalTimestamp = GitUtils.getTimestampFromRevision(connection.getRepository(), revision);
		return optionalTimestamp.map(timestamp -> new CommitDescriptor(branchName, timestamp));
	}

	/** Initialize a {@link GitRepositoryConnection} with the required git options. */
	private GitRepositoryConnection getConnection(ServerOptionIndex serverOptionIndex,
												  GitRepositoryInfoIndex gitInfoIndex) throws RepositoryException, ProjectConfigurationException,
			StorageException {
		// One pattern support instance is passed for both of the connection's pattern parameters.
		IncludeExcludeAntPatternSupport patternSupport = new IncludeExcludeAntPatternSupport();
		URI repositoryUri =
				GitRepositoryConnector.getRepositoryUri(credentials.uri,
						repositoryNameOrPathSuffix);
		Optional<GitPrivateKeyOption> keyOption =
				GitRepositoryConnector.getPrivateKeyOption(serverOptionIndex, sshKeyIdentifier,
						connectorConfiguration.getOptionValue("Account"));
		PostponedRollbackIndex postponedRollbackIndex =
				projectStorageSystem.openProjectIndex(PostponedRollbackIndex.class, null);
		// The connection is created anew for every resolution from the option fields and the given
		// indexes.
		return new GitRepositoryConnection("temp", defaultBranchName, patternSupport,
				patternSupport, startRevision, endRevision, branchingEnabled,
				branchIncludeExcludes, importantBranchesPatterns, repositoryUri,
				credentials.username, credentials.password, workingDirectory, project,
				gitInfoIndex, postponedRollbackIndex, includeSubmodules,
				Integer.parseInt(submoduleRecursionDepth), keyOption);
	}
}
