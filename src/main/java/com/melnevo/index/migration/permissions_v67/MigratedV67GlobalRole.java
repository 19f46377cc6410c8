package com.melnevo.index.migration.permissions_v67;

import com.melnevo.index.migration.permissions_v62.MigratedV62RoleBase;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/** Migration-local copy of a global role as written since version 67: a set of global permissions. */
public class MigratedV67GlobalRole extends MigratedV62RoleBase {

	/** Serialization version UID */
	private static final long serialVersionUID = 1L;

	/** The permissions. */
	private final Set<MigratedV67EGlobalPermission> permissions;

	/** Creates the role. */
	public MigratedV67GlobalRole(String readableName, String description, boolean mutable,
			Set<MigratedV67EGlobalPermission> permissions) {
		super(readableName, description, mutable);
		// EnumSet.copyOf throws for an empty collection that is not an EnumSet, as it cannot tell
		// the enum type. Hence the separate branch, and the copy detaches the role from the
		// caller's set.
		this.permissions = permissions.isEmpty() ? EnumSet.noneOf(MigratedV67EGlobalPermission.class)
				: EnumSet.copyOf(permissions);
	}

	/** Returns the permissions. */
	public Set<MigratedV67EGlobalPermission> getPermissions() {
		return Collections.unmodifiableSet(permissions);
	}
}
