// Stand-in for the host engine's org.solmerio.engine.index.accounts.ExternalCredentials (not part of this program): only the members this program calls.
package org.solmerio.engine.index.accounts;

import java.io.Serializable;

import org.solmerio.engine.index.configuration.model.EConnectorType;
import org.solmerio.engine.index.configuration.model.IConnectorEnum;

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

	/** The kind of connector the credentials are for, or {@code null} if they are not bound to one. */
	public final ConnectorTypeInfo connectorTypeInfo;

	/** Creates the credentials. */
	public ExternalCredentials(String credentialsName, String uri, String username, String password) {
		this(credentialsName, uri, username, password, null);
	}

	/** Creates the credentials for a kind of connector. */
	public ExternalCredentials(String credentialsName, String uri, String username, String password,
			ConnectorTypeInfo connectorTypeInfo) {
		this.credentialsName = credentialsName;
		this.uri = uri;
		this.username = username;
		this.password = password;
		this.connectorTypeInfo = connectorTypeInfo;
	}

	/** The kind of connector credentials are for: the connector type and the connector. */
	public static class ConnectorTypeInfo implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The type of connector. */
		public final EConnectorType connectorType;

		/** The connector. */
		public final IConnectorEnum<?> connector;

		/** Constructor. */
		public ConnectorTypeInfo(EConnectorType connectorType, IConnectorEnum<?> connector) {
			this.connectorType = connectorType;
			this.connector = connector;
		}
	}
}
