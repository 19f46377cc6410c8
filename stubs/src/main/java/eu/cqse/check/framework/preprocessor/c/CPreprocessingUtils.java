// Stand-in for the host engine's eu.cqse.check.framework.preprocessor.c.CPreprocessingUtils (not part of this program): only the members this program calls.
package eu.cqse.check.framework.preprocessor.c;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.scanner.ScannerUtils;

import java.util.List;
import java.util.stream.Collectors;

/** Helpers for preprocessing C/C++ code. */
public class CPreprocessingUtils {

	/** Returns the text with each line continuation (a backslash at a line's end) removed. */
	public static String replaceLineContinuationChars(String text) {
		return text.replaceAll("\\\\\r?\n", "");
	}

	/** Returns the tokens of the macro content (C++ tokens, without comments). */
	public static List<IToken> scanMacroContent(String content) {
		return ScannerUtils.getTokens(content, ELanguage.CPP, "").stream()
				.filter(token -> token.getType() != ETokenType.END_OF_LINE_COMMENT
						&& token.getType() != ETokenType.TRADITIONAL_COMMENT)
				.collect(Collectors.toList());
	}
}
