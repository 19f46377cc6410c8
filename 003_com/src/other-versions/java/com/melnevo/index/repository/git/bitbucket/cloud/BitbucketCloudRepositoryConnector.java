/*
 * Builds a git connection for a Bitbucket Cloud repository. The account identifier is unpacked
 * into a repository URL and an installation, and an access token is fetched for that installation.
 * Both are then handed, with the inherited connector settings, to GitRepositoryConnection.
 * Failures from URL parsing, the token service or storage are wrapped in RepositoryException, so
 * callers only have to handle that one type.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryConnector;

import java.net.URISyntaxException;

import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.net.UrlUtils;

/**
 * Connects to a bitbucket cloud repository using the git connector. The
 * {@link #accountIdentifier} is deserialized into the repository URL and the
 * installation whose token is used for authentication.
 */
public class BitbucketCloudRepositoryConnector extends GitRepositoryConnector {

	@StepParameter("repository-name")
	private String repositoryName;

	@Override
	public IRepositoryConnection createConnection(IProfilingMonitor profilingMonitor) throws RepositoryException {
		// The first element of the pair is the repository URL string; the second is the
		// installation whose token authenticates the clone.
		Pair<String, BitbucketCloudInstallationIndex.BitbucketInstallation> account = BitbucketCloudUtils
				.deserializeAccountIdentifier(accountIdentifier);
		try {
			// The token is requested on every createConnection call, so each new connection gets a
			// token read at that moment.
			String accessToken = BitbucketCloudUtils.getInstallationToken(accessTokenIndex, account.getSecond());

			// The URL string is converted to a URI, and the fixed user name "x-token-auth" is
			// passed together with the installation token as the git credentials.
			return new GitRepositoryConnection(connectionIdentifier, defaultBranchName, getCodePatternSupport(),
					getTestCodePatternSupport(), startDateOrRevision, endDateOrRevision, branchingEnabled,
					getBranchPatternSupport(), getImportantBranchPatterns(), UrlUtils.convertUriFromUrl(account.getFirst()),
					"x-token-auth",
					accessToken, getWorkingDirectory(), projectId, gitInfoIndex, includeSubModules, subModuleRecursionDepth,
					getPrivateKeyOption());
		} catch (URISyntaxException | ServiceCallException | StorageException e) {
			throw new RepositoryException(e);
		}
	}
}
