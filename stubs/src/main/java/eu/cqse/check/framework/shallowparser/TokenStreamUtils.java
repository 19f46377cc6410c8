// Stand-in for the host engine's eu.cqse.check.framework.shallowparser.TokenStreamUtils (not part of this program): only the members this program calls.
package eu.cqse.check.framework.shallowparser;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;

import java.util.List;

/** Helpers for token lists. */
public class TokenStreamUtils {

	/** Returns whether the tokens from the start index on have the given types, one after the other. */
	public static boolean hasTokenTypeSequence(List<IToken> tokens, int startIndex, ETokenType... types) {
		if (startIndex < 0 || startIndex + types.length > tokens.size()) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			if (tokens.get(startIndex + i).getType() != types[i]) {
				return false;
			}
		}
		return true;
	}
}
