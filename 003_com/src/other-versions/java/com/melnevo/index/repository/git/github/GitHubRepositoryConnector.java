/*
 * Builds a Git repository connection to a GitHub repository, authenticated with a GitHub App
 * installation token instead of stored credentials. The client helper gets the repository name
 * from the same step configuration and turns it into a token. The configured repository path is
 * used as the clone URI. Checked failures from token lookup or URI parsing are reported as
 * RepositoryException.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryConnector;

import java.net.URI;
import java.net.URISyntaxException;

import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/** Repository connector for GitHub. */
public class GitHubRepositoryConnector extends GitRepositoryConnector {

	/**
	 * The repository path.
	 */
	@StepParameter("repository-path")
	private String repositoryPath;

	/**
	 * Filled from step parameters such as repository-name. On its first token request it loads the
	 * application settings and looks up the installation for the repository's owner.
	 */
	@StepParameterObject
	private GitHubClientHelper clientHelper = new GitHubClientHelper();

	@Override
	public IRepositoryConnection createConnection(IProfilingMonitor profilingMonitor) throws RepositoryException {
		try {
			// RepositoryException::new makes configuration problems, such as a missing
			// installation or a malformed repository name, surface directly as
			// RepositoryException.
			String installationToken = clientHelper.getInstallationToken(optionIndex,
					accessTokenIndex,
					RepositoryException::new);
			// The path must be a valid URI; otherwise a URISyntaxException is wrapped below.
			URI repositoryUri = new URI(repositoryPath);
			// With installation tokens, GitHub expects "x-access-token" as the HTTPS user name and
			// the token as the password.
			return new GitRepositoryConnection(connectionIdentifier, defaultBranchName, getCodePatternSupport(),
					getTestCodePatternSupport(), startDateOrRevision, endDateOrRevision, branchingEnabled,
					getBranchPatternSupport(), getImportantBranchPatterns(), repositoryUri, "x-access-token",
					installationToken, getWorkingDirectory(), projectId, gitInfoIndex, includeSubModules,
					subModuleRecursionDepth, getPrivateKeyOption());
		}
		catch (StorageException | ServiceCallException | URISyntaxException e) {
			// Storage, service-call and URI errors are wrapped so callers only handle
			// RepositoryException.
			throw new RepositoryException(e);
		}
	}
}
