// Stand-in for the host engine's org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index.keyed.query.error;

/** Stand-in for the engine's QueryParsingException. */
public class QueryParsingException extends Exception {

	/** Creates the exception with a message. */
	public QueryParsingException(String message) {
		super(message);
	}

	/** Creates the exception with a message and a cause. */
	public QueryParsingException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Creates the exception with a cause. */
	public QueryParsingException(Throwable cause) {
		super(cause);
	}
}
