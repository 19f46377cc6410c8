// Stand-in for the host engine's com.melnevo.core.rest.HttpPaginationUtils (not part of this program): only the members this program calls.
package com.melnevo.core.rest;

/** Stand-in for the engine's HttpPaginationUtils. */
public class HttpPaginationUtils {
}
