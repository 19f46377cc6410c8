// Stand-in for the host engine's org.solmerio.engine.service.shared.client.ServerDetails (not part of this program): only the members this program calls.
package org.solmerio.engine.service.shared.client;

import org.checkerframework.checker.nullness.qual.Nullable;

/** The address of a server and the credentials (user name and access key) to call its services with. */
public class ServerDetails {

	/** The base URL of the server. */
	private final String url;

	/** The user name, or {@code null} for anonymous calls. */
	private final @Nullable String username;

	/** The access key (API token) of the user, or {@code null}. */
	private final @Nullable String accessKey;

	/** Constructor. */
	public ServerDetails(String url, @Nullable String username, @Nullable String accessKey) {
		this.url = url;
		this.username = username;
		this.accessKey = accessKey;
	}

	/** Returns the base URL of the server. */
	public String getUrl() {
		return url;
	}

	/** Returns the user name, or {@code null}. */
	public @Nullable String getUsername() {
		return username;
	}

	/** Returns the access key, or {@code null}. */
	public @Nullable String getAccessKey() {
		return accessKey;
	}
}
