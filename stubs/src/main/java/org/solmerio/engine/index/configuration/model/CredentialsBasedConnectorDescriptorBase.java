// Stand-in for the host engine's org.solmerio.engine.index.configuration.model.CredentialsBasedConnectorDescriptorBase (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.model;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.persistence.store.StorageException;

/** Base class of connectors that log in with an account (external credentials). */
public abstract class CredentialsBasedConnectorDescriptorBase extends ConnectorDescriptorBase {

	/** The account of the connector. */
	@ConfigExposed(name = "Account", description = "The account for this connector.")
	protected AccountCredentials accountIdentifier;

	/** The credentials of the account, resolved by {@link #init}. */
	private ExternalCredentials externalCredentials;

	/** Creates the descriptor. */
	protected CredentialsBasedConnectorDescriptorBase(IConnectorEnum<?> connectorEnum, EConnectorType connectorType) {
		super(connectorEnum, connectorType);
	}

	/** Sets the account. */
	protected void setAccountIdentifier(AccountCredentials accountIdentifier) {
		this.accountIdentifier = accountIdentifier;
	}

	/** Resolves the account. */
	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		super.init(context);
		if (accountIdentifier == null) {
			return;
		}
		try {
			externalCredentials = context.getExternalCredentialsProvider()
					.getExternalCredentials(accountIdentifier.getAccountIdentifier());
		} catch (StorageException e) {
			throw new ProjectConfigurationException("Cannot read account " + accountIdentifier, e);
		}
	}

	/** Checks the configuration and, if an account is set, its URL, user name and password. */
	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		if (accountIdentifier != null) {
			ExternalCredentials credentials = getExternalCredentials();
			validateAccountDetails(credentials.uri, credentials.username, credentials.password);
		}
	}

	/** Checks the account's URL, user name and password; by default everything is valid. */
	protected void validateAccountDetails(String url, String username, String password)
			throws ConnectorValidationException {
		// nothing to check by default
	}

	/** Returns the credentials of the account; fails if they were not resolved. */
	protected ExternalCredentials getExternalCredentials() {
		if (externalCredentials == null) {
			throw new IllegalStateException("Account not found: " + accountIdentifier);
		}
		return externalCredentials;
	}

	/** Returns the URL of the account. */
	protected String getUrlFromCredentials() throws ConnectorValidationException {
		return getExternalCredentials().uri;
	}

	/** Checks that the URL can be reached by HTTP(S). */
	protected void validateHttpConnection(String url) throws ConnectorValidationException {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setRequestMethod("HEAD");
			connection.getResponseCode();
			connection.disconnect();
		} catch (IOException | ClassCastException e) {
			throw new ConnectorValidationException("Could not connect to " + url + ": " + e.getMessage(), e);
		}
	}
}
