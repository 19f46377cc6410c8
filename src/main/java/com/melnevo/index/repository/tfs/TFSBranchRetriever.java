/*
 * Lists the branch names that a TFS (TFVC) connector configuration offers, sorted by name. Without
 * branch analysis the only name is the configured default branch, or a fixed fallback when none is
 * set. With branch analysis the path suffix must be set, and the names are read from the server
 * through a connection that is opened and closed within each call.
 */
package com.melnevo.index.repository.tfs;

import com.melnevo.core.tfs.TfsConnection;
import com.melnevo.index.repository.IBranchRetriever;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.CollectionOptionDescriptorBase;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Branch retriever for TFS (TFVC) repositories: with branch analysis, the branches are the folders directly below the
 * branch lookup paths (below the path suffix); without it, there is only the default branch.
 */
public class TFSBranchRetriever implements IBranchRetriever {

	@Override
	public Set<String> fetchBranches(boolean projectExists, String username, ExternalCredentials credentials,
			ConnectorConfiguration connectorConfiguration) throws RepositoryException, ProjectConfigurationException {
		// A TreeSet keeps the names sorted and merges a name that is found in several lookup
		// folders into one entry.
		Set<String> branches = new TreeSet<>();
		String defaultBranchName = connectorConfiguration.getOptionValue("Default branch name");
		if (StringUtils.isEmpty(defaultBranchName)) {
			defaultBranchName = TfsRepositoryConnectorDescriptor.DEFAULT_BRANCH_NAME_FOR_NON_BRANCHED_MODE;
		}
		// parseBoolean yields false for a missing option or any text other than "true" (in any
		// case), so such configurations list only the default branch.
		if (!Boolean.parseBoolean(connectorConfiguration.getOptionValue("Enable branch analysis"))) {
			branches.add(defaultBranchName);
			return branches;
		}

		String projectPath = connectorConfiguration.getOptionValue("Path suffix");
		if (StringUtils.isEmpty(projectPath)) {
			throw new ProjectConfigurationException("No path suffix (project path) configured for the TFS connector");
		}
		// An empty lookup list makes listBranchNames search the project folder itself.
		List<String> branchLookupPaths = CollectionOptionDescriptorBase
				.parseStringToListOfStrings(connectorConfiguration.getOptionValue(
						TfsRepositoryConnectorDescriptor.BRANCH_LOOKUP_PATHS_OPTION));
		// The connection lives for this call only and is closed by try-with-resources; the catch
		// also covers runtime failures while opening it.
		try (TfsConnection connection = new TfsConnection(credentials)) {
			branches.addAll(TfsRepositoryUtils.listBranchNames(projectPath, branchLookupPaths,
					connection.getVersionControlClient()));
		} catch (RuntimeException e) {
			throw new RepositoryException("Could not list the branches of " + credentials.uri + " " + projectPath
					+ ": " + e.getMessage(), e);
		}
		return branches;
	}
}
