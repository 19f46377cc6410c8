// Stand-in for the host engine's org.solmerio.engine.core.core.SolmeRioException (not part of this program): only the members this program calls.
package org.solmerio.engine.core.core;

/** Base exception of the engine. */
public class SolmeRioException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Creates the exception with a message. */
	public SolmeRioException(String message) {
		super(message);
	}

	/** Creates the exception with a message and a cause. */
	public SolmeRioException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Creates the exception with a cause. */
	public SolmeRioException(Throwable cause) {
		super(cause);
	}
}
