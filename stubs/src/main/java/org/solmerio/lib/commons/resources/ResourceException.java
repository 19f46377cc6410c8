// Stand-in for the host engine's org.solmerio.lib.commons.resources.ResourceException (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.resources;

/** Signals that a resource could not be found or read (unchecked). */
public class ResourceException extends RuntimeException {

	/** Creates the exception with a message. */
	public ResourceException(String message) {
		super(message);
	}

	/** Creates the exception with a message and a cause. */
	public ResourceException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Returns the exception for a resource that could not be loaded. */
	public static ResourceException newLoadFailed(Resource resource, Throwable cause) {
		return new ResourceException("Could not load resource " + resource, cause);
	}

	/** Creates the exception with a cause. */
	public ResourceException(Throwable cause) {
		super(cause);
	}
}
