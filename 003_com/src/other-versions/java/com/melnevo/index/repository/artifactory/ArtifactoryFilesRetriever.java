/*
 * Lists the names of the entries inside the newest Artifactory archives of a connector's default
 * branch. fetchFiles builds a client from the credentials and the "Public Context Path" option. It
 * then fills an ArtifactoryRepositoryInfo from the connector options and searches the repository
 * with its name and path patterns. Next it keeps only the default-branch archives that share the
 * latest resolved timestamp. Finally it reads every entry name from each kept archive. The caches
 * attached to the repository info live in in-memory stores, so nothing resolved here outlives the
 * call.
 */
package com.melnevo.index.repository.artifactory;

import com.melnevo.index.repository.IFilesRetriever;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.Pair;

/** Uses the {@link SimpleArtifactoryClient} to list the files contained in archives from Artifactory. */
public class ArtifactoryFilesRetriever implements IFilesRetriever {

	private final ExternalCredentialsIndex externalCredentialsIndex;

	public ArtifactoryFilesRetriever(ExternalCredentialsIndex externalCredentialsIndex) {
		this.externalCredentialsIndex = externalCredentialsIndex;
	}

	@Override
	public Collection<String> fetchFiles(ProjectMetaInfo projectMetaInfo, String username,
			ExternalCredentials credentials, ConnectorConfiguration connectorConfiguration)
			throws RepositoryException, ProjectConfigurationException {
		String publicContextPath = connectorConfiguration.getOptionValue("Public Context Path");
		SimpleArtifactoryClient client = new SimpleArtifactoryClient(credentials.uri, credentials.username,
				credentials.password, publicContextPath);

		ArtifactoryRepositoryInfo info = createArtifactoryRepositoryInfo(connectorConfiguration, credentials);
		// The project configuration is attached only for an existing project; for a new one the
		// info keeps whatever it has without it.
		if (projectMetaInfo.projectExists()) {
			info.setProjectConfiguration(projectMetaInfo.getProjectConfiguration());
		}

		String defaultBranchName = connectorConfiguration.getOptionValue("Default branch name");

		// Search patterns are the comma-split option values. The matching items are then narrowed
		// to one branch and one timestamp before any archive is opened.
		List<SimpleArtifactoryClient.ItemData> archiveFiles = client.findItems(info.repositoryName,
				info.getNameSearchPatterns(), info.getPathSearchPatterns());
		List<String> uniquePathsToArchiveFile = getLatestArchivePathsOnBranch(archiveFiles, info, defaultBranchName,
				connectorConfiguration.getIdentifier());

		return extractFilePathsFromArchives(client, info, uniquePathsToArchiveFile);
	}

	private static List<String> extractFilePathsFromArchives(SimpleArtifactoryClient client,
			ArtifactoryRepositoryInfo info, List<String> uniquePathsToArchiveFile)
			throws RepositoryException, ProjectConfigurationException {
		// Entry names from all archives go into one list in archive order, so a name present in
		// two archives appears twice.
		List<String> filePaths = new ArrayList<>();
		for (String path : uniquePathsToArchiveFile) {
			try {
				client.forEachEntryInArchive(info.repositoryName, path,
						(zis, archiveEntry) -> filePaths.add(archiveEntry.getName()));
			} catch (StorageException e) {
				throw new RepositoryException(e);
			}
		}

		return filePaths;
	}

	/**
	 * Retrieves paths to packages which correspond to the default branch name. Of these, only those with the latest
	 * resolved timestamp are used.
	 */
	private static List<String> getLatestArchivePathsOnBranch(List<SimpleArtifactoryClient.ItemData> archiveFiles,
			ArtifactoryRepositoryInfo info, String defaultBranchName, String repositoryIdentifier)
			throws RepositoryException {
		// The resolver is created from the connector identifier and reused for every item in the
		// loop.
		IArtifactoryTimestampResolver timestampResolver = info.createTimestampResolver(repositoryIdentifier);
		List<String> archivePaths = new ArrayList<>();
		// Starting at 0 means an archive with timestamp 0 is still kept, while any negative
		// timestamp is skipped. For timestamps 5, 3, 5, 7 the list goes [a], unchanged, [a, c],
		// then [d].
		long latestTimestamp = 0;
		for (SimpleArtifactoryClient.ItemData archiveFile : archiveFiles) {
			String fullPath = archiveFile.getFullPath();

			// An item whose branch cannot be determined from its path is ignored rather than
			// treated as the default branch.
			Optional<String> pathBranch = info.determineBranchName(fullPath, defaultBranchName);
			if (pathBranch.isEmpty()) {
				continue;
			}
			if (pathBranch.get().equals(defaultBranchName)) {

				Optional<Pair<String, CommitDescriptor>> revisionAndTimestamp = timestampResolver
						.resolveRevisionAndTimestamp(archiveFile, pathBranch.get());
				// Archives whose revision and timestamp cannot be resolved are dropped without
				// failing the search.
				if (revisionAndTimestamp.isEmpty()) {
					continue;
				}
				long currentTimestamp = revisionAndTimestamp.get().getSecond().getTimestamp();
				if (currentTimestamp < latestTimestamp) {
					continue;
				}
				// Only a strictly newer timestamp discards the earlier paths. Equal timestamps
				// accumulate, so several archives can be returned.
				if (currentTimestamp > latestTimestamp) {
					archivePaths.clear();
					latestTimestamp = currentTimestamp;
				}
				archivePaths.add(fullPath);
			}
		}
		return archivePaths;
	}

	private ArtifactoryRepositoryInfo createArtifactoryRepositoryInfo(ConnectorConfiguration connectorConfiguration,
			ExternalCredentials credentials) {
		ArtifactoryRepositoryInfo info = new ArtifactoryRepositoryInfo();
		// The connector options and patterns are set before completeInfo, which receives the path
		// suffix and the credentials index.
		initializeRepositoryInfoFromConnectorOptions(info, connectorConfiguration);
		addNameAndPathSearchPatterns(info, connectorConfiguration);
		String pathSuffix = connectorConfiguration.getOptionValue("Path suffix");
		info.completeInfo(credentials, pathSuffix, externalCredentialsIndex);
		// Extraction failures are ignored. The per-call in-memory indexes below give the info
		// somewhere to cache commit trees, archive data and commit resolutions.
		info.ignoreExtractionFailures = true;
		info.foreignCommitTreeIndex = new CommitTreeIndex(new InMemoryStore());
		info.archiveIndex = new ArtifactoryArchiveIndex(new InMemoryStore());
		info.artifactoryCommitResolutionCacheIndex = new ArtifactoryCommitResolutionCacheIndex(new InMemoryStore());
		return info;
	}

	private static void initializeRepositoryInfoFromConnectorOptions(ArtifactoryRepositoryInfo info,
			ConnectorConfiguration connectorConfiguration) {

		info.repositoryName = connectorConfiguration.getOptionValue("Repository");
		info.branchExtractionPattern = connectorConfiguration
				.getOptionValue("Branch Extraction Pattern");
		info.timestampExtractionPattern = connectorConfiguration
				.getOptionValue("Timestamp Extraction Pattern");
		info.timestampInterpretation = connectorConfiguration
				.getOptionValue("Timestamp Interpretation");
		info.prefixExtractionPattern = connectorConfiguration
				.getOptionValue("Prefix Extraction Pattern");
	}

	private static void addNameAndPathSearchPatterns(ArtifactoryRepositoryInfo info,
			ConnectorConfiguration connectorConfiguration) {
		String nameSearchPattern = connectorConfiguration
				.getOptionValue("Name Search Pattern");
		String pathSearchPattern = connectorConfiguration
				.getOptionValue("Path Search Pattern");

		// split(",") does not trim, so spaces around commas stay part of each pattern. A value
		// without commas yields a single pattern.
		info.nameSearchPatterns.addAll(Arrays.asList(nameSearchPattern.split(",")));
		info.pathSearchPatterns.addAll(Arrays.asList(pathSearchPattern.split(",")));
	}
}
