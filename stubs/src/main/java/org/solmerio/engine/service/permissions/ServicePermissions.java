// Stand-in for the host engine's org.solmerio.engine.service.permissions.ServicePermissions (not part of this program): only the members this program calls.
package org.solmerio.engine.service.permissions;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.User;

/** The permissions of a user. This stand-in has no user management: its permissions grant nothing. */
public class ServicePermissions {

	/** The user whose permissions these are, or {@code null}. */
	private final User user;

	/** Creates the permissions of no particular user. */
	public ServicePermissions() {
		this(null);
	}

	/** Creates the permissions of the user. */
	public ServicePermissions(User user) {
		this.user = user;
	}

	/** Fails because the global permission is not granted. */
	public void checkGlobalPermissionWithLegacyException(EGlobalPermission permission) throws UnauthorizedException {
		throw new UnauthorizedException("Missing permission " + permission);
	}

	/** Returns whether the user has the permission in the project: never, in this stand-in. */
	public boolean userHasProjectPermission(EProjectPermission permission) {
		return false;
	}

	/** Returns whether the user may administer all dashboards: never, in this stand-in. */
	public boolean hasAdminDashboardAccess() {
		return false;
	}

	/** Returns whether the user may read the project: never, in this stand-in. */
	public boolean mayReadProject(PublicProjectId projectId) {
		return false;
	}

	/** Fails because the permission for the instance of the scope is not granted. */
	public void checkBasicPermissionWithLegacyException(EBasicPermissionScope scope, String instance,
			EBasicPermission permission) throws UnauthorizedException {
		throw new UnauthorizedException("Missing permission " + permission + " for " + scope + " " + instance);
	}
}
