// Stand-in for the host engine's com.melnevo.core.rest.cookie.CookiesHandler (not part of this program): only the members this program calls.
package com.melnevo.core.rest.cookie;

/** Stand-in for the engine's CookiesHandler. */
public class CookiesHandler {
}
