// Stand-in for the host engine's com.melnevo.core.tfs.TfsConnection (not part of this program): only the members this program calls.
package com.melnevo.core.tfs;

import java.net.URI;

import com.microsoft.tfs.core.TFSTeamProjectCollection;
import com.microsoft.tfs.core.clients.versioncontrol.VersionControlClient;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemSet;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.RecursionType;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.LatestVersionSpec;
import com.microsoft.tfs.core.httpclient.Credentials;
import com.microsoft.tfs.core.httpclient.UsernamePasswordCredentials;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;

/** A connection to a TFS (Azure DevOps TFVC) project collection through the TFS SDK. */
public class TfsConnection implements AutoCloseable {

	/** The connection to the collection. */
	private final TFSTeamProjectCollection collection;

	/** Connects to the collection at the credentials' URI with their user name and password. */
	public TfsConnection(ExternalCredentials credentials) {
		this(URI.create(credentials.uri), new UsernamePasswordCredentials(credentials.username, credentials.password));
	}

	/** Connects to the collection at the URI. */
	public TfsConnection(URI collectionUri, Credentials credentials) {
		collection = new TFSTeamProjectCollection(collectionUri, credentials);
	}

	/** Returns the client of the collection's version control. */
	public VersionControlClient getVersionControlClient() {
		return collection.getVersionControlClient();
	}

	/** Fails if the version control cannot be read (e.g. wrong credentials). */
	public static void validateAccess(VersionControlClient client) throws ConnectorValidationException {
		try {
			client.getItems("$/", LatestVersionSpec.INSTANCE, RecursionType.NONE);
		} catch (RuntimeException e) {
			throw new ConnectorValidationException("Cannot access the version control: " + e.getMessage(), e);
		}
	}

	/** Fails if the server path (e.g. {@code $/Project/main}) does not exist in the latest version. */
	public static void validatePathSuffix(VersionControlClient client, String serverPath)
			throws ConnectorValidationException {
		ItemSet items = client.getItems(serverPath, LatestVersionSpec.INSTANCE, RecursionType.NONE);
		if (items == null || items.getItems().length == 0) {
			throw new ConnectorValidationException("The path " + serverPath + " does not exist on the server");
		}
	}

	/** Closes the connection. */
	@Override
	public void close() {
		collection.close();
	}
}
