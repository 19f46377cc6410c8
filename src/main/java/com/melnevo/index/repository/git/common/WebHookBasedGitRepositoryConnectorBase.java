/*
 * A git connector base that gets its repository name and URL either from step parameters or from a
 * descriptor. createConnection fetches external credentials, parses the stored URL into a URI and
 * builds a GitRepositoryConnection. Subclasses supply the username. The credentials are cached in
 * a field, so getExternalAccountCredentials returns null until createConnection has run.
 */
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

/**
 * Base class for webhook based git connectors.
 */
public abstract class WebHookBasedGitRepositoryConnectorBase extends GitRepositoryConnector {

	@StepParameter("repository-name")
	private String repositoryName;

	@StepParameter("repository-path")
	private String repositoryPath;

	private ExternalCredentials externalAccountCredentials;

	/** Constructor */
	public WebHookBasedGitRepositoryConnectorBase() {
		// default constructor.
	}

	/** Constructor */
	public WebHookBasedGitRepositoryConnectorBase(WebHookBasedGitRepositoryConnectorDescriptorBase connectorDescriptor,
			GitRepositoryInfoIndex infoIndex, ServerOptionIndex serverOptionIndex) {
		super(connectorDescriptor, infoIndex, serverOptionIndex);
		// repositoryPath holds the descriptor's repository URL, not a file-system path;
		// createConnection parses it as a URI.
		repositoryName = connectorDescriptor.getRepositoryName();
		repositoryPath = connectorDescriptor.getRepositoryUrl();
	}

	@Override
	public IRepositoryConnection createConnection(IProfilingMonitor profilingMonitor) throws RepositoryException {
		// The fetched credentials are kept in the field so subclasses can read them later through
		// getExternalAccountCredentials.
		externalAccountCredentials = getExternalCredentials();
		URI repositoryUri;
		try {
			repositoryUri = new URI(repositoryPath);
		} catch (URISyntaxException e) {
			// A malformed repository URL is wrapped in a RepositoryException, so callers handle
			// one exception type.
			throw new RepositoryException(e);
		}

		// The password comes from the credentials just fetched, while the username comes from the
		// subclass.
		return new GitRepositoryConnection(baseParameters, gitParameters, repositoryUri, getUsername(),
				externalAccountCredentials.password, getPrivateKeyOption());
	}

	/**
	 * Returns the external account credentials.
	 */
	protected ExternalCredentials getExternalAccountCredentials() {
		return externalAccountCredentials;
	}

	/** Returns the username */
	protected abstract String getUsername();

}
