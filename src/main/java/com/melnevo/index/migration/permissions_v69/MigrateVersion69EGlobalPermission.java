package com.melnevo.index.migration.permissions_v69;

/**
 * This is a special version of {@link EGlobalPermission}. It is used to do
 * migrations. Without a special version the migrations for permissions in a
 * version would use the newest version of {@link EBasicPermissionScope} and
 * {@link EGlobalPermission}. So if a new enum like
 * {@code CREATE_METRIC_THRESHOLD_CONFIGURATIONS} would be added you could not
 * keep the old migration, this class keeps the integrity. This class includes
 * all global permissions from this version that have no new entry after the
 * migrating.
 */
public enum MigrateVersion69EGlobalPermission {

    /** Allow access to administrative services. Mostly affects debug services. */
    ACCESS_ADMINISTRATIVE_SERVICES("Access Administrative Services",
            "Allow access to administrative services. Mostly affects debug services."),

    /** Allow viewing and editing all dashboards including admin dashboards. */
    ADMIN_DASHBOARDS("Admin Dashboards", "Allow viewing and editing all dashboards including admin dashboards."),

    /** Allow backup of global data like users, groups and permissions. */
    BACKUP("Backup Global Data", "Allow backup of global data like users, groups and permissions."),

    /**
     * Allow creation of new projects. The creator has the project administrator
     * role for the project upon creation.
     */
    CREATE_PROJECTS("Create Projects",
            "Allow creation of new projects." + " The creator has the project administrator role" + " for the project"
                    + " upon creation."),

    /**
     * Allow creation of users. The creator has the owner role for the user upon
     * creation.
     */
    CREATE_USERS("Create Users", "Allow creation of users." + " The creator has the " + "owner role for the user"
            + " upon creation."),

    /**
     * Allow creation of groups. The creator has the owner role for the group upon
     * creation.
     */
    CREATE_GROUPS("Create Groups", "Allow creation of groups." + " The creator has the " + "owner role for the group"
            + " upon creation."),

    /**
     * Allow creation of analysis profiles. The creator has the owner role for the
     * analysis profile upon creation.
     */
    CREATE_ANALYSIS_PROFILES("Create Analysis Profiles",
            "Allow creation of " + "analysis profiles. The creator has the owner role for the analysis profile"
                    + " upon creation."),

    /**
     * Allow creation of quality reports. The creator has the owner role for the
     * quality reports upon creation.
     */
    CREATE_QUALITY_REPORTS("Create Quality Reports", "Allow creation of " + "quality reports. The creator has"
            + " the owner role for the " + "quality reports upon creation."),

    /**
     * Allow creation of metric threshold configurations. The creator has the owner
     * role for the metric threshold configuration upon creation.
     */
    CREATE_METRIC_THRESHOLD_CONFIGURATIONS("Create Metric Threshold Configurations", "Allow creation of " +
            "metric threshold configurations. The creator has the owner role for the metric threshold configuration"

            + " upon creation."),

    /**
     * Allow creation of new external accounts for repository connectors, issue
     * trackers etc.. The creator has the owner role for the account upon creation.
     */
    CREATE_EXTERNAL_TOOL_ACCOUNTS("Create External Accounts", "Allow creation of " +
            "new external accounts for repository connectors, issue trackers etc.. The creator has the owner "

            + "role for the account upon creation."),

    /** Allow creating and downloading a support request. */
    CREATE_SUPPORT_REQUEST("Create Support Request", "Allow creating and downloading a support request."),

    /** Allow editing the external metrics schema. */
    EDIT_EXTERNAL_METRICS_SCHEMA("Edit External Metrics Schema", "Allow editing " + "the external metrics"
            + " schema."),

    /** Allow editing external findings and finding groups. */
    EDIT_EXTERNAL_FINDINGS_SCHEMA("Edit External Findings Schema", "Allow editing "
            + "external findings and " + "finding groups."),

    /** Allow editing global notification settings. */
    EDIT_GLOBAL_NOTIFICATION_SETTINGS("Edit Global Notification Settings", "Allow editing " + "global notification "

            + "settings."),

    /** Allow editing server options via the settings page of the admin perspective. */
    EDIT_SERVER_OPTIONS("Edit Server Options", "Allow editing server options via "
            + "the settings page of " + "the admin perspective."),

    /** Allow assigning global roles to users or groups. */
    EDIT_GLOBAL_ROLES("Assign Global Roles", "Allow assigning global roles to users or groups."),

    /**
     * Allow editing the permissions of global- and project roles. Note that a role
     * edit affects all role assignments of that role.
     */
    EDIT_ROLES("Edit Roles",
            "Allow editing the permissions of global-" + " and project roles. Note that a role edit affects" +

                    " all role assignments of that role."),

    /** Allow viewing the system status via the system perspective. */
    VIEW_SYSTEM_STATUS("View System Status", "Allow viewing the " + "system status via the system " + "perspective.");

    /** Constructor. */
    private MigrateVersion69EGlobalPermission(String readableName, String description) {
        // Readable name shown for the permission.
        this.readableName = readableName;
        // Description shown for the permission.
        this.description = description;
    }

    /** The readable name of the permission. */
    public final String readableName;

    /** The description of the permission. */
    public final String description;
}
