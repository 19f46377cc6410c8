// Stand-in for the vendor library TFS SDK for Java's com.microsoft.tfs.core.httpclient.UsernamePasswordCredentials (not served by any registry): only the members this program calls.
package com.microsoft.tfs.core.httpclient;

/** A user name and a password (or personal access token). */
public class UsernamePasswordCredentials implements Credentials {

	/** The user name. */
	private final String username;

	/** The password. */
	private final String password;

	/** Constructor. */
	public UsernamePasswordCredentials(String username, String password) {
		this.username = username;
		this.password = password;
	}

	/** Returns the user name. */
	public String getUsername() {
		return username;
	}

	/** Returns the password. */
	public String getPassword() {
		return password;
	}
}
