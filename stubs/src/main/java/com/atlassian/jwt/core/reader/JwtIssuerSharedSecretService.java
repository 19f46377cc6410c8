// Stand-in for the vendor library Atlassian JWT's com.atlassian.jwt.core.reader.JwtIssuerSharedSecretService (not served by any registry): only the members this program calls.
package com.atlassian.jwt.core.reader;

/** Provides the shared secret that the tokens of an issuer are signed with. */
public interface JwtIssuerSharedSecretService {

	/** Returns the shared secret of the issuer. */
	String getSharedSecret(String issuer);
}
