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

	/** Returns the indices (from start, before end) at which the tokens have the given types, one after the other. */
	public static List<Integer> allStartingIndicesOfTypeSequence(List<IToken> tokens, int startIndex, int endIndex,
			ETokenType[] types) {
		List<Integer> indices = new java.util.ArrayList<>();
		for (int i = Math.max(startIndex, 0); i + types.length <= Math.min(endIndex, tokens.size()); i++) {
			if (hasTokenTypeSequence(tokens, i, types)) {
				indices.add(i);
			}
		}
		return indices;
	}

	/** Returns the index of the last token (from start, before end) of one of the types, -1 if there is none. */
	public static int lastTokenOfType(List<IToken> tokens, int startIndex, int endIndex, ETokenType[] types) {
		java.util.List<ETokenType> typeList = java.util.Arrays.asList(types);
		for (int i = Math.min(endIndex, tokens.size()) - 1; i >= Math.max(startIndex, 0); i--) {
			if (typeList.contains(tokens.get(i).getType())) {
				return i;
			}
		}
		return -1;
	}

	/** Returns the index of the first token of one of the types, -1 if there is none. */
	public static int firstTokenOfType(List<IToken> tokens, ETokenType... types) {
		java.util.Set<ETokenType> typeSet = java.util.EnumSet.noneOf(ETokenType.class);
		typeSet.addAll(java.util.Arrays.asList(types));
		for (int i = 0; i < tokens.size(); i++) {
			if (typeSet.contains(tokens.get(i).getType())) {
				return i;
			}
		}
		return -1;
	}

	/** Returns the tokens that start at or after the start offset and before the end offset. */
	public static List<IToken> getTokensBetween(List<IToken> tokens, int startOffset, int endOffset) {
		List<IToken> result = new java.util.ArrayList<>();
		for (IToken token : tokens) {
			if (token.getOffset() >= startOffset && token.getOffset() < endOffset) {
				result.add(token);
			}
		}
		return result;
	}

	/** Returns the first token that overlaps the offsets (end exclusive), {@code null} if there is none. */
	public static IToken findFirstTokenOverlappingWith(List<IToken> tokens, int startOffset, int endOffset) {
		for (IToken token : tokens) {
			int tokenEnd = token.getOffset() + token.getText().length();
			if (token.getOffset() < endOffset && tokenEnd > startOffset) {
				return token;
			}
		}
		return null;
	}

	/** Returns whether the tokens start with tokens of the given types, one after the other. */
	public static boolean startsWith(List<IToken> tokens, ETokenType... types) {
		return hasTokenTypeSequence(tokens, 0, types);
	}

	/** Returns whether the tokens are exactly of the given types, one after the other. */
	public static boolean hasTypes(List<IToken> tokens, ETokenType... types) {
		return tokens.size() == types.length && hasTokenTypeSequence(tokens, 0, types);
	}
}
