// Stand-in for the host engine's org.solmerio.engine.service.permissions.UnauthorizedException (not part of this program): only the members this program calls.
package org.solmerio.engine.service.permissions;

/** Thrown when a user lacks a permission. */
public class UnauthorizedException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Creates the exception with a message. */
	public UnauthorizedException(String message) {
		super(message);
	}
}
