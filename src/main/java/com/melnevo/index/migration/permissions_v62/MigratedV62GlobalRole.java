package com.melnevo.index.migration.permissions_v62;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/** Migration-local copy of a global role as written since version 62: a set of global permissions. */
public class MigratedV62GlobalRole extends MigratedV62RoleBase {

	/** Serialization version UID */
	private static final long serialVersionUID = 1L;

	/** The permissions. */
	private final Set<MigratedV62EGlobalPermission> permissions;

	/** Creates the role. */
	public MigratedV62GlobalRole(String readableName, String description, boolean mutable, Set<MigratedV62EGlobalPermission> permissions) {
		super(readableName, description, mutable);
		// EnumSet.copyOf rejects an empty collection that is not an EnumSet, because it cannot
		// tell the enum type. That is why the empty case has its own branch. The copy keeps later
		// changes to the caller's set out of the role.
		this.permissions = permissions.isEmpty() ? EnumSet.noneOf(MigratedV62EGlobalPermission.class) : EnumSet.copyOf(permissions);
	}

	/** Returns the permissions. */
	public Set<MigratedV62EGlobalPermission> getPermissions() {
		// Callers get a read-only view. Changes to the role's set would still show through it, but
		// nothing in this class makes any.
		return Collections.unmodifiableSet(permissions);
	}
}
