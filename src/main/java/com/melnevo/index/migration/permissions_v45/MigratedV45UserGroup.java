package com.melnevo.index.migration.permissions_v45;

import java.util.Set;
import java.util.TreeSet;

/** Migration-local copy of a user group as written since version 45: its members, without roles. */
public class MigratedV45UserGroup implements MigratedV45ISubject {

	/** Serialization version UID */
	private static final long serialVersionUID = 1L;

	/** The name. */
	private final String name;

	/** The tool the members authenticate with. */
	private final V45EAuthenticationTool authenticationTool;

	/** The group in the remote tool, or {@code null}. */
	private final String remoteGroup;

	/** The remote server, or {@code null}. */
	private final String remoteServer;

	/** The names of the members. */
	private final Set<String> userNames = new TreeSet<>();

	/** Creates the group. */
	public MigratedV45UserGroup(String name, V45EAuthenticationTool authenticationTool, String remoteGroup,
			String remoteServer) {
		// Values are taken as given; the remote group and remote server may be null.
		this.name = name;
		this.authenticationTool = authenticationTool;
		this.remoteGroup = remoteGroup;
		this.remoteServer = remoteServer;
	}

	@Override
	public String getName() {
		return name;
	}

	/** Adds a member. */
	public void addUser(String userName) {
		// In a TreeSet: sorted by name, duplicates dropped, and a null name throws a
		// NullPointerException.
		userNames.add(userName);
	}
}
