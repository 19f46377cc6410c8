package com.melnevo.index.repository.git;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.Iterator;

import org.apache.sshd.common.config.keys.FilePasswordProvider;
import org.apache.sshd.common.keyprovider.KeyIdentityProvider;
import org.apache.sshd.common.session.SessionContext;
import org.apache.sshd.common.util.security.SecurityUtils;
import org.eclipse.jgit.transport.CredentialItem;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.transport.sshd.ServerKeyDatabase;
import org.eclipse.jgit.transport.sshd.SshdSessionFactory;

/**
 * Implementation of {@link SshdSessionFactory} adapted to authenticate with the private key and password supplied by
 * the given credentials provider.
 */
class ApacheMinaSshSessionFactory extends SshdSessionFactory {

	/** URI of requested repository */
	private final URIish uri;

	/** Credentials provider supplying the private key and its password */
	private final GitUtils.MelnevoGitCredentialsProvider credentials;

	ApacheMinaSshSessionFactory(URIish location, GitUtils.MelnevoGitCredentialsProvider credentials) {
		this.uri = location;
		this.credentials = credentials;
	}

	/** Disable reading the global SSH config file */
	@Override
	protected File getSshConfig(File sshDir) {
		// Returning null means no SSH config file is read, so connection settings come only from
		// the URI and from this factory's overrides.
		return null;
	}

	/** Only try publickey authentication. */
	@Override
	protected String getDefaultPreferredAuthentications() {
		return "publickey";
	}

	/**
	 * Uses the default server key database to verify the key the server provides.
	 */
	@Override
	protected ServerKeyDatabase getServerKeyDatabase(File homeDir, File sshDir) {
		return super.getServerKeyDatabase(homeDir, sshDir);
	}

	/** Path does not matter, as we always return an iterator */
	@Override
	protected Iterable<KeyPair> getDefaultKeys(File sshDir) {
		// The SSH directory is ignored. Keys always come from the credentials provider, never from
		// key files on disk.
		return new KeyAuthenticator();
	}

	/** KeyAuthenticator loads the key pair from the credentials provider. */
	private class KeyAuthenticator implements KeyIdentityProvider, Iterable<KeyPair> {

		/**
		 * Not used by {@link KeyIdentityProvider}, but {@link SshdSessionFactory#getDefaultKeys(File)} needs to return
		 * an {@link Iterable}
		 */
		@Override
		public Iterator<KeyPair> iterator() {
			throw new UnsupportedOperationException(
					"The need to implement Iterable<KeyPair> is an left-over of JGit 2.0's API; iterator() has been "
							+ "replaced by loadKeys(..)");
		}

		@Override
		public Iterable<KeyPair> loadKeys(SessionContext session) throws IOException, GeneralSecurityException {
			// getBytes() encodes the key text with the platform default charset.
			InputStream privateKeyInput = new ByteArrayInputStream(
					credentials.getSshPrivateKey().getBytes());
			// The retry index is not used, so every retry asks the credentials provider again for
			// the same URI and gets the same password.
			FilePasswordProvider passwordProvider = (passwordSession, resourceKey, retryIndex) -> {
				CredentialItem.Password passwordStore = new CredentialItem.Password();
				credentials.get(uri, passwordStore);
				return new String(passwordStore.getValue());
			};

			// Every key pair found in the stream is offered for publickey authentication.
			return SecurityUtils.loadKeyPairIdentities(session, null, privateKeyInput, passwordProvider);
		}
	}

}
