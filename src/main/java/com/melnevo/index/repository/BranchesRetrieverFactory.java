/*
 * Maps a repository connector type to a new branch retriever. Git-hosting connectors are tried
 * first by a helper that opens the shared global indexes and passes them to the retriever. Only
 * when that helper returns null does the public method fall back to the artifact-store,
 * file-system, SVN and TFS retrievers. Connector types matched by neither switch produce null, so
 * callers must handle a null result.
 */
package com.melnevo.index.repository;

import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.artifact_store.artifactory.ArtifactoryBranchRetriever;
import com.melnevo.index.repository.artifact_store.s3.S3BranchRetriever;
import com.melnevo.index.repository.filesystem.MultiVersionFileSystemBranchRetriever;
import com.melnevo.index.repository.git.GitBranchRetriever;
import com.melnevo.index.repository.git.azure_devops.AzureDevOpsGitBranchRetriever;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudDataRetriever;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerBranchRetriever;
import com.melnevo.index.repository.git.gerrit.GerritBranchRetriever;
import com.melnevo.index.repository.git.github.GitHubDataRetriever;
import com.melnevo.index.repository.git.github.GitHubInstallationIndex;
import com.melnevo.index.repository.git.gitlab.GitLabBranchRetriever;
import com.melnevo.index.repository.git.scm_manager.ScmManagerBranchRetriever;
import com.melnevo.index.repository.svn.SVNBranchRetriever;
import com.melnevo.index.repository.tfs.TFSBranchRetriever;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** Factory class for {@link IBranchRetriever} implementations. */
public class BranchesRetrieverFactory {

	/**
	 * Builds a new retriever on each call, with nothing cached. Returns null for connectors that
	 * neither switch lists, for example FILE_SYSTEM and ABAP_GIT, which FilesRetrieverFactory does
	 * handle.
	 */
	public static IBranchRetriever getBranchRetriever(ConnectorConfiguration connectorConfiguration,
													  ERepositoryConnector repositoryConnector,
													  GlobalStorageSystem storageSystem)
			throws StorageException, ProjectConfigurationException {

		// Read up front for every connector, although only the GERRIT and GIT retrievers below
		// receive it.
		String pathSuffix = connectorConfiguration.getOptionValue("Path suffix");

		// A null result here means the connector is not git-based, and it is the signal to try the
		// non-git switch.
		IBranchRetriever branchRetriever = getGitBasedBranchRetriever(repositoryConnector, pathSuffix, storageSystem);
		if (branchRetriever != null) {
			return branchRetriever;
		}

		return switch (repositoryConnector) {
			case ARTIFACTORY -> new ArtifactoryBranchRetriever();
			case MULTI_VERSION_FILE_SYSTEM -> new MultiVersionFileSystemBranchRetriever();
			case S3 -> new S3BranchRetriever();
			case SVN -> new SVNBranchRetriever();
			case TFS -> new TFSBranchRetriever();
			default -> null;
		};
	}

	private static IBranchRetriever getGitBasedBranchRetriever(ERepositoryConnector repositoryConnector,
															   String pathSuffix,
															   GlobalStorageSystem storageSystem)
			throws StorageException, ProjectConfigurationException {

		// All three indexes are opened before the switch, whatever the connector. A
		// StorageException from opening them therefore propagates even when the connector turns
		// out to be SVN or S3.
		ServerOptionIndex serverOptionIndex = storageSystem.openGlobalIndex(ServerOptionIndex.class);
		AccessTokenIndex accessTokenIndex = storageSystem.openGlobalIndex(AccessTokenIndex.class);
		GitHubInstallationIndex githubInstallationIndex = storageSystem.openGlobalIndex(GitHubInstallationIndex.class);

		return switch (repositoryConnector) {
			case AZURE_DEVOPS_GIT -> new AzureDevOpsGitBranchRetriever(serverOptionIndex);
			// The Bitbucket Cloud and GitHub cases return combined data retrievers, the same types
			// FilesRetrieverFactory returns as files retrievers.
			case BITBUCKET -> new BitbucketCloudDataRetriever(accessTokenIndex, serverOptionIndex, storageSystem);
			case BITBUCKET_SERVER -> new BitbucketServerBranchRetriever();
			case GERRIT -> new GerritBranchRetriever(serverOptionIndex, pathSuffix);
			case GIT -> new GitBranchRetriever(serverOptionIndex, pathSuffix);
			case GITHUB -> new GitHubDataRetriever(githubInstallationIndex, accessTokenIndex, serverOptionIndex);
			case GITLAB -> new GitLabBranchRetriever();
			case SCM_MANAGER -> new ScmManagerBranchRetriever();
			// Null here is not an error: the public method reads it as "not git-based".
			default -> null;
		};
	}
}
