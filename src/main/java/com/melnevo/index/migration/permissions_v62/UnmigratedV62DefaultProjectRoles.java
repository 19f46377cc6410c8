package com.melnevo.index.migration.permissions_v62;

import static com.melnevo.index.migration.permissions_v62.UnmigratedV62EProjectPermission.*;

import java.util.EnumSet;
import java.util.List;

/** Migration-local copy of the default project roles of version 62. */
public class UnmigratedV62DefaultProjectRoles {

	/** May view the project. */
	public static final UnmigratedV62ProjectRole VIEWER = new UnmigratedV62ProjectRole("Viewer",
			"May view the project.", true, EnumSet.of(VIEW_PROJECT));

	/** May view the project and upload build data. */
	public static final UnmigratedV62ProjectRole BUILD = new UnmigratedV62ProjectRole("Build",
			"May upload data of builds.", true, EnumSet.of(VIEW_PROJECT, UPLOAD_EXTERNAL_DATA));

	/** May view and work with the project. */
	public static final UnmigratedV62ProjectRole DEVELOPER = new UnmigratedV62ProjectRole("Developer",
			"May view and work with the project.", true, EnumSet.of(VIEW_PROJECT, EDIT_TASKS));

	/** May additionally manage tasks and the blacklist. */
	public static final UnmigratedV62ProjectRole PROJECT_LEAD = new UnmigratedV62ProjectRole("Project Lead",
			"May additionally manage the blacklist.", true, EnumSet.of(VIEW_PROJECT, EDIT_TASKS, EDIT_BLACKLIST));

	/** May change everything of the project. */
	public static final UnmigratedV62ProjectRole PROJECT_ADMIN = new UnmigratedV62ProjectRole("Project Admin",
			"May change everything of the project.", false, EnumSet.allOf(UnmigratedV62EProjectPermission.class));

	/** The roles users may change. */
	public static final List<UnmigratedV62ProjectRole> CHANGEABLE_PROJECT_ROLES = List.of(VIEWER, BUILD, DEVELOPER,
			PROJECT_LEAD);
}
