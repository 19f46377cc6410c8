// Stand-in for the host engine's org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index.keyed.query.error;

import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;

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

	/** Creates the exception for the token. */
	public QueryParsingException(String message, QueryToken token) {
		super(message + " (at position " + token.getPosition() + ")");
	}

	/** Creates the exception for the tokens of the query. */
	public QueryParsingException(String message, List<QueryToken> tokens) {
		super(message + " (in " + tokens.stream().map(QueryToken::getText).collect(Collectors.joining(" ")) + ")");
	}

	/** Creates the exception with a cause. */
	public QueryParsingException(Throwable cause) {
		super(cause);
	}
}
