// Stand-in for the host engine's eu.cqse.check.framework.util.tokens.TokenUtils (not part of this program): only the members this program calls.
package eu.cqse.check.framework.util.tokens;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import eu.cqse.check.framework.scanner.ETokenType;

/** Helpers for tokens. */
public class TokenUtils {

	/**
	 * The token types whose text keeps its case even in case-insensitive languages (literals and comments: their
	 * case is content, not spelling).
	 */
	public static final Set<ETokenType> ALWAYS_CASE_SENSITIVE_TOKEN_TYPES = Collections.unmodifiableSet(EnumSet.of(
			ETokenType.STRING_LITERAL, ETokenType.CHARACTER_LITERAL, ETokenType.END_OF_LINE_COMMENT,
			ETokenType.TRADITIONAL_COMMENT));

	/** Returns whether the token is a comment. */
	public static boolean isCommentToken(eu.cqse.check.framework.scanner.IToken token) {
		return token.getType().getTokenClass() == ETokenType.ETokenClass.COMMENT;
	}
}
