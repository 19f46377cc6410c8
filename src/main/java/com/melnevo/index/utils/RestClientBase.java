package com.melnevo.index.utils;

/**
 * Base class of clients for REST APIs of outside systems: holds the server's base URL and the credentials the client
 * authenticates with.
 */
public abstract class RestClientBase {

	/** The base URL of the server. */
	protected final String url;

	/** The user name to authenticate with. */
	protected final String userName;

	/** The password (or access token) to authenticate with. */
	protected final String password;

	/** Constructor. */
	protected RestClientBase(String url, String userName, String password) {
		// Stored as given and final, so a client that needs other credentials or another server
		// needs a new instance.
		this.url = url;
		this.userName = userName;
		this.password = password;
	}
}
