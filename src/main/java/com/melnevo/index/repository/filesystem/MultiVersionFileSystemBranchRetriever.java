package com.melnevo.index.repository.filesystem;

import com.melnevo.index.repository.IBranchRetriever;
import com.melnevo.index.repository.filesystem.multiversion.MultiVersionFileSystemCommit;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Branch retriever for multi-version file system connectors: the branches are those named by the revision directories
 * ({@code [<branch>:]<timestamp>}) of the input directory; the default branch is always one of them.
 */
public class MultiVersionFileSystemBranchRetriever implements IBranchRetriever {

	@Override
	public Set<String> fetchBranches(boolean projectExists, String username, ExternalCredentials credentials,
			ConnectorConfiguration connectorConfiguration) throws RepositoryException {
		String defaultBranchName = MultiVersionFileSystemFilesRetriever.getDefaultBranchName(connectorConfiguration);
		// A TreeSet keeps the names sorted and drops duplicates. The default branch is added
		// first, so it is listed even if no revision directory names it.
		Set<String> branches = new TreeSet<>();
		branches.add(defaultBranchName);
		String inputDirectory = connectorConfiguration.getOptionValue("Input directory");
		// Without an input directory, only the default branch is returned and the disk is not
		// read.
		if (StringUtils.isEmpty(inputDirectory)) {
			return branches;
		}
		for (MultiVersionFileSystemCommit commit : MultiVersionFileSystemFilesRetriever
				.readCommits(new File(inputDirectory), defaultBranchName)) {
			branches.add(commit.getBranchName());
		}
		return branches;
	}
}
