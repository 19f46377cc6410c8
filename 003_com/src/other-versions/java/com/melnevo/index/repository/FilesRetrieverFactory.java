/*
 * Maps a repository connector kind to a retriever that lists files, building each retriever with
 * the global indexes it needs from the storage system. The public method handles Artifactory, the
 * two file-system kinds, SVN and TFS itself. It hands every other kind to the git-based helper,
 * which returns null for any kind that neither switch names. Indexes are opened again on every
 * call; nothing is cached between calls.
 */
package com.melnevo.index.repository;

import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.artifactory.ArtifactoryFilesRetriever;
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

import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

public class FilesRetrieverFactory {

	/**
	 * Callers must be ready for a null result, which the git-based helper gives for kinds it does
	 * not know. Storage or configuration exceptions raised while opening an index propagate
	 * unchanged.
	 */
	public static IFilesRetriever getFilesRetriever(ERepositoryConnector repositoryConnector,
			SchemaAwareStorageSystem storageSystem) throws StorageException, ProjectConfigurationException {
		switch (repositoryConnector) {

		case ARTIFACTORY:
			// Only the Artifactory retriever receives the external credentials index, and it is
			// opened only in this branch.
			ExternalCredentialsIndex externalCredentialsIndex = storageSystem
					.openGlobalIndex(ExternalCredentialsIndex.class);
			return new ArtifactoryFilesRetriever(externalCredentialsIndex);
		case FILE_SYSTEM:
			return new FileSystemFilesRetriever(storageSystem.openGlobalIndex(ServerOptionIndex.class));
		case MULTI_VERSION_FILE_SYSTEM:
			return new MultiVersionFileSystemFilesRetriever(storageSystem.openGlobalIndex(ServerOptionIndex.class));
		case SVN:
			return new SVNFilesRetriever();
		case TFS:
			return new TFSFilesRetriever();
		// Every kind not listed above falls through to here, including kinds the helper does not
		// handle either.
		default:
			return getGitBasedFilesRetriever(repositoryConnector, storageSystem);
		}
	}

	private static IFilesRetriever getGitBasedFilesRetriever(ERepositoryConnector repositoryConnector,
			SchemaAwareStorageSystem storageSystem) throws StorageException, ProjectConfigurationException {

		// Both indexes are opened before the switch. An error while opening either one therefore
		// surfaces for every git-based kind, even a kind that does not use the access token index,
		// and also for kinds that end up returning null.
		ServerOptionIndex serverOptionIndex = storageSystem.openGlobalIndex(ServerOptionIndex.class);
		AccessTokenIndex accessTokenIndex = storageSystem.openGlobalIndex(AccessTokenIndex.class);

		switch (repositoryConnector) {
		case AZURE_DEVOPS_GIT:
			return new AzureDevOpsGitFilesRetriever(serverOptionIndex);
		case BITBUCKET:
			// Bitbucket Cloud is the only retriever here that also receives the storage system
			// itself.
			return new BitbucketCloudDataRetriever(accessTokenIndex, serverOptionIndex, storageSystem);
		case BITBUCKET_SERVER:
			return new BitbucketServerFilesRetriever(serverOptionIndex);
		case GERRIT:
			return new GerritFilesRetriever(serverOptionIndex);
		case GIT:
			return new GitFilesRetriever(serverOptionIndex);
		case GITHUB:
			// GitHub additionally needs the installation index, which is opened only when this
			// kind is requested.
			GitHubInstallationIndex githubInstallationIndex = storageSystem
					.openGlobalIndex(GitHubInstallationIndex.class);
			return new GitHubDataRetriever(githubInstallationIndex, accessTokenIndex, serverOptionIndex);
		case GITLAB:
			return new GitLabFilesRetriever(serverOptionIndex);
		case SCM_MANAGER:
			return new ScmManagerFilesRetriever(serverOptionIndex);
		case ABAP_GIT:
			return new AbapFilesRetriever(serverOptionIndex);
		default:
			// Reached for a kind that neither this switch nor the caller's switch handles.
			return null;
		}
	}
}
