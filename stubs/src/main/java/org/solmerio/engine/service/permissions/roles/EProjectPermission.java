// Stand-in for the host engine's org.solmerio.engine.service.permissions.roles.EProjectPermission (not part of this program): only the members this program calls.
package org.solmerio.engine.service.permissions.roles;

/** Stand-in for the engine's EProjectPermission. */
public enum EProjectPermission {

	/** View all user data. */
	VIEW_ALL_USER_DATA;
}
