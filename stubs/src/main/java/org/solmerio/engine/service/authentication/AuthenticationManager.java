// Stand-in for the host engine's org.solmerio.engine.service.authentication.AuthenticationManager (not part of this program): only the members this program calls.
package org.solmerio.engine.service.authentication;

/** Knows the authenticators users can log in with. */
public class AuthenticationManager {

	/** The authenticator of users whose (hashed) password the server stores itself. */
	public static final String DEFAULT_AUTHENTICATOR = "HashedStored";

	/** The instance. */
	private static final AuthenticationManager INSTANCE = new AuthenticationManager();

	/** Returns the instance. */
	public static AuthenticationManager getInstance() {
		return INSTANCE;
	}

	/** Returns the authenticator to use for the given name: the name itself, or the default one if none is given. */
	public String sanitizeAuthenticator(String authenticator) {
		if (authenticator == null || authenticator.isEmpty()) {
			return DEFAULT_AUTHENTICATOR;
		}
		return authenticator;
	}
}
