// Stand-in for the host engine's org.solmerio.engine.service.error.ServiceException (not part of this program): only the members this program calls.
package org.solmerio.engine.service.error;

/** Stand-in for the engine's ServiceException. */
public class ServiceException extends Exception {

	/** Creates the exception with a message. */
	public ServiceException(String message) {
		super(message);
	}

	/** Creates the exception with a message and a cause. */
	public ServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Creates the exception with a cause. */
	public ServiceException(Throwable cause) {
		super(cause);
	}
}
