// Stand-in for the host engine's org.solmerio.engine.service.permissions.DefaultProjectRoles (not part of this program): only the members this program calls.
package org.solmerio.engine.service.permissions;

import org.solmerio.engine.service.permissions.roles.ProjectRole;

/** The project roles every instance has. */
public class DefaultProjectRoles {

	/** May upload data of builds. */
	public static final ProjectRole BUILD = new ProjectRole("Build");

	/** May view and work with the project. */
	public static final ProjectRole DEVELOPER = new ProjectRole("Developer");

	/** May additionally manage tasks and baselines. */
	public static final ProjectRole PROJECT_LEAD = new ProjectRole("Project Lead");

	/** May change everything of the project. */
	public static final ProjectRole PROJECT_ADMIN = new ProjectRole("Project Admin");
}
