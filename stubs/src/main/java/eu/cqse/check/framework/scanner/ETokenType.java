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
	WHEN,

	/** Integer literal. */
	INTEGER_LITERAL,

	/** Floating point literal. */
	FLOATING_POINT_LITERAL,

	/** Character literal. */
	CHARACTER_LITERAL,

	/** Comment from its start to its end marker. */
	TRADITIONAL_COMMENT,

	/** Plus. */
	PLUS,

	/** Minus. */
	MINUS,

	/** Division. */
	DIV,

	/** Modulo. */
	MOD,

	/** Logical not. */
	NOT,

	/** Bitwise and. */
	AND,

	/** Bitwise or. */
	OR,

	/** Bitwise exclusive or. */
	XOR,

	/** Bitwise complement. */
	COMP,

	/** Less or equal. */
	LTEQ,

	/** Greater or equal. */
	GTEQ,

	/** Increment. */
	PLUSPLUS,

	/** Decrement. */
	MINUSMINUS,

	/** A character the scanner does not know. */
	ILLEGAL_CHARACTER;

	/** The kinds of tokens. */
	/** The types of comment tokens. */
	public static final java.util.Set<ETokenType> COMMENTS = java.util.Collections
			.unmodifiableSet(java.util.EnumSet.of(END_OF_LINE_COMMENT, TRADITIONAL_COMMENT));

	public enum ETokenClass {

		/** Names. */
		IDENTIFIER,

		/** Reserved words. */
		KEYWORD,

		/** Literals. */
		LITERAL,

		/** Operators. */
		OPERATOR,

		/** Delimiters. */
		DELIMITER,

		/** Comments. */
		COMMENT,

		/** Whitespace. */
		WHITESPACE,

		/** Tokens that do not stand in the text. */
		SYNTHETIC,

		/** Special tokens, e.g. preprocessor directives. */
		SPECIAL,

		/** Tokens of characters the scanner does not know. */
		ERROR
	}

	/** Returns the kind of the token type. */
	public ETokenClass getTokenClass() {
		switch (this) {
		case IDENTIFIER:
			return ETokenClass.IDENTIFIER;
		case CLASS:
		case EXIT:
		case EXTENDS:
		case FUNCTION:
		case INHERITS:
		case OTHERS:
		case PARAMETER:
		case PARAMETERS:
		case VAR:
		case WHEN:
			return ETokenClass.KEYWORD;
		case STRING_LITERAL:
		case INTEGER_LITERAL:
		case FLOATING_POINT_LITERAL:
		case CHARACTER_LITERAL:
			return ETokenClass.LITERAL;
		case END_OF_LINE_COMMENT:
		case TRADITIONAL_COMMENT:
			return ETokenClass.COMMENT;
		case LPAREN:
		case RPAREN:
		case LBRACE:
		case RBRACE:
		case LBRACK:
		case RBRACK:
		case SEMICOLON:
		case COMMA:
		case DOT:
		case COLON:
		case SCOPE:
			return ETokenClass.DELIMITER;
		case PREPROCESSOR_DIRECTIVE:
			return ETokenClass.SPECIAL;
		case ILLEGAL_CHARACTER:
			return ETokenClass.ERROR;
		default:
			return ETokenClass.OPERATOR;
		}
	}
}
