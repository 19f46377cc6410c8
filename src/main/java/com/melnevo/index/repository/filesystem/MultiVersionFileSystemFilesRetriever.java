package com.melnevo.index.repository.filesystem;

import com.melnevo.index.repository.filesystem.multiversion.MultiVersionFileSystemCommit;
import com.melnevo.index.repository.filesystem.multiversion.MultiVersionFileSystemRepositoryConnectorDescriptor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Files retriever for multi-version file system connectors: lists the files of the latest revision directory of the
 * default branch (each sub directory of the input directory is one revision, named {@code [<branch>:]<timestamp>}).
 */
public class MultiVersionFileSystemFilesRetriever extends FileSystemFilesRetriever {

	/** Constructor. */
	public MultiVersionFileSystemFilesRetriever(ServerOptionIndex serverOptionIndex) {
		super(serverOptionIndex);
	}

	/**
	 * Returns the latest revision directory of the default branch, or an empty optional if the input directory holds
	 * no revision of it.
	 */
	@Override
	protected Optional<String> getInputDirectory(ConnectorConfiguration connectorConfiguration)
			throws RepositoryException {
		// The option is looked up by its literal name. It must stay equal to
		// FileSystemRepositoryConnectorDescriptorBase.INPUT_DIRECTORY_OPTION.
		String inputDirectory = connectorConfiguration.getOptionValue("Input directory");
		if (StringUtils.isEmpty(inputDirectory)) {
			return Optional.empty();
		}
		String defaultBranchName = getDefaultBranchName(connectorConfiguration);
		File baseDirectory = new File(inputDirectory);
		MultiVersionFileSystemCommit latestCommit = null;
		// Only revisions of the default branch count. The strict comparison means that when
		// timestamps are equal, the first one in listing order wins.
		for (MultiVersionFileSystemCommit commit : readCommits(baseDirectory, defaultBranchName)) {
			if (commit.getBranchName().equals(defaultBranchName)
					&& (latestCommit == null || commit.getTimestamp() > latestCommit.getTimestamp())) {
				latestCommit = commit;
			}
		}
		// This is also empty when the input directory holds revisions of other branches only.
		if (latestCommit == null) {
			return Optional.empty();
		}
		// The result is resolved against the base directory. For example, base "/data/repo" and
		// directory "release:200" give "/data/repo/release:200". A relative input directory gives
		// a relative path.
		return Optional.of(new File(baseDirectory, latestCommit.getDirectoryName()).getPath());
	}

	/** Returns the configured default branch name, or the file system connectors' default. */
	static String getDefaultBranchName(ConnectorConfiguration connectorConfiguration) {
		String defaultBranchName = connectorConfiguration.getOptionValue("Default branch name");
		// An unset or empty option falls back to "default", the same name the descriptor base
		// uses.
		if (StringUtils.isEmpty(defaultBranchName)) {
			return FileSystemRepositoryConnectorDescriptorBase.DEFAULT_BRANCH_NAME;
		}
		return defaultBranchName;
	}

	/** Parses the revision directories of the base directory into commits. */
	static List<MultiVersionFileSystemCommit> readCommits(File baseDirectory, String defaultBranchName)
			throws RepositoryException {
		// Commits keep the order returned by getRevisionDirectoryNames, which decides ties in the
		// latest-revision search.
		List<MultiVersionFileSystemCommit> commits = new ArrayList<>();
		for (String directoryName : MultiVersionFileSystemRepositoryConnectorDescriptor
				.getRevisionDirectoryNames(baseDirectory)) {
			// Every listed directory becomes a commit. The default branch name is passed along
			// with the directory name.
			commits.add(new MultiVersionFileSystemCommit(directoryName, defaultBranchName));
		}
		return commits;
	}
}
