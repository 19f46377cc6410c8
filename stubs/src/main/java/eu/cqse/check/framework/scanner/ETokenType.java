// Stand-in for the host engine's eu.cqse.check.framework.scanner.ETokenType (not part of this program): only the members this program calls.
package eu.cqse.check.framework.scanner;

/** Stand-in for the engine's ETokenType. */
public enum ETokenType {

	/** Andand. */
	ANDAND,

	/** Arrow. */
	ARROW,

	/** Arrowstar. */
	ARROWSTAR,

	/** Class. */
	CLASS,

	/** Colon. */
	COLON,

	/** Comma. */
	COMMA,

	/** Dot. */
	DOT,

	/** End of line comment. */
	END_OF_LINE_COMMENT,

	/** Eq. */
	EQ,

	/** Eqeq. */
	EQEQ,

	/** Eqeqeq. */
	EQEQEQ,

	/** Exit. */
	EXIT,

	/** Extends. */
	EXTENDS,

	/** Function. */
	FUNCTION,

	/** Gt. */
	GT,

	/** Identifier. */
	IDENTIFIER,

	/** Inherits. */
	INHERITS,

	/** Lbrace. */
	LBRACE,

	/** Lbrack. */
	LBRACK,

	/** Lparen. */
	LPAREN,

	/** Lt. */
	LT,

	/** Mult. */
	MULT,

	/** Neq. */
	NEQ,

	/** Noteq. */
	NOTEQ,

	/** Noteqeq. */
	NOTEQEQ,

	/** Oror. */
	OROR,

	/** Others. */
	OTHERS,

	/** Parameter. */
	PARAMETER,

	/** Parameters. */
	PARAMETERS,

	/** Preprocessor directive. */
	PREPROCESSOR_DIRECTIVE,

	/** Question. */
	QUESTION,

	/** Rbrace. */
	RBRACE,

	/** Rbrack. */
	RBRACK,

	/** Rparen. */
	RPAREN,

	/** Scope. */
	SCOPE,

	/** Semicolon. */
	SEMICOLON,

	/** String literal. */
	STRING_LITERAL,

	/** Var. */
	VAR,

	/** When. */
	WHEN;
}
