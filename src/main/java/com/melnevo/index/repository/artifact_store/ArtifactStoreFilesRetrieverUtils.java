/*
 * Static helpers that set up S3 or Artifactory repository info for a preview from a connector
 * configuration, and list the files inside the newest archives on the default branch. The preview
 * setup applies the extraction options and patterns, ignores extraction failures and backs the
 * foreign commit tree index with an in-memory store. fetchFilesFromArtifactStore lists items
 * through the client and drops excluded archives. It keeps the paths that share the greatest
 * timestamp on the default branch, then gathers the entry names from each of those archives.
 */
package com.melnevo.index.repository.artifact_store;

import com.melnevo.index.repository.IFilesRetriever;
import com.melnevo.index.repository.artifact_store.artifactory.ArtifactoryRepositoryInfo;
import com.melnevo.index.repository.artifact_store.s3.S3RepositoryInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.Pair;

public class ArtifactStoreFilesRetrieverUtils {

	public static void initializeRepositoryInfoForPreview(ArtifactStoreRepositoryInfoBase info,
														  ConnectorConfiguration connectorConfiguration) {
		initializeRepositoryInfoFromConnectorOptions(info, connectorConfiguration);
		info.setIncludeAndExcludePatterns(connectorConfiguration);
		info.setIgnoreExtractionFailures(true);
		info.setForeignCommitTreeIndex(new CommitTreeIndex(new InMemoryStore()));
		// In-memory indexes are initialized last, once every option, pattern and the foreign
		// commit tree index has been set on the info.
		info.initializeInMemoryIndexes();
	}

	private static void initializeRepositoryInfoFromConnectorOptions(ArtifactStoreRepositoryInfoBase info,
																	 ConnectorConfiguration connectorConfiguration) {
		info.setRepositoryOrBucketName(connectorConfiguration);
		info.setBranchExtractionPattern(connectorConfiguration.getOptionValue("Branch Extraction Pattern"));
		info.setTimestampExtractionPattern(connectorConfiguration.getOptionValue("Timestamp Extraction Pattern"));
		info.setTimestampInterpretation(connectorConfiguration.getOptionValue("Timestamp Interpretation"));
		info.setPrefixExtractionPattern(connectorConfiguration.getOptionValue("Prefix Extraction Pattern"));
	}

	/** Fetches the paths of all files in the latest archives on the default branch, using the connector configuration. */
	public static <T extends ArtifactStoreRepositoryInfoBase> Collection<String> fetchFilesFromArtifactStore(
			IFilesRetriever.ProjectMetaInfo projectMetaInfo,
			ConnectorConfiguration connectorConfiguration,
			T info,
			SimpleArtifactStoreClientBase<T> client) throws RepositoryException, ProjectConfigurationException {
		// The project configuration is copied only for an existing project; otherwise the info
		// keeps whatever configuration it already had.
		if (projectMetaInfo.projectExists()) {
			info.setProjectConfiguration(projectMetaInfo.getProjectConfiguration());
		}
		String defaultBranchName = connectorConfiguration.getOptionValue("Default branch name");
		List<SimpleArtifactStoreClientBase.ItemData> archiveFiles = client.findItems(info);
		// removeIf changes the list returned by findItems in place, so that list has to be
		// mutable.
		archiveFiles.removeIf(info.getZipExcludePredicate());
		List<String> archivePaths = getLatestArchivePathsOnBranch(archiveFiles, info, defaultBranchName,
				connectorConfiguration.getIdentifier());
		return extractFilePathsFromArchives(client, info, archivePaths);
	}

	/**
	 * Returns every path on the given branch whose resolved timestamp equals the greatest one
	 * seen. For example, timestamps 5, 7, 7 and 3 leave the two paths at 7. Items whose branch is
	 * missing or differs, or whose revision cannot be resolved, are skipped. If nothing matches,
	 * the list is empty.
	 */
	private static List<String> getLatestArchivePathsOnBranch(List<SimpleArtifactStoreClientBase.ItemData> archiveFiles,
															  ArtifactStoreRepositoryInfoBase info,
															  String defaultBranchName,
															  String repositoryIdentifier) throws RepositoryException {
		IArtifactStoreTimestampResolver timestampResolver = info.createTimestampResolver(repositoryIdentifier);
		List<String> archivePaths = new ArrayList<>();
		// Starting at 0 drops archives with a negative timestamp. A timestamp of exactly 0 ties
		// with the start value and is kept.
		long latestTimestamp = 0;
		for (SimpleArtifactStoreClientBase.ItemData archiveFile : archiveFiles) {
			String fullPath = archiveFile.getFullPath();
			Optional<String> pathBranch = info.determineBranchName(fullPath, defaultBranchName);
			if (!pathBranch.isEmpty() && pathBranch.get().equals(defaultBranchName)) {
				Optional<Pair<String, CommitDescriptor>> revisionAndTimestamp = timestampResolver.resolveRevisionAndTimestamp(archiveFile, pathBranch.get());
				if (revisionAndTimestamp.isEmpty()) {
					continue;
				}
				long currentTimestamp = revisionAndTimestamp.get().getSecond().getTimestamp();
				if (currentTimestamp < latestTimestamp) {
					continue;
				}
				// A larger timestamp discards the paths collected so far, while an equal one only
				// adds to them. Trace: 5 gives [a], 7 clears and gives [b], the next 7 gives [b,
				// c], and 3 is skipped.
				if (currentTimestamp > latestTimestamp) {
					archivePaths.clear();
					latestTimestamp = currentTimestamp;
				}
				archivePaths.add(fullPath);
			}
		}
		return archivePaths;
	}

	/**
	 * Entry names are added in archive order to a single list, so a name found in two archives
	 * appears twice. A StorageException from any archive stops the loop and is rethrown as a
	 * RepositoryException.
	 */
	private static <T extends ArtifactStoreRepositoryInfoBase> List<String> extractFilePathsFromArchives(SimpleArtifactStoreClientBase<T> client,
																										ArtifactStoreRepositoryInfoBase info,
																										List<String> archivePaths) throws RepositoryException,
			ProjectConfigurationException {
		List<String> filePaths = new ArrayList<>();
		for (String path : archivePaths) {
			try {
				// Only each entry's name is recorded.
				client.forEachEntryInArchive(info.getRepositoryOrBucketName(), path,
						(archiveInputStream, archiveEntry) -> filePaths.add(archiveEntry.getName()));
			} catch (StorageException e) {
				throw new RepositoryException(e);
			}
		}
		return filePaths;
	}


	/** Creates a new S3RepositoryInfo using the connector configuration. */
	public static S3RepositoryInfo createS3RepositoryInfo(ConnectorConfiguration connectorConfiguration) {
		// Both factories return info set up only for a preview, through the shared preview
		// initialization.
		S3RepositoryInfo info = new S3RepositoryInfo();
		initializeRepositoryInfoForPreview(info, connectorConfiguration);
		return info;
	}

	/** Creates a new {@link ArtifactoryRepositoryInfo} using the connector configuration. */
	public static ArtifactoryRepositoryInfo createArtifactoryRepositoryInfo(ConnectorConfiguration connectorConfiguration) {
		ArtifactoryRepositoryInfo info = new ArtifactoryRepositoryInfo();
		initializeRepositoryInfoForPreview(info, connectorConfiguration);
		return info;
	}

}
