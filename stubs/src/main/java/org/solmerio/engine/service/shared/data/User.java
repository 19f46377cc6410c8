// Stand-in for the host engine's org.solmerio.engine.service.shared.data.User (not part of this program): only the members this program calls.
package org.solmerio.engine.service.shared.data;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/** A user of the server: user name, name, e-mail address, how the user authenticates, aliases and groups. */
public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The user name (unique). */
	private final String username;

	/** The first name. */
	private final String firstName;

	/** The last name. */
	private final String lastName;

	/** The e-mail address. */
	private final String emailAddress;

	/** The name of the authenticator the user logs in with. */
	private String authenticator;

	/** Other names of the user (e.g. in repositories). */
	private final Set<String> aliases = new HashSet<>();

	/** The ids of the groups the user is in. */
	private final Set<String> groupIds = new HashSet<>();

	/** Constructor. */
	public User(String username, String firstName, String lastName, String emailAddress, String authenticator) {
		this.username = username;
		this.firstName = firstName;
		this.lastName = lastName;
		this.emailAddress = emailAddress;
		this.authenticator = authenticator;
	}

	/** Returns the user name. */
	public String getUsername() {
		return username;
	}

	/** Returns first and last name. */
	public String getFullName() {
		return (firstName + " " + lastName).trim();
	}

	/** Returns the e-mail address. */
	public String getEmailAddress() {
		return emailAddress;
	}

	/** Returns the name of the authenticator the user logs in with. */
	public String getAuthenticator() {
		return authenticator;
	}

	/** Sets the name of the authenticator the user logs in with. */
	public void setAuthenticator(String authenticator) {
		this.authenticator = authenticator;
	}

	/** Returns the other names of the user. */
	public Set<String> getAliases() {
		return aliases;
	}

	/** Returns the ids of the groups the user is in. */
	public Set<String> getGroupIds() {
		return groupIds;
	}

	/** Adds the user to the groups; returns whether the user was not in all of them before. */
	public boolean addGroupIds(Collection<String> additionalGroupIds) {
		return groupIds.addAll(additionalGroupIds);
	}
}
