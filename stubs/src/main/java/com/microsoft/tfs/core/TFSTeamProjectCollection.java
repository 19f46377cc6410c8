// Stand-in for the vendor library TFS SDK for Java's com.microsoft.tfs.core.TFSTeamProjectCollection (not served by any registry): only the members this program calls.
package com.microsoft.tfs.core;

import java.net.URI;

import com.microsoft.tfs.core.clients.versioncontrol.VersionControlClient;
import com.microsoft.tfs.core.exceptions.TECoreException;
import com.microsoft.tfs.core.httpclient.Credentials;

/**
 * A connection to a project collection of a TFS (Azure DevOps TFVC) server. The TFS SDK's runtime is not part of this
 * installation, so connecting fails.
 */
public class TFSTeamProjectCollection implements AutoCloseable {

	/** Connects to the collection at the URI. */
	public TFSTeamProjectCollection(URI collectionUri, Credentials credentials) {
		throw new TECoreException("The TFS SDK runtime is not available in this installation (cannot connect to "
				+ collectionUri + ")");
	}

	/** Returns the client of the version control (TFVC) of the collection. */
	public VersionControlClient getVersionControlClient() {
		throw new TECoreException("The TFS SDK runtime is not available in this installation");
	}

	/** Closes the connection. */
	@Override
	public void close() {
		// nothing is open
	}
}
