package org.solmerio.engine.service.issue;

import java.util.List;

import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;
import org.solmerio.engine.service.shared.data.User;

/**
 * Replaces the {@value #CURRENT_USER_KEYWORD} keyword by the current user's name and aliases.
 */
public class CurrentUserPreprocessor extends ReplacePreprocessorBase {

	private static final String CURRENT_USER_KEYWORD = "currentUser()";

	/** The current user. */
	private final User currentUser;

	/**
	 * Creates a new {@link CurrentUserPreprocessor} for the given user.
	 * 
	 * @param currentUser
	 *            the user for which the preprocessor is supposed to operate.
	 */
	public CurrentUserPreprocessor(User currentUser) {
		this.currentUser = currentUser;
	}

	/**
	 * Inserts tokens for the given user name, full name, email address and
	 * aliases to the result. If any of these are not defined (i.e. empty), they
	 * are omitted.
	 */
	private void insertUserNames(List<QueryToken> result, int tokenPosition) {
		result.add(new QueryToken(EQueryTokenType.BRACKET_OPEN, "[", tokenPosition));

		// the username must always be defined
		result.add(
				new QueryToken(EQueryTokenType.LITERAL, currentUser.getUsername(), tokenPosition));
		insertUserName(currentUser.getFullName(), result, tokenPosition);
		insertUserName(currentUser.getEmailAddress(), result, tokenPosition);
		for (String alias : currentUser.getAliases()) {
			insertUserName(alias, result, tokenPosition);
		}

		result.add(new QueryToken(EQueryTokenType.BRACKET_CLOSE, "]", tokenPosition));
	}

	/** Inserts a name to the result. */
	private static void insertUserName(String userName, List<QueryToken> result,
			int tokenPosition) {
		// Empty names are skipped so the list never holds an empty literal or a doubled comma.
		if (userName.isEmpty()) {
			return;
		}
		result.add(new QueryToken(EQueryTokenType.COMMA, ",", tokenPosition));
		result.add(new QueryToken(EQueryTokenType.LITERAL, userName, tokenPosition));
	}

	@Override
	protected String getKeyword() {
		return CURRENT_USER_KEYWORD;
	}

	@Override
	protected int insertReplacement(int index, List<QueryToken> originalTokens,
			List<QueryToken> result) {
		// remove the last token from the result and put the token sequence
		// "in [<username>, <fullName>, <email>, <aliases>]" in its place
		result.remove(result.size() - 1);
		// The new "in" takes the position of the replaced token so error positions still match the
		// query text.
		result.add(new QueryToken(EQueryTokenType.IN, "in", originalTokens.get(index - 1).getPosition()));
		insertUserNames(result, originalTokens.get(index).getPosition());
		// Returning 0 reports that no original tokens past the keyword were consumed.
		return 0;
	}
}
