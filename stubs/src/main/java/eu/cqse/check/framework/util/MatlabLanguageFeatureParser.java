// Stand-in for the host engine's eu.cqse.check.framework.util.MatlabLanguageFeatureParser (not part of this program): only the members this program calls.
package eu.cqse.check.framework.util;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

/** Knows features of MATLAB code: superclasses of classes, parameters and attributes of functions and blocks. */
public class MatlabLanguageFeatureParser {

	/**
	 * Returns the tokens naming the superclasses of the classdef entity (after the "&lt;" of its first line); empty if
	 * it has none.
	 */
	public static List<IToken> extractParentClassTokens(ShallowEntity classEntity) {
		List<IToken> header = getHeaderTokens(classEntity);
		for (int i = 0; i < header.size(); i++) {
			if (header.get(i).getType() == ETokenType.LT) {
				return new ArrayList<>(header.subList(i + 1, header.size()));
			}
		}
		return new ArrayList<>();
	}

	/**
	 * Returns whether the first parenthesized list of the entity's first line (the input parameters of a function,
	 * the attributes of a methods block) contains the name.
	 */
	public static boolean containsInputParameter(ShallowEntity entity, String name) {
		int depth = 0;
		for (IToken token : getHeaderTokens(entity)) {
			if (token.getType() == ETokenType.LPAREN) {
				depth++;
			} else if (token.getType() == ETokenType.RPAREN) {
				depth--;
				if (depth == 0) {
					return false;
				}
			} else if (depth == 1 && token.getType() == ETokenType.IDENTIFIER && token.getText().equals(name)) {
				return true;
			}
		}
		return false;
	}

	/** Returns the entity's own tokens on its first line. */
	private static List<IToken> getHeaderTokens(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		if (tokens.isEmpty()) {
			return tokens;
		}
		int line = tokens.get(0).getLineNumber();
		return tokens.stream().filter(token -> token.getLineNumber() == line).toList();
	}
}
