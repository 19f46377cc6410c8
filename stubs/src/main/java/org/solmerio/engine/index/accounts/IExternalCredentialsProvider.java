// Stand-in for the host engine's org.solmerio.engine.index.accounts.IExternalCredentialsProvider (not part of this program): only the members this program calls.
package org.solmerio.engine.index.accounts;

import org.solmerio.engine.persistence.store.StorageException;

/** Provides the external credentials (accounts) by name. */
public interface IExternalCredentialsProvider {

	/** Returns the credentials of the name, or {@code null}. */
	ExternalCredentials getExternalCredentials(String credentialsName) throws StorageException;
}
