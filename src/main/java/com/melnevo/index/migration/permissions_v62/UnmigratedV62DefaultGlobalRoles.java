package com.melnevo.index.migration.permissions_v62;

import java.util.EnumSet;
import java.util.List;

/** Migration-local copy of the default global roles of version 62. */
public class UnmigratedV62DefaultGlobalRoles {

	/** May create projects. */
	public static final UnmigratedV62GlobalRole PROJECT_CREATOR = new UnmigratedV62GlobalRole("Project Creator",
			"May create projects.", true, EnumSet.of(UnmigratedV62EGlobalPermission.CREATE_PROJECTS));

	/** May do everything. */
	public static final UnmigratedV62GlobalRole INSTANCE_ADMIN = new UnmigratedV62GlobalRole("Instance Admin",
			"May do everything.", false, EnumSet.allOf(UnmigratedV62EGlobalPermission.class));

	/** The roles users may change. */
	public static final List<UnmigratedV62GlobalRole> CHANGEABLE_GLOBAL_ROLES = List.of(PROJECT_CREATOR);
}
