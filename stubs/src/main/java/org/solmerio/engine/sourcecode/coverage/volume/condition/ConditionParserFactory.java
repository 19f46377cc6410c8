// Stand-in for the host engine's org.solmerio.engine.sourcecode.coverage.volume.condition.ConditionParserFactory (not part of this program): only the members this program calls.
package org.solmerio.engine.sourcecode.coverage.volume.condition;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Creates the condition parsers for a language. The condition of a statement is the text in the first parentheses of
 * its start tokens (for languages without them, e.g. Ada, the tokens after the keyword up to "then"/"loop"); its
 * sub-conditions are split at the boolean and/or operators outside of parentheses.
 */
public class ConditionParserFactory {

	/** The texts of the keywords that end a condition without parentheses. */
	private static final Set<String> CONDITION_END_KEYWORDS = Set.of("then", "loop", "do");

	/** The boolean operators that separate sub-conditions. */
	private static final Set<ETokenType> BOOLEAN_OPERATORS = EnumSet.of(ETokenType.ANDAND, ETokenType.OROR,
			ETokenType.AND, ETokenType.OR, ETokenType.XOR);

	/** Returns the condition extractor for the language. */
	public static IConditionExtractor createConditionExtractor(ELanguage language) {
		return entity -> {
			List<IToken> tokens = entity.ownStartTokens();
			int open = indexOfType(tokens, ETokenType.LPAREN);
			if (open >= 0) {
				int depth = 0;
				for (int i = open; i < tokens.size(); i++) {
					ETokenType type = tokens.get(i).getType();
					if (type == ETokenType.LPAREN) {
						depth++;
					} else if (type == ETokenType.RPAREN && --depth == 0) {
						return new Condition(new ArrayList<>(tokens.subList(open + 1, i)));
					}
				}
				return null;
			}
			for (int i = 1; i < tokens.size(); i++) {
				if (CONDITION_END_KEYWORDS.contains(tokens.get(i).getText().toLowerCase())) {
					return new Condition(new ArrayList<>(tokens.subList(1, i)));
				}
			}
			return null;
		};
	}

	/** Returns the sub-condition parser for the language. */
	public static ISubConditionParser createSubConditionParser(ELanguage language) {
		return condition -> {
			List<Condition> subConditions = new ArrayList<>();
			List<IToken> current = new ArrayList<>();
			int depth = 0;
			for (IToken token : condition.getTokens()) {
				ETokenType type = token.getType();
				if (type == ETokenType.LPAREN) {
					depth++;
				} else if (type == ETokenType.RPAREN) {
					depth--;
				}
				if (depth == 0 && BOOLEAN_OPERATORS.contains(type)) {
					subConditions.add(new Condition(current));
					current = new ArrayList<>();
				} else {
					current.add(token);
				}
			}
			subConditions.add(new Condition(current));
			return subConditions;
		};
	}

	private static int indexOfType(List<IToken> tokens, ETokenType type) {
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getType() == type) {
				return i;
			}
		}
		return -1;
	}
}
