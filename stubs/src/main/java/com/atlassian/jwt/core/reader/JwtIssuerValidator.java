// Stand-in for the vendor library Atlassian JWT's com.atlassian.jwt.core.reader.JwtIssuerValidator (not served by any registry): only the members this program calls.
package com.atlassian.jwt.core.reader;

/** Decides whether the issuer of a JSON web token is known. */
public interface JwtIssuerValidator {

	/** Returns whether tokens of the issuer are accepted. */
	boolean isValid(String issuer);
}
