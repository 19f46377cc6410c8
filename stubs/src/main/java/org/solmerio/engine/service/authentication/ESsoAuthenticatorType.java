// Stand-in for the host engine's org.solmerio.engine.service.authentication.ESsoAuthenticatorType (not part of this program): only the members this program calls.
package org.solmerio.engine.service.authentication;

/** The single sign-on authenticators; each keeps its configurations in a server option with several values. */
public enum ESsoAuthenticatorType {

	/** Sign-on through a GitHub application. */
	GITHUB("auth.github");

	/** The name of the server option with the configurations. */
	private final String optionName;

	ESsoAuthenticatorType(String optionName) {
		this.optionName = optionName;
	}

	/** Returns the name of the server option with the configurations. */
	public String getOptionName() {
		return optionName;
	}
}
