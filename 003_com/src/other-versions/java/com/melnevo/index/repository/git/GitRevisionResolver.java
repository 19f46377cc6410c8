/*
 * Resolves a revision string to a CommitDescriptor (branch name plus timestamp) for the Git
 * repository described by a connector configuration. The constructor looks up the account's
 * external credentials, opens the project storage and working directory, and copies the needed
 * option values into fields. resolveToCommitDescriptor builds the repository URI, obtains a local
 * Repository through GitUtils.cloneAndSetUpRepository, and then calls
 * synchronizeRepositoryResolveRevision. That method uses getConnection to synchronize non-file
 * repositories and run path building, then maps the revision to a branch. An empty result means
 * there are no credentials, a logged repository or configuration error, a failed synchronization,
 * or no timestamp for the revision.
 */
package com.melnevo.index.repository.git;

import com.melnevo.index.repository.IRevisionResolver;

import java.io.File;
import java.net.URI;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EGitProtocol;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.eclipse.jgit.lib.Repository;

/**
 * Git implementation of {@link IRevisionResolver}.
 *
 */
public class GitRevisionResolver implements IRevisionResolver {

    private static final Logger LOGGER = LogManager.getLogger();

    private final SchemaAwareStorageSystem globalStorageSystem;

    private final SchemaAwareStorageSystem projectStorageSystem;

    private final ConnectorConfiguration connectorConfiguration;

    /**
     * Looked up once in the constructor by accountIdentifier. When it is null,
     * resolveToCommitDescriptor returns empty without touching any repository.
     */
    private final ExternalCredentials credentials;

    private String defaultBranchName;

    private String startRevision;

    private String endRevision;

    /**
     * Kept as the raw option text and passed through Integer.parseInt in getConnection, so it must
     * hold integer text once a connection is built.
     */
    private String submoduleRecursionDepth;

    private String sshKeyIdentifier;

    private String repositoryIdentifier;

    private boolean branchingEnabled;

    private boolean includeSubmodules;

    private final String repositoryNameOrPathSuffix;

    private final String project;

    private final String workingDirectory;

    private final String accountIdentifier;

    /**
     * Creates a resolver for the Git repository described by the given connector
     * configuration.
     */
    public GitRevisionResolver(
            ISolmeRioServiceInfo serviceInfo, ConnectorConfiguration connectorConfiguration,
            String repositoryNameOrPathSuffix, String project)
            throws StorageException {
        // Read first because the credentials lookup two steps later is keyed by this account
        // identifier.
        this.accountIdentifier = connectorConfiguration.getOptionValue("Account");
        this.globalStorageSystem = serviceInfo.getGlobalStorageSystem();
        ExternalCredentialsIndex credentialsIndex = globalStorageSystem
                .openGlobalIndex(ExternalCredentialsIndex.class);
        credentials = credentialsIndex.getExternalCredentials(accountIdentifier);
        projectStorageSystem = serviceInfo.getIndexLayer().openProjectStorageSystem(project);
        this.connectorConfiguration = connectorConfiguration;
        this.repositoryNameOrPathSuffix = repositoryNameOrPathSuffix;
        this.project = project;
        workingDirectory = MelnevoWorkingDirectoryOption.getWorkingDirectory(
                serviceInfo.getIndexLayer().openGlobalIndex(ServerOptionIndex.class));
        // Option values are copied once here, so later changes to connectorConfiguration are not
        // seen by this resolver.
        retrieveConnectorOptionValues();
    }

    /**
     * Gets the connector configuration option values needed to later clone the
     * repository.
     */
    private void retrieveConnectorOptionValues() {
        defaultBranchName = connectorConfiguration.getOptionValue("Default branch name");
        startRevision = connectorConfiguration.getOptionValue("Start revision");
        endRevision = connectorConfiguration.getOptionValue("End revision");
        // Boolean.parseBoolean yields false for a null option and for any text other than "true"
        // in any letter case.
        branchingEnabled = Boolean.parseBoolean(connectorConfiguration.getOptionValue("Enable branch analysis"));
        includeSubmodules = Boolean.parseBoolean(connectorConfiguration
                .getOptionValue(GitRepositoryConnectorDescriptor.INCLUDE_SUBMODULES_OPTION));
        submoduleRecursionDepth = connectorConfiguration
                .getOptionValue(GitRepositoryConnectorDescriptor.SUBMODULE_RECURSION_DEPTH_OPTION);
        sshKeyIdentifier = connectorConfiguration
                .getOptionValue(GitRepositoryConnectorDescriptor.SSH_PRIVATE_KEY_ID_OPTION);
        repositoryIdentifier = connectorConfiguration.getOptionValue("Repository identifier");
    }

    @Override
    public Optional<CommitDescriptor> resolveToCommitDescriptor(String revision) throws StorageException {
        // Without credentials there is no base URI to build the repository location from.
        if (credentials == null) {
            return Optional.empty();
        }
        ServerOptionIndex serverOptionIndex = globalStorageSystem.openGlobalIndex(ServerOptionIndex.class);
        String uriText = credentials.uri;
        try {
            // Combines the credentials' base URI with the repository name or path suffix;
            // getConnection builds the same URI again for the connection.
            URI repositoryLocation = GitRepositoryConnector.getRepositoryUri(credentials.uri, repositoryNameOrPathSuffix);
            EGitProtocol protocol = GitPreviewUtils.getGitProtocol(repositoryLocation);
            File repositoryFile = GitPreviewUtils.getClonePathForGit(project, repositoryLocation, protocol,
                    connectorConfiguration, serverOptionIndex);
            GitUtils.MelnevoGitCredentialsProvider provider = GitPreviewUtils.getCredentialsProvider(serverOptionIndex,
                    protocol, credentials,
                    connectorConfiguration.getOptionValue(GitRepositoryConnectorDescriptor.SSH_PRIVATE_KEY_ID_OPTION));
            // The try-with-resources closes the Repository once the revision is resolved or an
            // exception leaves the block.
            try (Repository repository = GitUtils.cloneAndSetUpRepository(repositoryFile, repositoryLocation, provider)) {
                GitRepositoryInfoIndex gitInfoIndex = projectStorageSystem
                        .openProjectIndex(GitRepositoryInfoIndex.class, GitRepositoryInfoIndex.createIndexName(repositoryIdentifier), null);
                return synchronizeRepositoryResolveRevision(serverOptionIndex, gitInfoIndex, revision, repository, protocol,
                        uriText);
            }
        } catch (RepositoryException | ProjectConfigurationException e) {
            LOGGER.warn("Could not resolve revision: " + revision + " in Git repository at URI: " + uriText, e);
        }

        return Optional.empty();
    }

    private Optional<CommitDescriptor> synchronizeRepositoryResolveRevision(ServerOptionIndex serverOptionIndex,
                                                                            GitRepositoryInfoIndex gitInfoIndex, String revision, Repository repository,
                                                                            EGitProtocol protocol, String uriText) throws RepositoryException, StorageException,
            ProjectConfigurationException {
        GitRepositoryConnection connection = getConnection(serverOptionIndex, gitInfoIndex);
        // Synchronization is skipped for file URLs. For other protocols, a failed synchronization
        // is logged and returns empty instead of resolving anyway.
        if (protocol != EGitProtocol.FILE) {
            try {
                connection.synchronizeUsingRefSpecs();
            } catch (RepositoryException e) {
                LOGGER.warn("Could not synchronize repository before revision resolution (Uri: " + uriText + "): "
                        + e.getMessage(), e);
                return Optional.empty();
            }
        }

        // This snapshot of the branch-by-commit map is the input to the path-building run.
        Map<String, String> branchByCommitFromGitInfoIndex = gitInfoIndex.getBranchNamesByCommitName();
        connection.runPathBuildingAlgorithmAndPersistResults(branchByCommitFromGitInfoIndex,
                new CommitTreeIndex(new InMemoryStore()).loadTree());
        // The map is read again after path building, so it reflects what that run persisted. If
        // revision "abc123" has no entry, the branch falls back to defaultBranchName, for example
        // "master".
        String branchName = gitInfoIndex.getBranchNamesByCommitName().getOrDefault(revision, defaultBranchName);
        // If no timestamp is found for the revision, the map call below yields an empty Optional.
        Optional<Long> optionalTimestamp = GitUtils.getTimestampFromRevision(repository, revision);
        return optionalTimestamp.map(timestamp -> new CommitDescriptor(branchName, timestamp));

    }

    private GitRepositoryConnection getConnection(ServerOptionIndex serverOptionIndex,
                                                  GitRepositoryInfoIndex gitInfoIndex) throws RepositoryException, ProjectConfigurationException {
        // One default-constructed ant pattern support is passed for both of the following pattern
        // parameters.
        IncludeExcludeAntPatternSupport patternSupport = new IncludeExcludeAntPatternSupport();
        URI repositoryUri = GitRepositoryConnector.getRepositoryUri(credentials.uri, repositoryNameOrPathSuffix);
        // The key option is resolved from the SSH key ID option and the account identifier; an
        // empty Optional is passed on as is.
        Optional<GitPrivateKeyOption> keyOption =
                GitRepositoryConnector.getPrivateKeyOption(serverOptionIndex, sshKeyIdentifier, accountIdentifier);
        // The connection gets the fixed name "temp", an empty IncludeExcludeRegexSupport and an
        // empty PatternList. Its other arguments come from the fields filled by the constructor.
        return new GitRepositoryConnection(
                "temp", defaultBranchName, patternSupport, patternSupport, startRevision, endRevision,
                branchingEnabled, new IncludeExcludeRegexSupport(), new PatternList(), repositoryUri,
                credentials.username, credentials.password, workingDirectory, project, gitInfoIndex,
                includeSubmodules, Integer.parseInt(submoduleRecursionDepth), keyOption);

    }
}
