// Stand-in for the host engine's org.solmerio.engine.commons.util.JsonSerializationException (not part of this program): only the members this program calls.
package org.solmerio.engine.commons.util;

import org.solmerio.engine.core.core.SolmeRioException;

/** Stand-in for the engine's JsonSerializationException. */
public class JsonSerializationException extends SolmeRioException {

	/** Creates the exception with a message. */
	public JsonSerializationException(String message) {
		super(message);
	}

	/** Creates the exception with a message and a cause. */
	public JsonSerializationException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Creates the exception with a cause. */
	public JsonSerializationException(Throwable cause) {
		super(cause);
	}
}
