// Stand-in for the host engine's org.solmerio.engine.service.error.InternalServiceException (not part of this program): only the members this program calls.
package org.solmerio.engine.service.error;

/** Stand-in for the engine's InternalServiceException. */
public class InternalServiceException extends RuntimeException {

	/** Creates the exception with a message. */
	public InternalServiceException(String message) {
		super(message);
	}

	/** Creates the exception with a message and a cause. */
	public InternalServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Creates the exception with a cause. */
	public InternalServiceException(Throwable cause) {
		super(cause);
	}
}
