// Stand-in for the host engine's eu.cqse.check.framework.shallowparser.TokenStreamTextUtils (not part of this program): only the members this program calls.
package eu.cqse.check.framework.shallowparser;

import eu.cqse.check.framework.scanner.IToken;

import java.util.List;
import java.util.stream.Collectors;

/** Helpers for the texts of token lists. */
public class TokenStreamTextUtils {

	private TokenStreamTextUtils() {
		// static helpers only
	}

	/** Returns the index of the first token with the given text, or -1. */
	public static int findFirst(List<IToken> tokens, String text) {
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getText().equals(text)) {
				return i;
			}
		}
		return -1;
	}

	/** Returns the texts of the tokens, concatenated without separator. */
	public static String concatTokenTexts(List<IToken> tokens) {
		return tokens.stream().map(IToken::getText).collect(Collectors.joining());
	}
}
