// Stand-in for the host engine's org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index.keyed.query.lexer;

/** Stand-in for the engine's EQueryTokenType. */
public enum EQueryTokenType {

	/** Bracket close. */
	BRACKET_CLOSE,

	/** Bracket open. */
	BRACKET_OPEN,

	/** Comma. */
	COMMA,

	/** In. */
	IN,

	/** Literal. */
	LITERAL;
}
