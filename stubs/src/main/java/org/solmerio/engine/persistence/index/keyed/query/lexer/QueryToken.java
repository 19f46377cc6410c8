// Stand-in for the host engine's org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index.keyed.query.lexer;

/** A token of a query: its type, its text and where it starts in the query. */
public class QueryToken {

	/** The type of the token. */
	private final EQueryTokenType type;

	/** The text of the token (the value of a quoted string, without quotes). */
	private final String text;

	/** The position of the token in the query. */
	private final int position;

	/** Constructor. */
	public QueryToken(EQueryTokenType type, String text, int position) {
		this.type = type;
		this.text = text;
		this.position = position;
	}

	/** Returns the type of the token. */
	public EQueryTokenType getType() {
		return type;
	}

	/** Returns the text of the token. */
	public String getText() {
		return text;
	}

	/** Returns the position of the token in the query. */
	public int getPosition() {
		return position;
	}

	@Override
	public String toString() {
		return text + "@" + position;
	}
}
