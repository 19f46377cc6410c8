package com.melnevo.index.migration.permissions_v62;

/** Migration-local copy of the global permissions as written since version 62. */
public enum MigratedV62EGlobalPermission {

	/** Access administrative services. */
	ACCESS_ADMINISTRATIVE_SERVICES,

	/** Admin dashboards. */
	ADMIN_DASHBOARDS,

	/** Backup. */
	BACKUP,

	/** Create projects. */
	CREATE_PROJECTS,

	/** Create users. */
	CREATE_USERS,

	/** Create groups. */
	CREATE_GROUPS,

	/** Create analysis profiles. */
	CREATE_ANALYSIS_PROFILES,

	/** Create metric threshold configurations. */
	CREATE_METRIC_THRESHOLD_CONFIGURATIONS,

	/** Create external tool accounts. */
	CREATE_EXTERNAL_TOOL_ACCOUNTS,

	/** Edit external metrics schema. */
	EDIT_EXTERNAL_METRICS_SCHEMA,

	/** Edit external findings schema. */
	EDIT_EXTERNAL_FINDINGS_SCHEMA,

	/** Edit global notification settings. */
	EDIT_GLOBAL_NOTIFICATION_SETTINGS,

	/** Edit server options. */
	EDIT_SERVER_OPTIONS,

	/** Edit global roles. */
	EDIT_GLOBAL_ROLES,

	/** Edit roles. */
	EDIT_ROLES,

	/** View system status. */
	VIEW_SYSTEM_STATUS
}
