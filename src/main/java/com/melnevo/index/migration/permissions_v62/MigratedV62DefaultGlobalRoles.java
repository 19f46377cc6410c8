package com.melnevo.index.migration.permissions_v62;

import java.util.EnumSet;

/** Migration-local copy of the default global roles as written since version 62. */
public class MigratedV62DefaultGlobalRoles {

	/** May create projects. */
	public static final MigratedV62GlobalRole PROJECT_CREATOR = new MigratedV62GlobalRole("Project Creator",
			"May create projects.", true, EnumSet.of(MigratedV62EGlobalPermission.CREATE_PROJECTS));

	/** May do everything. */
	public static final MigratedV62GlobalRole INSTANCE_ADMIN = new MigratedV62GlobalRole("Instance Admin",
			"May do everything.", false, EnumSet.allOf(MigratedV62EGlobalPermission.class));
}
