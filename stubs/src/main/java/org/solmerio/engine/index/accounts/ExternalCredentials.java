// Stand-in for the host engine's org.solmerio.engine.index.accounts.ExternalCredentials (not part of this program): only the members this program calls.
package org.solmerio.engine.index.accounts;

import java.io.Serializable;

/** The credentials of an account on an external system: its name, the system's URI, user name and password. */
public class ExternalCredentials implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the credentials (the account identifier). */
	public final String credentialsName;

	/** The URI of the external system. */
	public final String uri;

	/** The user name. */
	public final String username;

	/** The password or token. */
	public final String password;

	/** Creates credentials without user name and password. */
	public ExternalCredentials(String credentialsName, String uri) {
		this(credentialsName, uri, null, null);
	}

	/** Creates the credentials. */
	public ExternalCredentials(String credentialsName, String uri, String username, String password) {
		this.credentialsName = credentialsName;
		this.uri = uri;
		this.username = username;
		this.password = password;
	}
}
