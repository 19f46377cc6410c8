package com.melnevo.index.migration.permissions_v62;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/** Migration-local copy of a project role of version 62: a set of project permissions. */
public class UnmigratedV62ProjectRole extends UnmigratedV62RoleBase {

	/** Serialization version UID */
	private static final long serialVersionUID = 1L;

	/** The permissions. */
	private final Set<UnmigratedV62EProjectPermission> permissions;

	/** Creates the role. */
	public UnmigratedV62ProjectRole(String readableName, String description, boolean mutable,
			Set<UnmigratedV62EProjectPermission> permissions) {
		super(readableName, description, mutable);
		// An empty set that is not an EnumSet would make EnumSet.copyOf throw, so it is handled
		// first. The copy detaches the role from the caller's set.
		this.permissions = permissions.isEmpty() ? EnumSet.noneOf(UnmigratedV62EProjectPermission.class)
				: EnumSet.copyOf(permissions);
	}

	/** Returns the permissions. */
	public Set<UnmigratedV62EProjectPermission> getPermissions() {
		return Collections.unmodifiableSet(permissions);
	}
}
