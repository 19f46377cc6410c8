package com.melnevo.index.repository.git.common;

import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryConnector;

import java.net.URI;
import java.net.URISyntaxException;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.shared.RepositoryException;

/** Base class for web hook based git repository connectors. */
public abstract class WebHookBasedGitRepositoryConnectorBase extends GitRepositoryConnector {

	/** Under which name the repository is analyzed. */
	@StepParameter("repository-name")
	private String repositoryName;

	/** URL to the repository. */
	@StepParameter("repository-path")
	private String repositoryPath;

	/** The external (user based) credentials for the repository. */
	private ExternalCredentials externalAccountCredentials;

	@Override
	public IRepositoryConnection createConnection(IProfilingMonitor profilingMonitor)
			throws RepositoryException {
		// Stored in a field so that subclasses can read the credentials through
		// getExternalAccountCredentials() once a connection has been created; before that, the
		// field is null.
		externalAccountCredentials = getExternalCredentials();

		URI repositoryUri;
		try {
			// A malformed repository path is reported as a RepositoryException rather than a
			// URISyntaxException.
			repositoryUri = new URI(repositoryPath);
		} catch (URISyntaxException e) {
			throw new RepositoryException(e);
		}

		return new GitRepositoryConnection(connectionIdentifier, defaultBranchName, getCodePatternSupport(),
				getTestCodePatternSupport(), startDateOrRevision, endDateOrRevision, branchingEnabled,
				getBranchPatternSupport(), getImportantBranchPatterns(), repositoryUri, getUsername(),
				externalAccountCredentials.password, getWorkingDirectory(), projectId, gitInfoIndex,
				includeSubModules, subModuleRecursionDepth, getPrivateKeyOption());
	}

	/** Returns the external account credentials. */
	protected ExternalCredentials getExternalAccountCredentials() {
		return externalAccountCredentials;
	}

	/** Returns the user name for the repository. */
	protected abstract String getUsername();
}
