package org.solmerio.engine.service.issue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;

/**
 * Replaces the group references by a list <code>[users]</code> where users contains the user names of the group
 * members and, for known users, their mail addresses and aliases.
 */
public class GroupExpansionPreprocessor extends ReplacePreprocessorBase {

	private final static String GROUP_KEYWORD = "membersof";

	private final SchemaAwareStorageSystem storageSystem;

	/**
	 * Opened lazily on first use and then reused for later replacements by this instance.
	 */
	private UserIndex userIndex;

	private UserGroupIndex groupIndex;

	/** Sets the storage system to be used to resolve group members */
	public GroupExpansionPreprocessor(SchemaAwareStorageSystem storageSystem) {
		this.storageSystem = storageSystem;
	}

	/**
	 * Resolves the given membersof part of the query
	 *
	 * @param token
	 *            the token to be used for an error message in the case that the group is not found
	 * @throws QueryParsingException
	 *             if the group was not found
	 */
	private UserGroup resolveGroup(String groupName, QueryToken token) throws QueryParsingException, StorageException {
		if (groupIndex == null) {
			groupIndex = storageSystem.openGlobalIndex(UserGroupIndex.class);
		}
		UserGroup group = groupIndex.getValue(groupName);
		if (group == null) {
			throw new QueryParsingException("Group " + groupName + " does not exist!", token);
		}
		return group;
	}

	/**
	 * Resolves the users in the given group. If one of the users does not exist, he will appear only as username in the
	 * returned list. Otherwise his mail address and aliases will be added to the returned list.
	 */
	private List<String> resolveUsers(UserGroup group) throws StorageException {

		if (userIndex == null) {
			userIndex = storageSystem.openGlobalIndex(UserIndex.class);
		}

		// The copy gives a list with a fixed order, so indexes into the lookup result line up with
		// the names.
		List<String> usernames = new ArrayList<>(group.getUserNames());
		List<User> users = userIndex.getValues(usernames);

		List<String> result = new ArrayList<>();
		// This relies on getValues returning one entry per requested name in the same order, with
		// null for unknown users. Example: names [a, b], with only b known, give [a, b, b's mail,
		// b's aliases...].
		for (int i = 0; i < usernames.size(); i++) {
			result.add(usernames.get(i));
			if (users.get(i) != null) {
				result.add(users.get(i).getEmailAddress());
				result.addAll(users.get(i).getAliases());
			}
		}
		return result;
	}

	/** Inserts the given list of usernames as list. */
	private static void insertUsernames(List<String> userNames, int tokenPosition, List<QueryToken> tokens) {
		// Every generated token takes the keyword's position, so parse errors map back to the
		// membersof expression.
		tokens.add(new QueryToken(EQueryTokenType.BRACKET_OPEN, "[", tokenPosition));

		// Commas go only between elements, so an empty group yields the token sequence "[" "]".
		boolean first = true;
		for (String userName : userNames) {
			if (!first) {
				tokens.add(new QueryToken(EQueryTokenType.COMMA, ",", tokenPosition));
			}
			first = false;
			tokens.add(new QueryToken(EQueryTokenType.LITERAL, userName, tokenPosition));
		}

		tokens.add(new QueryToken(EQueryTokenType.BRACKET_CLOSE, "]", tokenPosition));
	}

	@Override
	protected String getKeyword() {
		return GROUP_KEYWORD;
	}

	@Override
	protected int insertReplacement(int index, List<QueryToken> tokens, List<QueryToken> result,
			Set<String> encounteredValues) throws StorageException, QueryParsingException {
		String groupName = extractParameterName(tokens, index + 1);

		UserGroup group = resolveGroup(groupName, tokens.get(index));
		List<String> userNames = resolveUsers(group);
		insertUsernames(userNames, tokens.get(index).getPosition(), result);

		// Consumes the keyword, the group name and the following token, as the baseline
		// preprocessor also does.
		return 3;
	}
}
