/*
 * Opens a Git connection to a Bitbucket Cloud repository using an app installation token as the
 * password. The inherited account identifier is decoded into a clone URL and an installation, a
 * token is fetched for that installation, and both go into a GitRepositoryConnection together with
 * the inherited branch, revision, sub-module and working directory settings.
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
 * Repository connector which uses webservices to retrieve needed password for a {@link GitRepositoryConnection}.
 */
public class BitbucketCloudRepositoryConnector extends GitRepositoryConnector {

	/** The repository name, like <tt>myorg/myrepo</tt>. */
	@StepParameter("repository-name")
	private String repositoryName;

	@Override
	public IRepositoryConnection createConnection(IProfilingMonitor profilingMonitor) throws RepositoryException {
		// The first part of the pair is the clone URL string and the second the installation whose
		// token is fetched.
		Pair<String, BitbucketCloudInstallationIndex.BitbucketInstallation> account = BitbucketCloudUtils
				.deserializeAccountIdentifier(accountIdentifier);
		try {
			// The token becomes the password, paired below with the fixed user name x-token-auth.
			String accessToken = BitbucketCloudUtils.getInstallationToken(accessTokenIndex,
					account.getSecond());

			// The clone URL string is converted to a URI here, so a malformed URL ends in the
			// URISyntaxException branch.
			return new GitRepositoryConnection(connectionIdentifier, defaultBranchName, getCodePatternSupport(),
					getTestCodePatternSupport(), startDateOrRevision, endDateOrRevision, branchingEnabled,
					getBranchPatternSupport(), UrlUtils.convertUriFromUrl(account.getFirst()), "x-token-auth",
					accessToken, getWorkingDirectory(), projectId, gitInfoIndex, includeSubModules,
					subModuleRecursionDepth, getPrivateKeyOption());
		} catch (URISyntaxException | ServiceCallException | StorageException e) {
			// URI, service and storage failures all reach the caller as a RepositoryException.
			throw new RepositoryException(e);
		}
	}

}
