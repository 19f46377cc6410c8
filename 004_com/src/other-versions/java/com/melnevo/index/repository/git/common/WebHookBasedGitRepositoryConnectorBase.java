package com.melnevo.index.repository.git.common;

import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryConnector;
import com.melnevo.index.repository.git.GitRepositoryInfoIndex;

import java.net.URI;
import java.net.URISyntaxException;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;

/**
 * Base class for web hook based {@link GitRepositoryConnector}s whose repository is given by a name and a path.
 */
public abstract class WebHookBasedGitRepositoryConnectorBase extends GitRepositoryConnector {

	/**
	 * The human-readable name of the external repository.
	 */
	@StepParameter("repository-name")
	private String repositoryName;

	/**
	 * The path part of the repository location.
	 */
	@StepParameter("repository-path")
	private String repositoryPath;

	/** The credentials obtained when the connection is created. */
	private ExternalCredentials externalAccountCredentials;

	/** Constructor for the engine */
	public WebHookBasedGitRepositoryConnectorBase() {
		super();
	}

	/**
	 * Copies name and URL from the descriptor into the step parameters; the repository URL becomes
	 * the repository path.
	 */
	public WebHookBasedGitRepositoryConnectorBase(
			WebHookBasedGitRepositoryConnectorDescriptorBase connectorDescriptor, GitRepositoryInfoIndex infoIndex,
			ServerOptionIndex systemSettingsIndex, IBranchingLayer branchPointerIndexBranchingLayer) {
		super(connectorDescriptor, infoIndex, systemSettingsIndex, branchPointerIndexBranchingLayer);
		repositoryName = connectorDescriptor.getRepositoryName();
		repositoryPath = connectorDescriptor.getRepositoryUrl();
	}

	@Override
	public IRepositoryConnection createConnection(IProfilingMonitor profilingMonitor)
			throws RepositoryException {
		// The credentials are fetched on each connection and kept so getExternalAccountCredentials
		// returns those of the latest connection.
		externalAccountCredentials = getExternalCredentials();
		URI repositoryUri;
		try {
			// The stored repository path must be a syntactically valid URI; a malformed one fails
			// as a RepositoryException.
			repositoryUri = new URI(repositoryPath);
		} catch (URISyntaxException e) {
			throw new RepositoryException(e);
		}
		return new GitRepositoryConnection(baseParameters, getImportantBranchPatterns(), repositoryUri,
				getUsername(), externalAccountCredentials.password,
				getRepositoryCloneDirectory(), projectId, gitInfoIndex,
				postponedRollbackIndex, openBranchPointerIndex(), includeSubModules, subModuleRecursionDepth,
				getPrivateKeyOption());
	}

	/**
	 * Returns the user name used to authenticate at the repository.
	 */
	protected abstract String getUsername();

	/** Returns the full credentials object that represents the account. */
	protected ExternalCredentials getExternalAccountCredentials() {
		// Null until createConnection has run at least once.
		return externalAccountCredentials;
	}
}
