// Stand-in for the host engine's eu.cqse.check.framework.core.CheckException (not part of this program): only the members this program calls.
package eu.cqse.check.framework.core;

/** Stand-in for the engine's CheckException. */
public class CheckException extends Exception {

	/** Creates the exception with a message. */
	public CheckException(String message) {
		super(message);
	}

	/** Creates the exception with a message and a cause. */
	public CheckException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Creates the exception with a cause. */
	public CheckException(Throwable cause) {
		super(cause);
	}
}
