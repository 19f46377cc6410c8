// Stand-in for the host engine's eu.cqse.check.framework.preprocessor.c.CPreprocessor (not part of this program): only the members this program calls.
package eu.cqse.check.framework.preprocessor.c;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/** The C/C++ preprocessor. */
public class CPreprocessor {

	/** Whether a token belongs to a preprocessor directive (the stand-in expands no macros). */
	public static final Predicate<IToken> IS_MACRO_TOKEN = token -> token
			.getType() == ETokenType.PREPROCESSOR_DIRECTIVE;

	/** Matches an include directive; group 1 is the part after the "include" (the included name, maybe a comment). */
	public static final Pattern INCLUDE_PATTERN = Pattern.compile("^\\s*#\\s*include(?:_next)?\\b\\s*(.*)$",
			Pattern.DOTALL);

	/** Returns whether the token is an include directive. */
	public static boolean isIncludeDirectiveToken(IToken token) {
		return token.getType() == ETokenType.PREPROCESSOR_DIRECTIVE && INCLUDE_PATTERN
				.matcher(CPreprocessingUtils.replaceLineContinuationChars(token.getText())).find();
	}

	/**
	 * Returns the included name of the tokens after "#include": the text of a quoted name or of the tokens between
	 * angle brackets; empty if the name is not given literally (e.g. a macro).
	 */
	public static Optional<String> extractIncludedNameWithoutMacroExpansion(List<IToken> tokens) {
		IToken first = tokens.get(0);
		String text = first.getText();
		if (first.getType() == ETokenType.STRING_LITERAL && text.length() >= 2 && text.startsWith("\"")
				&& text.endsWith("\"")) {
			return Optional.of(text.substring(1, text.length() - 1));
		}
		if (first.getType() != ETokenType.LT) {
			return Optional.empty();
		}
		StringBuilder name = new StringBuilder();
		int end = first.getOffset() + text.length();
		for (IToken token : tokens.subList(1, tokens.size())) {
			if (token.getType() == ETokenType.GT) {
				return Optional.of(name.toString());
			}
			// the scanner drops whitespace: it is restored from the gaps between the tokens
			name.append(" ".repeat(Math.max(0, token.getOffset() - end))).append(token.getText());
			end = token.getOffset() + token.getText().length();
		}
		return Optional.empty();
	}
}
