package org.solmerio.engine.service.user;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AuthenticationManager;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.string.StringUtils;

/** This class translates user aliases to users based on the user index in the database. */
public class UserAliasLookup {

	/** Maps usernames of all users to their corresponding {@link User} object. */
	private final Map<String, User> allUsers;
	/**
	 * Keys of all three maps are lower-cased via normalizeUsername.
	 */
	private final Map<String, User> aliasLookup;
	private final Map<String, User> fullNameLookup;
	private final Map<String, User> eMailLookup;

	/** Constructor filling the lookup maps. */
	public UserAliasLookup(List<User> users) {
		allUsers = new HashMap<String, User>();
		aliasLookup = new HashMap<String, User>();
		fullNameLookup = new HashMap<String, User>();
		eMailLookup = new HashMap<String, User>();

		users.forEach(this::addUser);
	}

	/** Create a {@link UserAliasLookup} from the username index. */
	public static UserAliasLookup createInstance(SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		UserIndex userIndex = globalStorageSystem.openGlobalIndex(UserIndex.class);
		return new UserAliasLookup(userIndex.getAllEntries().extractSecondList());
	}

	/**
	 * Resolves the given alias, account name, full name or e-mail address to a user and sanitizes
	 * the authenticator of the {@link User}.
	 * 
	 * Returns null if the user could not be resolved.
	 */
	public @Nullable User resolveUserAndSanitize(String aliasUsernameOrFullname) {
		// Guard needed because normalizeUsername dereferences the input.
		if (aliasUsernameOrFullname == null) {
			return null;
		}

		// Lookup order: user name, alias, full name, e-mail.
		User user = resolveAliasToUser(aliasUsernameOrFullname);
		if (user == null) {
			// Full-name and e-mail lookups match the whole input only, without stripping a
			// backslash prefix.
			user = fullNameLookup.get(normalizeUsername(aliasUsernameOrFullname));
		}
		if (user == null) {
			user = eMailLookup.get(normalizeUsername(aliasUsernameOrFullname));
		}

		if (user != null) {
			// This mutates the User instance held in the lookup maps, so every later lookup of
			// this user returns the already sanitized object.
			user.setAuthenticator(
					AuthenticationManager.getInstance()
							.sanitizeAuthenticator(user.getAuthenticator()));
		}

		return user;
	}

	/**
	 * Resolves the given alias, username, full name or e-mail address to the username. Returns the
	 * given value if it could not be resolved.
	 */
	public String resolveUsername(String aliasUsernameOrFullname) {
		User user = resolveUserAndSanitize(aliasUsernameOrFullname);
		if (user != null) {
			return user.getUsername();
		}
		return aliasUsernameOrFullname;
	}

	/**
	 * Resolves the given alias or username to a {@link User} object. Returns null if the alias or
	 * username could not be resolved.
	 */
	public User resolveAliasToUser(String aliasOrUsername) {
		String normalizedAlias = normalizeUsername(aliasOrUsername);
		// User names are checked before aliases, so a user name wins over another user's alias
		// with the same lower-cased key.
		if (allUsers.containsKey(normalizedAlias)) {
			return allUsers.get(normalizedAlias);
		}
		if (aliasLookup.containsKey(normalizedAlias)) {
			return aliasLookup.get(normalizedAlias);
		}

		// Retry with the part after the first backslash (e.g. a domain prefix)
		int indexOfBackslash = aliasOrUsername.indexOf('\\');
		if (indexOfBackslash != -1) {
			aliasOrUsername = aliasOrUsername.substring(indexOfBackslash + 1);
			// Recurses once per backslash and drops one prefix each time: "a\b\c" tries "b\c",
			// then "c", and ends when no backslash is left.
			return resolveAliasToUser(aliasOrUsername);
		}

		return null;
	}

	/**
	 * Resolves the given alias or username to the username. Returns the given value if it could not
	 * be resolved.
	 */
	public String resolveAlias(String aliasOrUsername) {
		User resolvedUser = resolveAliasToUser(aliasOrUsername);
		if (resolvedUser != null) {
			return resolvedUser.getUsername();
		}
		return aliasOrUsername;
	}

	/**
	 * Resolves the given alias or username to the full name. Returns the given value as full name if
	 * it could not be resolved.
	 */
	public String resolveAliasToFullName(String alias) {
		String resolvedAlias = resolveAlias(alias);
		// Unresolved input comes back unchanged from resolveAlias, misses here and is returned as
		// the full name.
		User resolvedUser = allUsers.get(normalizeUsername(resolvedAlias));

		String firstAndLastName = "";

		if (resolvedUser == null) {
			firstAndLastName = resolvedAlias;
		} else {
			firstAndLastName = resolvedUser.getFullName();
		}
		return firstAndLastName;
	}

	/**
	 * Normalizes a username for lookup.
	 * <p>
	 * Please do always use this method when accessing the lookup maps as it is not guaranteed that
	 * the username in the database is in lower case.
	 */
	private static String normalizeUsername(String username) {
		return username.toLowerCase();
	}

	private void addUser(User user) {
		// On duplicate normalized keys in any map, the user added last replaces the earlier one.
		allUsers.put(normalizeUsername(user.getUsername()), user);

		// We can directly add the full name because the key in the map is already normalized through
		// normalizeUsername().
		fullNameLookup.put(normalizeUsername(user.getFullName()), user);

		String eMail = user.getEmailAddress();
		// Users without an e-mail address get no entry, so an empty input never matches them by
		// e-mail.
		if (!StringUtils.isEmpty(eMail)) {
			eMailLookup.put(normalizeUsername(eMail), user);
		}

		for (String userAlias : user.getAliases()) {
			aliasLookup.put(normalizeUsername(userAlias), user);
		}
	}
}
