package com.melnevo.index.migration.permissions_v45;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Migration-local copy of a user group of version 45: its members, its single role and the projects of the role. */
public class UnmigratedV45UserGroup implements Serializable {

	/** Serialization version UID */
	private static final long serialVersionUID = 1L;

	/** The name. */
	private String name;

	/** The tool the members authenticate with. */
	private V45EAuthenticationTool authenticationTool;

	/** The group in the remote tool, or {@code null}. */
	private String remoteGroup;

	/** The remote server, or {@code null}. */
	private String remoteServer;

	/** The names of the members. */
	private List<String> userNames = new ArrayList<>();

	/** The role of the members. */
	private UnmigratedV45ERole role;

	/** The projects the role applies to. */
	private List<String> projects = new ArrayList<>();

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the tool the members authenticate with. */
	public V45EAuthenticationTool getAuthenticationTool() {
		return authenticationTool;
	}

	/** Returns the group in the remote tool, or {@code null}. */
	public String getRemoteGroup() {
		return remoteGroup;
	}

	/** Returns the remote server, or {@code null}. */
	public String getRemoteServer() {
		return remoteServer;
	}

	/** Returns the names of the members. */
	public List<String> getUserNames() {
		// Returns the list itself, not a copy; it may hold duplicates, which the migration drops
		// by copying it into a set.
		return userNames;
	}

	/** Returns the role of the members. */
	public UnmigratedV45ERole getRole() {
		// There are no setters, so this holds only what deserialization filled in; the migration
		// cannot handle a null role.
		return role;
	}

	/** Returns the projects the role applies to. */
	public List<String> getProjects() {
		// Returns the list itself; every entry receives the role of the group in the migration.
		return projects;
	}
}
