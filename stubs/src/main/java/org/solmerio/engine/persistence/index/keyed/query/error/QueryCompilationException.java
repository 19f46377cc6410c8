// Stand-in for the host engine's org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index.keyed.query.error;

/** Stand-in for the engine's QueryCompilationException. */
public class QueryCompilationException extends Exception {

	/** Creates the exception with a message. */
	public QueryCompilationException(String message) {
		super(message);
	}

	/** Creates the exception with a message and a cause. */
	public QueryCompilationException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Creates the exception with a cause. */
	public QueryCompilationException(Throwable cause) {
		super(cause);
	}
}
