package com.melnevo.index.repository.base;

import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ICredentialsBasedConnectorDescriptor;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.net.UrlUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for all repository connectors that have username/ password credentials, e.g., for server access via HTTPS
 * or SVN
 */
public abstract class CredentialsBasedRepositoryConnectorDescriptorBase extends RepositoryConnectorDescriptorBase
		implements ICredentialsBasedConnectorDescriptor {

	/** The account for this connector */
	@ConfigExposed(name = "Account", description = "The account for this connector.")
	protected AccountCredentials accountIdentifier;

	/** The path suffix appended to the base URL */
	@ConfigExposed(name = "Path suffix", description = "The suffix to append to the base URL of the repository.")
	protected String pathSuffix = "";

	/** The repository URL */
	protected String url = null;

	/** The repository username */
	protected String username = null;

	/** The repository password */
	protected String password = null;

	/** Constructor */
	protected CredentialsBasedRepositoryConnectorDescriptorBase(ERepositoryConnector connectorType,
			String defaultBranchName) {
		super(connectorType, defaultBranchName);
	}

	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		try {
			String credentialsName = this.accountIdentifier.getAccountIdentifier();

			ExternalCredentials externalCredentials = context.getExternalCredentialsProvider()
					.getExternalCredentials(credentialsName);
			if (externalCredentials != null) {
				this.url = externalCredentials.uri;
				// The path suffix must be appended after url is set from the credentials, since
				// handlePathSuffix reads this.url.
				handlePathSuffix();
				this.username = externalCredentials.username;
				this.password = externalCredentials.password;
			} else {
				// A missing account is reported as a configuration error naming the account
				// identifier.
				throw new ProjectConfigurationException(EXTERNAL_CREDENTIALS_NOT_FOUND_ERROR_MESSAGE + credentialsName);
			}
		} catch (StorageException e) {
			throw new ProjectConfigurationException(
					"Error initializing account based repository from account " + accountIdentifier.getAccountIdentifier()
							+ ": " + e.getMessage(), e);
		}
	}

	@Override
	protected void setCommonParameters(TriggerBuilder trigger, ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		trigger.addBlockParameter("account-identifier", accountIdentifier.getAccountIdentifier());
		trigger.addBlockParameter("path-suffix", pathSuffix);
		super.setCommonParameters(trigger, proxy);
	}

	/** Appends the path suffix to the repository URL. */
	protected void handlePathSuffix() {
		// This overwrites url with the joined value, so calling it twice appends the suffix twice.
		this.url = getConcatenatedUrl();
	}

	/** Returns the concatenated URL of url and pathSuffix */
	private String getConcatenatedUrl() {
		return concatenateAllNonEmpty(this.url, this.pathSuffix);
	}

	/**
	 * Concatenates the given URL components. Any components that are null or empty will be ignored. Each component is
	 * followed by a slash before the next component is appended.
	 */
	protected static String concatenateAllNonEmpty(String... itemsToConcatenate) {
		return concatenateAllNonEmpty(Arrays.asList(itemsToConcatenate));
	}

	/**
	 * Concatenates the given URL components. Any components that are null or empty will be ignored. Each component is
	 * followed by a slash before the next component is appended.
	 */
	private static String concatenateAllNonEmpty(List<String> itemsToConcatenate) {
		// Null and empty components are dropped first, so an empty pathSuffix leaves the URL
		// unchanged.
		itemsToConcatenate = CollectionUtils.filter(itemsToConcatenate, item -> !StringUtils.isEmpty(item));
		if (itemsToConcatenate.size() == 0) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < itemsToConcatenate.size() - 1; i++) {
			sb.append(StringUtils.ensureEndsWith(itemsToConcatenate.get(i), "/"));
		}
		// The last component is appended as is, so a trailing slash on it is kept.
		sb.append(CollectionUtils.getLast(itemsToConcatenate));
		return sb.toString();
	}

	/** {@inheritDoc} */
	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();

		if (StringUtils.isEmpty(url)) {
			throw new ConnectorValidationException("Repository url can't be empty or only whitespace.");
		}
		// Only http and https URLs, matched case-insensitively, get a live connection check; other
		// schemes pass after the emptiness check.
		if (StringUtils.startsWithOneOf(url.toLowerCase(), "http://", "https://")) {
			validateHttpConnection();
		}
	}

	/** Validates whether connection to URL via http(s) is possible */
	protected void validateHttpConnection() throws ConnectorValidationException {
		try {
			UrlUtils.checkHttpConnection(this.url);
		} catch (UnknownHostException e) {
			// An unknown host gets its own message since it usually means a mistyped URL.
			throw new ConnectorValidationException("Unknown host '" + this.url + "'. Is the URL correct?");
		} catch (IOException e) {
			throw new ConnectorValidationException("Could not connect to " + this.url + ". Reason: " + e.getMessage(),
					e);
		}
	}

	/** Return the path suffix **/
	public String getPathSuffix() {
		return pathSuffix;
	}

	@Override
	public String getRepositoryUrl() {
		// init has already appended the suffix to url, so url is returned as is.
		return this.url;
	}

	/** Setter used in test cases only! */
	@VisibleForTesting
	public void setAccountIdentifierForTesting(AccountCredentials accountIdentifier) {
		this.accountIdentifier = accountIdentifier;
	}

	/** Setter used in test cases only! */
	@VisibleForTesting
	public void setPathSuffixForTesting(String pathSuffix) {
		// Null is ignored so pathSuffix never becomes null and keeps its previous value.
		if (pathSuffix != null) {
			this.pathSuffix = pathSuffix;
		}
	}

	/** Returns the account identifier */
	public String getAccountIdentifier() {
		// Throws if no account has been set, as accountIdentifier starts out null.
		return accountIdentifier.getAccountIdentifier();
	}

	/** The constant for the option name {@link #pathSuffix} */
	public static final String PATH_SUFFIX_OPTION = "Path suffix";

	/**
	 * The constant for the ExternalCredentials not found error message
	 */
	public static final String EXTERNAL_CREDENTIALS_NOT_FOUND_ERROR_MESSAGE = "External credentials not found: ";
}
