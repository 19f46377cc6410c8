// Stand-in for the host engine's org.solmerio.engine.service.shared.data.UserGroup (not part of this program): only the members this program calls.
package org.solmerio.engine.service.shared.data;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/** A named group of users. */
public class UserGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name. */
	private final String name;

	/** The names of the users in the group. */
	private final Set<String> userNames = new TreeSet<>();

	/** Creates the empty group. */
	public UserGroup(String name) {
		this.name = name;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the names of the users in the group. */
	public Set<String> getUserNames() {
		return Collections.unmodifiableSet(userNames);
	}

	/** Adds the users; returns whether the group changed. */
	public boolean addUserNames(Collection<String> names) {
		return userNames.addAll(names);
	}
}
