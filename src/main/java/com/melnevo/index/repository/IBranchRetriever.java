package com.melnevo.index.repository;

import java.util.Set;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.shared.RepositoryException;

/** Retrieves the names of the branches of a repository. */
public interface IBranchRetriever {

	/**
	 * Returns the names of the branches of the repository that the credentials and the connector configuration
	 * describe.
	 *
	 * @param projectExists
	 *            whether the project of the connector exists already.
	 * @param username
	 *            the name of the user asking for the branches.
	 */
	Set<String> fetchBranches(boolean projectExists, String username, ExternalCredentials credentials,
			ConnectorConfiguration connectorConfiguration) throws RepositoryException, ProjectConfigurationException;
}
