package com.melnevo.index.dataflow;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.scanner.ScannerUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * A transformation of the token stream of a language: each occurrence of the search pattern is replaced by the
 * replacement pattern. Patterns are code; a variable ({@code $} and a name) in the search pattern matches a balanced
 * sequence of tokens (at least one), which takes the variable's places in the replacement. Written as
 * '&lt;language&gt;#&lt;search pattern&gt;#&lt;replacement pattern&gt;', e.g. {@code CS#assertNotNull($a)#if($a ==
 * null){return;}}.
 */
public class TokenTransformation {

	/** Token types that open a nested part. */
	private static final Set<ETokenType> OPENING = EnumSet.of(ETokenType.LPAREN, ETokenType.LBRACK,
			ETokenType.LBRACE);

	/** Token types that close a nested part. */
	private static final Set<ETokenType> CLOSING = EnumSet.of(ETokenType.RPAREN, ETokenType.RBRACK,
			ETokenType.RBRACE);

	/** The language whose tokens are transformed. */
	private final ELanguage language;

	/** The tokens of the search pattern. */
	private final List<IToken> search;

	/** The tokens of the replacement pattern. */
	private final List<IToken> replacement;

	private TokenTransformation(ELanguage language, List<IToken> search, List<IToken> replacement) {
		this.language = language;
		this.search = search;
		this.replacement = replacement;
	}

	/** Parses a transformation written as '&lt;language&gt;#&lt;search pattern&gt;#&lt;replacement pattern&gt;'. */
	public static TokenTransformation parse(String transformation) throws SolmeRioException {
		// The limit of 3 keeps any further '#' inside the replacement. The search pattern cannot
		// contain '#'.
		String[] parts = transformation.split("#", 3);
		if (parts.length != 3) {
			throw new SolmeRioException("Token transformation is not of the form "
					+ "'<language>#<search pattern>#<replacement pattern>': " + transformation);
		}
		ELanguage language;
		try {
			// Only the language is trimmed. It must be the name of an ELanguage constant, e.g. CS.
			language = ELanguage.valueOf(parts[0].trim());
		} catch (IllegalArgumentException e) {
			throw new SolmeRioException("Unknown language in token transformation: " + transformation, e);
		}
		List<IToken> search = ScannerUtils.getTokens(parts[1], language, "transformation");
		// An empty pattern would match with zero length, which apply treats as no match.
		if (search.isEmpty()) {
			throw new SolmeRioException("Empty search pattern in token transformation: " + transformation);
		}
		return new TokenTransformation(language, search, ScannerUtils.getTokens(parts[2], language, "transformation"));
	}

	/** Returns the language whose tokens are transformed. */
	public ELanguage getLanguage() {
		return language;
	}

	/** Returns the tokens with each occurrence of the search pattern replaced. */
	public List<IToken> apply(List<IToken> tokens) {
		List<IToken> result = new ArrayList<>();
		int index = 0;
		while (index < tokens.size()) {
			Map<String, List<IToken>> bindings = new HashMap<>();
			int end = match(tokens, index, 0, bindings);
			// -1 means no match. Because search is non-empty and every variable binds at least one
			// token, any match ends past index.
			if (end <= index) {
				result.add(tokens.get(index));
				index++;
				continue;
			}
			// Replacement tokens take the offset and line of the first replaced token. Bound
			// tokens keep their own positions.
			IToken position = tokens.get(index);
			for (IToken token : replacement) {
				// A replacement token whose text names no variable bound by the search pattern is
				// copied literally.
				List<IToken> bound = bindings.get(token.getText());
				if (bound != null) {
					result.addAll(bound);
				} else {
					result.add(new ReplacementToken(token, position));
				}
			}
			// Scanning resumes after the match, so replaced output is never matched again and
			// matches never overlap.
			index = end;
		}
		return result;
	}

	/** Matches the search pattern from the pattern index on at the token index; returns the end or -1. */
	private int match(List<IToken> tokens, int tokenIndex, int patternIndex, Map<String, List<IToken>> bindings) {
		if (patternIndex == search.size()) {
			return tokenIndex;
		}
		IToken patternToken = search.get(patternIndex);
		if (!isVariable(patternToken)) {
			// Tokens are compared by text only, not by type.
			if (tokenIndex < tokens.size() && tokens.get(tokenIndex).getText().equals(patternToken.getText())) {
				return match(tokens, tokenIndex + 1, patternIndex + 1, bindings);
			}
			return -1;
		}
		String variable = patternToken.getText();
		List<IToken> bound = bindings.get(variable);
		// A variable that occurs again must match the same token texts as its first binding.
		if (bound != null) {
			for (int i = 0; i < bound.size(); i++) {
				if (tokenIndex + i >= tokens.size()
						|| !tokens.get(tokenIndex + i).getText().equals(bound.get(i).getText())) {
					return -1;
				}
			}
			return match(tokens, tokenIndex + bound.size(), patternIndex + 1, bindings);
		}
		// The shortest balanced run is tried first and extended on failure. For assertNotNull($a)
		// on `assertNotNull ( x . y ) ;`, $a tries `x`, then `x .`, then binds `x . y` because `)`
		// follows.
		int depth = 0;
		for (int end = tokenIndex; end < tokens.size(); end++) {
			ETokenType type = tokens.get(end).getType();
			if (OPENING.contains(type)) {
				depth++;
			} else if (CLOSING.contains(type) && --depth < 0) {
				break;
			}
			// A run may end only where brackets balance, never inside a nested part.
			if (depth == 0) {
				bindings.put(variable, tokens.subList(tokenIndex, end + 1));
				int matchEnd = match(tokens, end + 1, patternIndex + 1, bindings);
				if (matchEnd >= 0) {
					return matchEnd;
				}
			}
		}
		// Drops the last tried binding, so the failed attempt leaves no binding for this variable.
		bindings.remove(variable);
		return -1;
	}

	private static boolean isVariable(IToken token) {
		// A lone "$" is matched literally.
		return token.getText().length() > 1 && token.getText().startsWith("$");
	}

	/** A token of the replacement pattern, placed where the replaced tokens started. */
	private static final class ReplacementToken implements IToken {

		private final IToken patternToken;

		private final IToken position;

		private ReplacementToken(IToken patternToken, IToken position) {
			this.patternToken = patternToken;
			this.position = position;
		}

		@Override
		public String getText() {
			return patternToken.getText();
		}

		@Override
		public ETokenType getType() {
			return patternToken.getType();
		}

		@Override
		public int getOffset() {
			return position.getOffset();
		}

		@Override
		public int getLineNumber() {
			return position.getLineNumber();
		}

		@Override
		public ELanguage getLanguage() {
			return position.getLanguage();
		}

		@Override
		public String getOriginId() {
			return position.getOriginId();
		}
	}
}
