package org.solmerio.engine.service.user;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AuthenticationManager;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.string.StringUtils;

/** Class for looking up users by username, aliases, full name or e-mail address. */
public class UserAliasLookup {

	/** Mapping of user name to user. */
	private final Map<String, User> allUsers = new HashMap<>();

	/** Mapping of user alias to user. */
	private final Map<String, User> aliasLookup = new HashMap<>();

	/** Mapping of full name to user. */
	private final Map<String, User> fullNameLookup = new HashMap<>();

	/** Mapping of e-Mail address to user. */
	private final Map<String, User> eMailLookup = new HashMap<>();

	/**
	 * A later user overwrites an earlier one that has the same lowercased key in any map.
	 */
	public UserAliasLookup(List<User> users) {
		users.forEach(this::addUser);
	}

	/**
	 * Creates an instance that contains all users of the {@link UserIndex} in the global
	 * store. No changes made through this instance are saved in the global store.
	 */
	public static UserAliasLookup createInstance(SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		UserIndex userIndex = (UserIndex) globalStorageSystem.openGlobalIndex(UserIndex.class, null);
		return new UserAliasLookup(userIndex.getAllEntries().extractSecondList());
	}

	/**
	 * Try the alias and username lookups, then try using the parameter as a full name
	 * or e-mail address and sanitize the authenticators.
	 */
	public User resolveUserAndSanitize(String aliasUsernameOrFullname) {
		// Only this entry point checks for null. The other lookups fail on null in
		// normalizeUsername.
		if (aliasUsernameOrFullname == null) {
			return null;
		}

		// First match wins: username or alias, then full name, then e-mail.
		User user = resolveAliasToUser(aliasUsernameOrFullname);
		if (user == null) {
			user = fullNameLookup.get(normalizeUsername(aliasUsernameOrFullname));
		}
		if (user == null) {
			user = eMailLookup.get(normalizeUsername(aliasUsernameOrFullname));
		}
		if (user != null) {
			// This changes the stored User, so every later lookup of that user sees the sanitized
			// authenticator.
			user.setAuthenticator(AuthenticationManager.getInstance().sanitizeAuthenticator(user.getAuthenticator()));
		}
		return user;
	}

	/**
	 * Try the alias and username lookups, then try using the parameter as a full name
	 * or e-mail address and get that user's username.
	 */
	public String resolveUsername(String aliasUsernameOrFullname) {
		User user = resolveUserAndSanitize(aliasUsernameOrFullname);
		if (user != null) {
			return user.getUsername();
		}

		// Unresolved input is returned unchanged, so callers cannot tell a miss from a match by
		// the result.
		return aliasUsernameOrFullname;
	}

	/**
	 * See {@link UserAliasLookup#resolveAlias(String)}. The difference is that this one returns the whole
	 * {@link User} object instead of just the username.
	 */
	public User resolveAliasToUser(String aliasOrUsername) {
		// Usernames are checked before aliases, so a username wins over another user's identical
		// alias.
		String normalizedAlias = normalizeUsername(aliasOrUsername);
		if (allUsers.containsKey(normalizedAlias)) {
			return allUsers.get(normalizedAlias);
		}
		if (aliasLookup.containsKey(normalizedAlias)) {
			return aliasLookup.get(normalizedAlias);
		}

		// Check for domain name separator in user identifier
		int indexOfBackslash = aliasOrUsername.indexOf('\\');
		// Only the prefix up to the first backslash is stripped per call, e.g. "A\B\name" is
		// retried as "B\name", then as "name".
		if (indexOfBackslash != -1) {
			aliasOrUsername = aliasOrUsername.substring(indexOfBackslash + 1);
			return resolveAliasToUser(aliasOrUsername);
		}

		return null;
	}

	/** Checks whether the passed username is an alias of a user and find the username of that user. */
	public String resolveAlias(String aliasOrUsername) {
		User resolvedUser = resolveAliasToUser(aliasOrUsername);
		if (resolvedUser != null) {
			return resolvedUser.getUsername();
		}

		return aliasOrUsername;
	}

	/**
	 * Returns the full name of the resolved user, or the resolved alias if no user is found.
	 */
	public String resolveAliasToFullName(String alias) {
		String resolvedAlias = resolveAlias(alias);
		// When resolveAlias found nothing, this lookup also misses and the unresolved alias is
		// returned.
		User resolvedUser = allUsers.get(normalizeUsername(resolvedAlias));

		String firstAndLastName = "";
		if (resolvedUser == null) {
			firstAndLastName = resolvedAlias;
		} else {
			firstAndLastName = resolvedUser.getFullName();
		}
		return firstAndLastName;
	}

	private static String normalizeUsername(String username) {
		// Lowercasing with the default locale makes all lookups case-insensitive.
		return username.toLowerCase();
	}

	private void addUser(User user) {
		allUsers.put(normalizeUsername(user.getUsername()), user);
		fullNameLookup.put(normalizeUsername(user.getFullName()), user);

		String eMail = user.getEmailAddress();
		// Empty addresses are skipped so an empty input does not resolve to some user.
		if (!StringUtils.isEmpty(eMail)) {
			eMailLookup.put(normalizeUsername(eMail), user);
		}

		for (String userAlias : user.getAliases()) {
			aliasLookup.put(normalizeUsername(userAlias), user);
		}
	}

}
