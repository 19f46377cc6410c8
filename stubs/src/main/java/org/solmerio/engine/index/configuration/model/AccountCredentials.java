// Stand-in for the host engine's org.solmerio.engine.index.configuration.model.AccountCredentials (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.model;

import java.io.Serializable;

/** The reference of a connector to an account (external credentials) by its name. */
public class AccountCredentials implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the account. */
	private final String accountIdentifier;

	/** Creates the reference. */
	public AccountCredentials(String accountIdentifier) {
		this.accountIdentifier = accountIdentifier;
	}

	/** Returns the name of the account. */
	public String getAccountIdentifier() {
		return accountIdentifier;
	}

	@Override
	public String toString() {
		return accountIdentifier;
	}
}
