// Stand-in for the host engine's org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index.keyed.query.lexer;

/** The types of the tokens of a query. */
public enum EQueryTokenType {

	/** A closing square bracket (end of a list of values). */
	BRACKET_CLOSE,

	/** An opening square bracket (start of a list of values). */
	BRACKET_OPEN,

	/** A comma (between the values of a list). */
	COMMA,

	/** The keyword {@code in} (a value is in a list). */
	IN,

	/** A value: a quoted string or an unquoted word that is not a keyword (also field names). */
	LITERAL,

	/** An opening parenthesis. */
	PAREN_OPEN,

	/** A closing parenthesis. */
	PAREN_CLOSE,

	/** The keyword {@code and}. */
	AND,

	/** The keyword {@code or}. */
	OR,

	/** The keyword {@code not}. */
	NOT,

	/** A comparison operator: {@code = != < <= > >= ~} (contains). */
	OPERATOR
}
