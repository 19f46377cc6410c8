// Stand-in for the vendor library TFS SDK for Java's com.microsoft.tfs.core.TFSTeamProjectCollection (not served by any registry): only the members this program calls.
package com.microsoft.tfs.core;

import java.net.URI;

import com.microsoft.tfs.core.clients.versioncontrol.RestVersionControlClient;
import com.microsoft.tfs.core.clients.versioncontrol.VersionControlClient;
import com.microsoft.tfs.core.exceptions.TECoreException;
import com.microsoft.tfs.core.httpclient.Credentials;
import com.microsoft.tfs.core.httpclient.UsernamePasswordCredentials;

/**
 * A connection to a project collection of a TFS (Azure DevOps TFVC) server, reached over its REST API with the user name
 * and password (or personal access token) of the credentials.
 */
public class TFSTeamProjectCollection implements AutoCloseable {

	/** The client of the version control. */
	private final RestVersionControlClient versionControlClient;

	/**
	 * Connects to the collection at the URI; fails with a {@link TECoreException} if it cannot be reached or refuses
	 * the credentials.
	 */
	public TFSTeamProjectCollection(URI collectionUri, Credentials credentials) {
		// Credentials other than a user name and password fail here with a ClassCastException; the
		// SDK also accepts other kinds.
		UsernamePasswordCredentials usernamePassword = (UsernamePasswordCredentials) credentials;
		versionControlClient = new RestVersionControlClient(collectionUri, usernamePassword.getUsername(),
				usernamePassword.getPassword());
		versionControlClient.connect();
	}

	/** Returns the client of the version control (TFVC) of the collection. */
	public VersionControlClient getVersionControlClient() {
		return versionControlClient;
	}

	/** Closes the connection. */
	@Override
	public void close() {
		// nothing is open
	}
}
