/*
 * Lists the entry names inside the newest archives on the default branch of an Artifactory
 * repository. fetchFiles builds a client and repository info from connector options and searches
 * the repository with the name and path patterns. It keeps only default-branch archives that share
 * the highest resolved timestamp, then opens each of them and collects its zip entry names. The
 * repository info is filled in a fixed order: general options, search patterns, completeInfo with
 * the path suffix and credentials index, and then new in-memory indexes.
 */
package com.melnevo.index.repository.artifactory;

import com.melnevo.index.repository.IFilesRetriever;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.Pair;

public class ArtifactoryFilesRetriever implements IFilesRetriever {

	/**
	 * Passed to completeInfo each time repository info is built for a fetch.
	 */
	private final ExternalCredentialsIndex externalCredentialsIndex;

	public ArtifactoryFilesRetriever(ExternalCredentialsIndex externalCredentialsIndex) {
		this.externalCredentialsIndex = externalCredentialsIndex;
	}

	@Override
	public Collection<String> fetchFiles(boolean projectExists, String username, ExternalCredentials credentials,
										 ConnectorConfiguration connectorConfiguration, String projectId) throws RepositoryException, ProjectConfigurationException {

		// The client gets this context path together with the URI, username and password taken
		// from the credentials.
		String publicContextPath = connectorConfiguration.getOptionValue("Public Context Path");
		SimpleArtifactoryClient client = new SimpleArtifactoryClient(credentials.uri, credentials.username,
				credentials.password, publicContextPath);

		ArtifactoryRepositoryInfo info = createArtifactoryRepositoryInfo(connectorConfiguration, credentials);

		String defaultBranchName = connectorConfiguration.getOptionValue("Default branch name");

		// The search is limited to the configured repository and uses the comma-split name and
		// path patterns gathered in addNameAndPathSearchPatterns.
		List<SimpleArtifactoryClient.ItemData> archiveFiles = client.findItems(info.repositoryName, info.getNameSearchPatterns(),	info.getPathSearchPatterns());

		// Can be empty when no match lies on the default branch or no timestamp resolves, and then
		// the returned collection is empty too.
		List<String> archivePaths = getLatestArchivePathsOnBranch(archiveFiles, info, defaultBranchName);

		return extractFilePathsFromArchives(client, info, archivePaths);
	}

	private static List<String> extractFilePathsFromArchives(SimpleArtifactoryClient client,
															 ArtifactoryRepositoryInfo info, List<String> archivePaths) throws RepositoryException, ProjectConfigurationException {
		List<String> filePaths = new ArrayList<>();
		// Entry names are appended archive by archive, and names repeated across archives are
		// kept. A StorageException from any archive ends the whole fetch as a RepositoryException,
		// and the names already gathered are discarded.
		for (String path : archivePaths) {
			try {
				client.forEachZipEntryInArchive(info.repositoryName, path, (ZipArchiveInputStream zipInputStream, ArchiveEntry zipEntry) ->
						filePaths.add(zipEntry.getName())
				);
			}
			catch (StorageException e) {
				throw new RepositoryException(e);
			}
		}
		return filePaths;
	}

	private static List<String> getLatestArchivePathsOnBranch(List<SimpleArtifactoryClient.ItemData> archiveFiles, ArtifactoryRepositoryInfo info, String defaultBranchName) throws RepositoryException {
		IArtifactoryTimestampResolver timestampResolver = info.createTimestampResolver();

		List<String> archivePaths = new ArrayList<>();
		// Because the maximum starts at 0, archives with negative timestamps are never kept, while
		// a timestamp of exactly 0 is kept. Example: timestamps 5, 9, 9, 3 give [a], then the 9
		// clears the list to [b], the next 9 makes it [b, c], and the 3 is skipped. Every archive
		// tied at the maximum survives.
		long latestTimestamp = 0;
		for (SimpleArtifactoryClient.ItemData archiveFile : archiveFiles) {
			String fullPath = archiveFile.getFullPath();
			// The default branch name is passed as the fallback. Only paths that resolve to that
			// same name are considered, and all other branches are ignored.
			Optional<String> pathBranch = info.determineBranchName(fullPath, defaultBranchName);
			if (pathBranch.isPresent() && pathBranch.get().equals(defaultBranchName)) {
				Optional<Pair<String, Long>> revisionAndTimestamp = timestampResolver
						.resolveRevisionAndTimestamp(archiveFile, pathBranch.get());
				// An archive with no resolvable revision and timestamp is skipped rather than
				// failing the fetch.
				if (!revisionAndTimestamp.isPresent()) {
					continue;
				}
				long currentTimestamp = revisionAndTimestamp.get().getSecond();
				if (currentTimestamp < latestTimestamp) {
					continue;
				}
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
	 * Creates the repository information from the connector configuration options.
	 */
	private ArtifactoryRepositoryInfo createArtifactoryRepositoryInfo(ConnectorConfiguration connectorConfiguration,
																	  ExternalCredentials credentials) {
		ArtifactoryRepositoryInfo info = new ArtifactoryRepositoryInfo();

		initializeRepositoryInfoFromConnectorOptions(info, connectorConfiguration);
		addNameAndPathSearchPatterns(info, connectorConfiguration);
		String pathSuffix = connectorConfiguration.getOptionValue("Path suffix");
		info.completeInfo(credentials, pathSuffix, externalCredentialsIndex);

		info.ignoreExtractionFailures = true;

		// A fresh in-memory store backs each index, so nothing recorded in them carries over from
		// one fetch call to the next.
		info.foreignCommitTreeIndex = new CommitTreeIndex(new InMemoryStore());
		info.archiveIndex = new ArtifactoryArchiveIndex(new InMemoryStore());
		info.timestampResolutionCacheIndex = new TimestampResolutionCacheIndex(new InMemoryStore());
		return info;
	}

	/** Initialize the general repository information from connector options. */
	private static void initializeRepositoryInfoFromConnectorOptions(ArtifactoryRepositoryInfo info,
																	 ConnectorConfiguration connectorConfiguration) {
		info.repositoryName = connectorConfiguration.getOptionValue("Repository");
		info.branchExtractionPattern = connectorConfiguration.getOptionValue("Branch Extraction Pattern");
		info.timestampExtractionPattern = connectorConfiguration.getOptionValue("Timestamp Extraction Pattern");
		info.timestampInterpretation = connectorConfiguration.getOptionValue("Timestamp Interpretation");
		info.prefixExtractionPattern = connectorConfiguration.getOptionValue("Prefix Extraction Pattern");
	}

	/** Adds the name and path search patterns to the local information from connector options. */
	private static void addNameAndPathSearchPatterns(ArtifactoryRepositoryInfo info,
		ConnectorConfiguration connectorConfiguration) {
		String nameSearchPattern = connectorConfiguration.getOptionValue("Name Search Pattern");
		String pathSearchPattern = connectorConfiguration.getOptionValue("Path Search Pattern");
		// String.split drops trailing empty pieces but keeps spaces around commas, so "a, b"
		// yields "a" and " b". An option with no comma yields one pattern.
		for (String pattern : nameSearchPattern.split(",")) {
			info.nameSearchPatterns.add(pattern);
		}
		for (String pattern : pathSearchPattern.split(",")) {
			info.pathSearchPatterns.add(pattern);
		}
	}
}
