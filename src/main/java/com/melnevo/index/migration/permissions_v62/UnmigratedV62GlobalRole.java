package com.melnevo.index.migration.permissions_v62;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/** Migration-local copy of a global role of version 62: a set of global permissions. */
public class UnmigratedV62GlobalRole extends UnmigratedV62RoleBase {

	/** Serialization version UID */
	private static final long serialVersionUID = 1L;

	/** The permissions. */
	private final Set<UnmigratedV62EGlobalPermission> permissions;

	/** Creates the role. */
	public UnmigratedV62GlobalRole(String readableName, String description, boolean mutable, Set<UnmigratedV62EGlobalPermission> permissions) {
		super(readableName, description, mutable);
		// EnumSet.copyOf throws on an empty collection that is not an EnumSet, since it cannot
		// infer the enum type. The copy detaches the role from the caller's set.
		this.permissions = permissions.isEmpty() ? EnumSet.noneOf(UnmigratedV62EGlobalPermission.class) : EnumSet.copyOf(permissions);
	}

	/** Returns the permissions. */
	public Set<UnmigratedV62EGlobalPermission> getPermissions() {
		return Collections.unmodifiableSet(permissions);
	}
}
