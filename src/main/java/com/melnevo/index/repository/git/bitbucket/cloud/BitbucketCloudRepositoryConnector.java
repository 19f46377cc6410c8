package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryConnector;
import com.melnevo.index.repository.git.GitRepositoryInfoIndex;

import java.net.URISyntaxException;

import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.net.UrlUtils;

/**
 * Wraps a git repository connector to authenticate with Bitbucket app credentials. The connection uses git over https
 * with an installation token of the Bitbucket app.
 */
public class BitbucketCloudRepositoryConnector extends GitRepositoryConnector {

	/** Name of the repository. */
	@StepParameter("repository-name")
	private String repositoryName;

	/**
	 * Empty constructor, present to allow for framework-internal deserialization.
	 */
	public BitbucketCloudRepositoryConnector() {
		// Present for deserialization only.
	}

	/**
	 * Connector that uses git over https for the connection and the Bitbucket conventions to authenticate.
	 *
	 * @param connectorDescriptor build engine specified descriptor
	 * @param infoIndex           information about the repository
	 * @param serverOptionIndex   information about specified server options
	 */
	public BitbucketCloudRepositoryConnector(BitbucketCloudRepositoryConnectorDescriptor connectorDescriptor,
			GitRepositoryInfoIndex infoIndex, ServerOptionIndex serverOptionIndex) {
		super(connectorDescriptor, infoIndex, serverOptionIndex);
		// Copied into the step parameter field so the name survives serialization of the
		// connector.
		repositoryName = connectorDescriptor.getRepositoryName();
	}

	/** {@inheritDoc} */
	@Override
	public IRepositoryConnection createConnection(IProfilingMonitor profilingMonitor) throws RepositoryException {
		// The account identifier encodes the clone URL together with the installation whose
		// credentials are used to fetch a token.
		Pair<String, BitbucketCloudInstallationIndex.BitbucketInstallation> account = BitbucketCloudUtils
				.deserializeAccountIdentifier(accountIdentifier);

		try {
			// A token is fetched on each connection, so git always authenticates with a current
			// installation token rather than a stored password.
			String accessToken = BitbucketCloudUtils.getInstallationToken(gitParameters.getAccessTokenIndex(), account.getSecond());
			// "x-token-auth" is the fixed user name Bitbucket expects when the password is an
			// access token.
			return new GitRepositoryConnection(baseParameters, gitParameters,
					UrlUtils.convertUriFromUrl(account.getFirst()), "x-token-auth", accessToken, getPrivateKeyOption());
		} catch (URISyntaxException | ServiceCallException | StorageException e) {
			// Any failure in URL parsing, the token request or storage access is surfaced as a
			// RepositoryException, so callers handle only one type.
			throw new RepositoryException(e);
		}
	}

}
