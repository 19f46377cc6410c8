// Stand-in for the host engine's org.solmerio.engine.index.repository.base.AccountBasedRepositoryConnectorBase (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository.base;

import java.util.Optional;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/** Base class of repository connectors that log in with the credentials of an account of the server. */
public abstract class AccountBasedRepositoryConnectorBase extends RepositoryConnectorBase {

	/** The name of the account. */
	@StepParameter("account-identifier")
	protected String accountIdentifier;

	/** The accounts of the server. */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	protected ExternalCredentialsIndex externalCredentialsIndex;

	/** Returns the credentials of the account; fails if the account does not exist. */
	protected ExternalCredentials getExternalCredentials() throws RepositoryException {
		try {
			return getExternalCredentials(accountIdentifier, externalCredentialsIndex).orElseThrow(
					() -> new RepositoryException("Account '" + accountIdentifier + "' does not exist."));
		} catch (StorageException e) {
			throw new RepositoryException("Could not read account '" + accountIdentifier + "'.", e);
		}
	}

	/** Returns the credentials of the account with the name, if it exists. */
	public static Optional<ExternalCredentials> getExternalCredentials(String accountIdentifier,
			ExternalCredentialsIndex externalCredentialsIndex) throws StorageException {
		return Optional.ofNullable(externalCredentialsIndex.getExternalCredentials(accountIdentifier));
	}
}
