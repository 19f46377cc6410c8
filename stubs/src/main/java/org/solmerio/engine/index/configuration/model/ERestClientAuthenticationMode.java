// Stand-in for the host engine's org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.model;

/** How a REST client authenticates with user name and password. */
public enum ERestClientAuthenticationMode {

	/** HTTP basic authentication, sent with every request. */
	BASIC,

	/** HTTP basic authentication, sent only when the server asks for it (answers 401). */
	BASIC_FALLBACK;

	/** Returns the mode of the name (ignoring case); an empty or unknown name gives {@link #BASIC}. */
	public static ERestClientAuthenticationMode fromId(String id) {
		for (ERestClientAuthenticationMode mode : values()) {
			if (mode.name().equalsIgnoreCase(id)) {
				return mode;
			}
		}
		return BASIC;
	}
}
