/*
 * Maps a repository connector type to a new files retriever. The public method handles the non-git
 * connectors directly and delegates every other value to a helper for git-hosting and ABAP
 * connectors. That helper shares one server option index and one access token index among its
 * cases. Unlike the branch factory, the non-git switch runs first, and the helper's null goes
 * straight back to the caller, so unmatched connectors produce null.
 */
package com.melnevo.index.repository;

import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.artifact_store.artifactory.ArtifactoryFilesRetriever;
import com.melnevo.index.repository.artifact_store.s3.S3FilesRetriever;
import com.melnevo.index.repository.filesystem.FileSystemFilesRetriever;
import com.melnevo.index.repository.filesystem.MultiVersionFileSystemFilesRetriever;
import com.melnevo.index.repository.git.GitFilesRetriever;
import com.melnevo.index.repository.git.azure_devops.AzureDevOpsGitFilesRetriever;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudDataRetriever;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerFilesRetriever;
import com.melnevo.index.repository.git.gerrit.GerritFilesRetriever;
import com.melnevo.index.repository.git.github.GitHubDataRetriever;
import com.melnevo.index.repository.git.github.GitHubInstallationIndex;
import com.melnevo.index.repository.git.gitlab.GitLabFilesRetriever;
import com.melnevo.index.repository.git.scm_manager.ScmManagerFilesRetriever;
import com.melnevo.index.repository.sap.abapsystem.AbapFilesRetriever;
import com.melnevo.index.repository.svn.SVNFilesRetriever;
import com.melnevo.index.repository.tfs.TFSFilesRetriever;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** Factory class for {@link IFilesRetriever} implementations. */
public class FilesRetrieverFactory {

	/**
	 * FILE_SYSTEM has a files retriever here but no branch retriever in BranchesRetrieverFactory,
	 * and ABAP_GIT likewise appears only in this factory.
	 */
	public static IFilesRetriever getFilesRetriever(ERepositoryConnector repositoryConnector, GlobalStorageSystem storageSystem)
			throws StorageException, ProjectConfigurationException {

		return switch (repositoryConnector) {
			case ARTIFACTORY -> new ArtifactoryFilesRetriever();
			// Each file-system case opens ServerOptionIndex itself, so the other non-git cases
			// open no index at all.
			case FILE_SYSTEM ->
					new FileSystemFilesRetriever(storageSystem.openGlobalIndex(ServerOptionIndex.class));
			case MULTI_VERSION_FILE_SYSTEM ->
					new MultiVersionFileSystemFilesRetriever(storageSystem.openGlobalIndex(ServerOptionIndex.class));
			case S3 -> new S3FilesRetriever();
			case SVN -> new SVNFilesRetriever();
			case TFS -> new TFSFilesRetriever();
			// Every connector not listed above goes to the git helper, and its null return is
			// passed on unchanged.
			default -> getGitBasedFilesRetriever(repositoryConnector, storageSystem);
		};
	}

	private static IFilesRetriever getGitBasedFilesRetriever(ERepositoryConnector repositoryConnector, GlobalStorageSystem storageSystem)
			throws StorageException, ProjectConfigurationException {

		// Opened once before the switch and shared by each git-based case that needs them. They
		// are opened even for cases such as BITBUCKET_SERVER that ignore the access token index.
		ServerOptionIndex serverOptionIndex = storageSystem.openGlobalIndex(ServerOptionIndex.class);
		AccessTokenIndex accessTokenIndex = storageSystem.openGlobalIndex(AccessTokenIndex.class);

		return switch (repositoryConnector) {
			case AZURE_DEVOPS_GIT -> new AzureDevOpsGitFilesRetriever(serverOptionIndex);
			case BITBUCKET -> new BitbucketCloudDataRetriever(accessTokenIndex, serverOptionIndex, storageSystem);
			case BITBUCKET_SERVER -> new BitbucketServerFilesRetriever(serverOptionIndex);
			case GERRIT -> new GerritFilesRetriever(serverOptionIndex);
			case GIT -> new GitFilesRetriever(serverOptionIndex);
			case GITHUB -> {
				// GitHubInstallationIndex is opened only inside this case, so no other connector
				// pays for opening it or can fail on it.
				GitHubInstallationIndex githubInstallationIndex = storageSystem.openGlobalIndex(GitHubInstallationIndex.class);
				yield new GitHubDataRetriever(githubInstallationIndex, accessTokenIndex, serverOptionIndex);
			}
			case GITLAB -> new GitLabFilesRetriever(serverOptionIndex);
			case SCM_MANAGER -> new ScmManagerFilesRetriever(serverOptionIndex);
			case ABAP_GIT -> new AbapFilesRetriever(serverOptionIndex);
			// Null tells the caller that no files retriever exists for this connector.
			default -> null;
		};
	}
}
