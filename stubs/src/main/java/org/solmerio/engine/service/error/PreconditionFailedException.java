// Stand-in for the host engine's org.solmerio.engine.service.error.PreconditionFailedException (not part of this program): only the members this program calls.
package org.solmerio.engine.service.error;

/** Stand-in for the engine's PreconditionFailedException. */
public class PreconditionFailedException extends Exception {

	/** Creates the exception with a message. */
	public PreconditionFailedException(String message) {
		super(message);
	}

	/** Creates the exception with a message and a cause. */
	public PreconditionFailedException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Creates the exception with a cause. */
	public PreconditionFailedException(Throwable cause) {
		super(cause);
	}
}
