// Stand-in for the host engine's org.solmerio.engine.index.core.trigger.TriggerCompilationException (not part of this program): only the members this program calls.
package org.solmerio.engine.index.core.trigger;

/** Stand-in for the engine's TriggerCompilationException. */
public class TriggerCompilationException extends Exception {

	/** Creates the exception with a message. */
	public TriggerCompilationException(String message) {
		super(message);
	}

	/** Creates the exception with a message and a cause. */
	public TriggerCompilationException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Creates the exception with a cause. */
	public TriggerCompilationException(Throwable cause) {
		super(cause);
	}
}
