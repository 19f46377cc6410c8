/*
 * Opens a Git connection to a GitHub repository, authenticated as a GitHub app installation. The
 * step framework builds it through the no-argument constructor and injects the repository path and
 * client helper parameters. It can also be built from a connector descriptor, which supplies the
 * clone URL, the server URL and the repository name. createConnection fetches an installation
 * token and uses it as the password of a GitRepositoryConnection to the repository URI.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryConnector;
import com.melnevo.index.repository.git.GitRepositoryInfoIndex;

import java.net.URI;
import java.net.URISyntaxException;

import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

public class GitHubRepositoryConnector extends GitRepositoryConnector {

	@StepParameter("repository-path")
	private String repositoryPath;

	@StepParameterObject
	private GitHubClientHelper clientHelper = new GitHubClientHelper();

	/**
	 * Used by the step framework, which fills the annotated fields afterwards.
	 */
	public GitHubRepositoryConnector() {
	}

	public GitHubRepositoryConnector(GitHubRepositoryConnectorDescriptor connectorDescriptor,
			GitRepositoryInfoIndex infoIndex, ServerOptionIndex serverOptionIndex,
			GitHubInstallationIndex installationIndex) {
		super(connectorDescriptor, infoIndex, serverOptionIndex);
		this.repositoryPath = connectorDescriptor.getRepositoryUrl();
		// The installation index is handed to the helper so that it can find the app installation
		// when a token is requested.
		this.clientHelper = new GitHubClientHelper(connectorDescriptor.getGitHubServerUrl(),
				connectorDescriptor.getRepositoryName(), installationIndex);
	}

	@Override
	public IRepositoryConnection createConnection(IProfilingMonitor profilingMonitor) throws RepositoryException {
		try {
			String installationToken = clientHelper.getInstallationToken(gitParameters.getServerOptionIndex(),
					gitParameters.getAccessTokenIndex(), RepositoryException::new);
			URI repositoryUri = new URI(repositoryPath);
			// GitHub accepts the username "x-access-token" with an app installation token as
			// password for HTTPS Git access.
			return new GitRepositoryConnection(baseParameters, gitParameters, repositoryUri, "x-access-token",
					installationToken, getPrivateKeyOption());
		} catch (StorageException | ServiceCallException | URISyntaxException e) {
			// Storage, service and URI syntax failures all surface as RepositoryException; for
			// example, a repository path containing a space fails URI parsing.
			throw new RepositoryException(e);
		}
	}
}
