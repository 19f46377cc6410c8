// Stand-in for the host engine's eu.cqse.check.framework.scanner.LanguageProperties (not part of this program): only the members this program calls.
package eu.cqse.check.framework.scanner;

/** Properties of a language. */
public class LanguageProperties {

	private LanguageProperties() {
		// created by of()
	}

	/** Returns the properties of the language. */
	public static LanguageProperties of(ELanguage language) {
		return new LanguageProperties();
	}

	/** Returns the statement oracle of the language: the stand-in ends statements at semicolons in all languages. */
	public IStatementOracle getStatementOracle() {
		return (tokenType, lookahead) -> tokenType == ETokenType.SEMICOLON;
	}

	/**
	 * Returns the text of a comment without its markers (e.g. "//", "#", "/*", "*" at line starts and the closing
	 * marker), trimmed.
	 */
	public String getCommentContent(String comment) {
		String content = comment.trim();
		content = content.replaceFirst("^(//+|#+|--+|/\\*+|'+)", "");
		content = content.replaceFirst("\\*+/$", "");
		content = content.replaceAll("(?m)^\\s*\\*+", "");
		return content.trim();
	}
}
