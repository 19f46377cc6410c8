// Stand-in for the host engine's org.solmerio.engine.index.accounts.ExternalCredentialsIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.accounts;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Stores the accounts (credentials of outside systems) of the server by their name. */
@Index(name = "external-credentials")
public class ExternalCredentialsIndex extends SerializationBasedValueIndex<ExternalCredentials>
		implements IGlobalIndex, IExternalCredentialsProvider {

	/** Creates the index on the given store. */
	public ExternalCredentialsIndex(IStore store) {
		super(store);
	}

	/** Returns the account with the name, or {@code null} if there is none. */
	public ExternalCredentials getExternalCredentials(String credentialsName) throws StorageException {
		return getValue(credentialsName);
	}

	/** Stores the account under its name. */
	public void setExternalCredentials(ExternalCredentials credentials) throws StorageException {
		setValue(credentials.credentialsName, credentials);
	}
}
