// Stand-in for the host engine's eu.cqse.check.framework.scanner.ScannerUtils (not part of this program): only the members this program calls.
package eu.cqse.check.framework.scanner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Scans source code into tokens. The stand-in scans all languages alike, as C-like code: names and keywords, number,
 * string and character literals, "//" and "/* *\/" comments, preprocessor lines (a "#" first on a line) and operators;
 * whitespace is skipped.
 */
public final class ScannerUtils {

	/** Languages whose quoted single characters are character literals. */
	private static final Set<ELanguage> CHARACTER_LITERAL_LANGUAGES = EnumSet.of(ELanguage.CPP, ELanguage.CS,
			ELanguage.JAVA);

	/** Reserved words that have their own token type. */
	private static final Map<String, ETokenType> KEYWORDS = Map.of("class", ETokenType.CLASS, "function",
			ETokenType.FUNCTION, "var", ETokenType.VAR, "extends", ETokenType.EXTENDS, "when", ETokenType.WHEN, "exit",
			ETokenType.EXIT, "others", ETokenType.OTHERS, "inherits", ETokenType.INHERITS);

	/** The operators and delimiters, longest first. */
	private static final List<Map.Entry<String, ETokenType>> OPERATORS = List.of(Map.entry("===", ETokenType.EQEQEQ),
			Map.entry("!==", ETokenType.NOTEQEQ), Map.entry("->*", ETokenType.ARROWSTAR),
			Map.entry("->", ETokenType.ARROW), Map.entry("::", ETokenType.SCOPE), Map.entry("&&", ETokenType.ANDAND),
			Map.entry("||", ETokenType.OROR), Map.entry("==", ETokenType.EQEQ), Map.entry("!=", ETokenType.NOTEQ),
			Map.entry("<>", ETokenType.NEQ), Map.entry("<=", ETokenType.LTEQ), Map.entry(">=", ETokenType.GTEQ),
			Map.entry("++", ETokenType.PLUSPLUS), Map.entry("--", ETokenType.MINUSMINUS),
			Map.entry("(", ETokenType.LPAREN), Map.entry(")", ETokenType.RPAREN), Map.entry("{", ETokenType.LBRACE),
			Map.entry("}", ETokenType.RBRACE), Map.entry("[", ETokenType.LBRACK), Map.entry("]", ETokenType.RBRACK),
			Map.entry(";", ETokenType.SEMICOLON), Map.entry(",", ETokenType.COMMA), Map.entry(".", ETokenType.DOT),
			Map.entry(":", ETokenType.COLON), Map.entry("?", ETokenType.QUESTION), Map.entry("=", ETokenType.EQ),
			Map.entry("<", ETokenType.LT), Map.entry(">", ETokenType.GT), Map.entry("*", ETokenType.MULT),
			Map.entry("+", ETokenType.PLUS), Map.entry("-", ETokenType.MINUS), Map.entry("/", ETokenType.DIV),
			Map.entry("%", ETokenType.MOD), Map.entry("!", ETokenType.NOT), Map.entry("&", ETokenType.AND),
			Map.entry("|", ETokenType.OR), Map.entry("^", ETokenType.XOR), Map.entry("~", ETokenType.COMP));

	private ScannerUtils() {
		// static helpers only
	}

	/** Returns the tokens of the text. */
	public static List<IToken> getTokens(String text, ELanguage language, String originId) {
		List<IToken> tokens = new ArrayList<>();
		int offset = 0;
		int line = 0;
		boolean lineStart = true;
		while (offset < text.length()) {
			char c = text.charAt(offset);
			if (c == '\n') {
				line++;
				lineStart = true;
				offset++;
				continue;
			}
			if (Character.isWhitespace(c)) {
				offset++;
				continue;
			}
			int end;
			ETokenType type;
			// In this stub "#" opens a directive for every language, and only when nothing else
			// precedes it on its line, so a Python comment after code on the same line yields an
			// ILLEGAL_CHARACTER token for "#" and then ordinary tokens for the comment's words. A
			// scanner for Python would read that whole "#…" text as one comment.
			if (c == '#' && lineStart) {
				end = endOfDirective(text, offset);
				type = ETokenType.PREPROCESSOR_DIRECTIVE;
			} else if (text.startsWith("//", offset)) {
				end = indexOrEnd(text, "\n", offset);
				type = ETokenType.END_OF_LINE_COMMENT;
			} else if (text.startsWith("/*", offset)) {
				int close = text.indexOf("*/", offset + 2);
				end = close < 0 ? text.length() : close + 2;
				type = ETokenType.TRADITIONAL_COMMENT;
			} else if (Character.isJavaIdentifierStart(c)) {
				end = offset + 1;
				while (end < text.length() && Character.isJavaIdentifierPart(text.charAt(end))) {
					end++;
				}
				type = KEYWORDS.getOrDefault(text.substring(offset, end), ETokenType.IDENTIFIER);
			} else if (Character.isDigit(c)) {
				end = offset + 1;
				boolean floating = false;
				while (end < text.length() && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '.')) {
					floating |= text.charAt(end) == '.';
					end++;
				}
				type = floating ? ETokenType.FLOATING_POINT_LITERAL : ETokenType.INTEGER_LITERAL;
			} else if (c == '"' || c == '\'') {
				end = endOfQuoted(text, offset, c);
				type = c == '\'' && CHARACTER_LITERAL_LANGUAGES.contains(language) ? ETokenType.CHARACTER_LITERAL
						: ETokenType.STRING_LITERAL;
			} else {
				end = offset + 1;
				type = ETokenType.ILLEGAL_CHARACTER;
				for (Map.Entry<String, ETokenType> operator : OPERATORS) {
					if (text.startsWith(operator.getKey(), offset)) {
						end = offset + operator.getKey().length();
						type = operator.getValue();
						break;
					}
				}
			}
			tokens.add(new Token(text.substring(offset, end), type, offset, line, language, originId));
			for (int i = offset; i < end; i++) {
				if (text.charAt(i) == '\n') {
					line++;
				}
			}
			lineStart = false;
			offset = end;
		}
		return tokens;
	}

	/** Returns the end of the preprocessor directive at the offset; a "\" at a line's end continues it. */
	private static int endOfDirective(String text, int offset) {
		int end = offset;
		while (true) {
			end = indexOrEnd(text, "\n", end);
			if (end > offset && end < text.length() && text.charAt(end - 1) == '\\') {
				end++;
				continue;
			}
			return end;
		}
	}

	/** Returns the end (after the closing quote) of the quoted text at the offset; backslashes escape. */
	private static int endOfQuoted(String text, int offset, char quote) {
		int end = offset + 1;
		while (end < text.length() && text.charAt(end) != quote && text.charAt(end) != '\n') {
			if (text.charAt(end) == '\\') {
				end++;
			}
			end++;
		}
		return Math.min(end + 1, text.length());
	}

	private static int indexOrEnd(String text, String search, int from) {
		int index = text.indexOf(search, from);
		return index < 0 ? text.length() : index;
	}

	/** A scanned token. */
	private static final class Token implements IToken, Serializable {

		private static final long serialVersionUID = 1L;

		private final String text;

		private final ETokenType type;

		private final int offset;

		private final int lineNumber;

		private final ELanguage language;

		private final String originId;

		private Token(String text, ETokenType type, int offset, int lineNumber, ELanguage language, String originId) {
			this.text = text;
			this.type = type;
			this.offset = offset;
			this.lineNumber = lineNumber;
			this.language = language;
			this.originId = originId;
		}

		@Override
		public String getText() {
			return text;
		}

		@Override
		public ETokenType getType() {
			return type;
		}

		@Override
		public int getOffset() {
			return offset;
		}

		@Override
		public int getLineNumber() {
			return lineNumber;
		}

		@Override
		public ELanguage getLanguage() {
			return language;
		}

		@Override
		public String getOriginId() {
			return originId;
		}

		@Override
		public String toString() {
			return type + ": " + text;
		}
	}
}
