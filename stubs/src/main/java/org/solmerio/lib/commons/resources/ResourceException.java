// Stand-in for the host engine's org.solmerio.lib.commons.resources.ResourceException (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.resources;

/** Stand-in for the engine's ResourceException. */
public class ResourceException extends Exception {

	/** Creates the exception with a message. */
	public ResourceException(String message) {
		super(message);
	}

	/** Creates the exception with a message and a cause. */
	public ResourceException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Creates the exception with a cause. */
	public ResourceException(Throwable cause) {
		super(cause);
	}
}
