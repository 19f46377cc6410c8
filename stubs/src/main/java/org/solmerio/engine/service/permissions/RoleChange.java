// Stand-in for the host engine's org.solmerio.engine.service.permissions.RoleChange (not part of this program): only the members this program calls.
package org.solmerio.engine.service.permissions;

import java.io.Serializable;

import org.solmerio.engine.service.shared.data.UserGroup;

/** Gives a user group a role (by its readable name). */
public class RoleChange implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The group. */
	private final UserGroup group;

	/** The readable name of the role. */
	private final String roleName;

	/** Creates the change. */
	public RoleChange(UserGroup group, String roleName) {
		this.group = group;
		this.roleName = roleName;
	}

	/** Returns the name of the group. */
	public String getGroupName() {
		return group.getName();
	}

	/** Returns the readable name of the role. */
	public String getRoleName() {
		return roleName;
	}
}
