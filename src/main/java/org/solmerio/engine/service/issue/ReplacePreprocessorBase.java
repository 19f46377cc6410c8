package org.solmerio.engine.service.issue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.IQueryPreprocessor;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class of query preprocessors that replace a keyword (and the tokens after it) by other tokens. A keyword with a
 * parameter is written {@code keyword(parameter)}.
 */
public abstract class ReplacePreprocessorBase implements IQueryPreprocessor {

	/** Returns the keyword that is replaced (compared ignoring case). */
	protected abstract String getKeyword();

	/**
	 * Appends the replacement of the keyword at the index of the original tokens to the result (which holds the
	 * replaced tokens before the keyword) and returns how many of the tokens after the keyword it consumed.
	 */
	protected int insertReplacement(int index, List<QueryToken> originalTokens, List<QueryToken> result)
			throws QueryParsingException, StorageException {
		// Subclasses must override one of the two overloads. Otherwise the first occurrence of the
		// keyword in a query throws here.
		throw new UnsupportedOperationException(getClass().getSimpleName() + " does not replace " + getKeyword());
	}

	/**
	 * Like {@link #insertReplacement(int, List, List)}, also given the texts of the literal tokens seen before the
	 * keyword.
	 */
	protected int insertReplacement(int index, List<QueryToken> originalTokens, List<QueryToken> result,
			Set<String> encounteredValues) throws QueryParsingException, StorageException {
		return insertReplacement(index, originalTokens, result);
	}

	/**
	 * The return value of insertReplacement is added to i before the loop's own increment.
	 * Example: for "kw ( p ) x", the keyword is at 0, 3 tokens are consumed, and i goes 0 → 3 → 4,
	 * which is x. Tokens consumed by a replacement are never added to encounteredValues.
	 */
	@Override
	public List<QueryToken> preprocess(List<QueryToken> tokens) throws QueryParsingException, StorageException {
		List<QueryToken> result = new ArrayList<>();
		Set<String> encounteredValues = new HashSet<>();
		for (int i = 0; i < tokens.size(); i++) {
			QueryToken token = tokens.get(i);
			// The keyword is matched by text alone, whatever the token type, so a literal spelled
			// like the keyword is replaced too.
			if (token.getText().equalsIgnoreCase(getKeyword())) {
				i += insertReplacement(i, tokens, result, encounteredValues);
			} else {
				if (token.getType() == EQueryTokenType.LITERAL) {
					encounteredValues.add(token.getText());
				}
				result.add(token);
			}
		}
		return result;
	}

	/**
	 * Returns the parameter of a keyword, for which the tokens from the index must be an opening parenthesis, the
	 * parameter and a closing parenthesis.
	 */
	protected static String extractParameterName(List<QueryToken> tokens, int index) throws QueryParsingException {
		// The index points at the opening parenthesis, that is keyword index + 1. The size check
		// comes first so the get calls cannot go out of bounds. Example: [kw, (, p, )] with index
		// 1 gives 3 < 4, which passes.
		if (index + 2 >= tokens.size() || !tokens.get(index).getText().equals("(")
				|| tokens.get(index + 1).getType() != EQueryTokenType.LITERAL
				|| !tokens.get(index + 2).getText().equals(")")) {
			throw new QueryParsingException("Expected a parameter in parentheses", tokens);
		}
		return tokens.get(index + 1).getText();
	}
}
