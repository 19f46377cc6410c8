/*
 * Connector model for Bitbucket Server built on the web-hook-based Git connector base. The
 * descriptor, repository info index and server option index go straight to the base constructor.
 * The only behavior added is taking the username from the external account credentials.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.index.repository.git.GitRepositoryInfoIndex;
import com.melnevo.index.repository.git.common.WebHookBasedGitRepositoryConnectorBase;

import org.solmerio.engine.index.option.ServerOptionIndex;

/**
 * Repository connector model for the BitBucket on-premise web hook based repository connector.
 */
public class BitbucketServerRepositoryConnector extends WebHookBasedGitRepositoryConnectorBase {

	/**
	 * Default constructor.
	 */
	public BitbucketServerRepositoryConnector() {
	}

	/** Constructor. */
	public BitbucketServerRepositoryConnector(BitbucketServerRepositoryConnectorDescriptor connectorDescriptor,
											  GitRepositoryInfoIndex infoIndex, ServerOptionIndex serverOptionIndex) {
		super(connectorDescriptor, infoIndex, serverOptionIndex);
	}

	/** {@inheritDoc} */
	@Override
	protected String getUsername() {
		// Uses the username of the external account credentials.
		return getExternalAccountCredentials().username;
	}

}
