package com.melnevo.index.migration.permissions_v69;

import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

/**
 * This is a special version of {@link EBasicPermissionScope}. It is used to do
 * migrations. Without a special version the migrations for permissions in a
 * version would use the newest version of {@link EBasicPermissionScope} and
 * {@link EGlobalPermission}. So if a new enum like
 * {@code METRIC_THRESHOLD_CONFIGURATION} would be added you could not keep the
 * old migration, this class keeps the integrity. This class includes all
 * permission scopes from this version that have no new entry after the
 * migrating.
 */
public enum MigrateVersion69EBasicPermissionScope {

    /**
     * Basic permissions for users. If the user has this permission a link for
     * creating a user will be shown in the title bar.
     */
    USERS("User", EGlobalPermission.CREATE_USERS),

    /**
     * Basic permissions for groups. If the user has this permission a link for
     * creating a group will be shown in the title bar.
     */
    GROUPS("Group", EGlobalPermission.CREATE_GROUPS),

    /**
     * Basic permissions for analysis profiles. If the user has this permission a
     * link for creating a analysis profile will be shown in the title bar.
     */
    ANALYSIS_PROFILES("Analysis Profile", EGlobalPermission.CREATE_ANALYSIS_PROFILES),

    /**
     * Basic permissions for metric threshold configuration. If the user has this
     * permission a link for creating a metric threshold configuration will be shown
     * in the title bar.
     */
    METRIC_THRESHOLD_CONFIGURATIONS("Metric Threshold Configuration",
            EGlobalPermission.CREATE_METRIC_THRESHOLD_CONFIGURATIONS),

    /**
     * Basic permissions for external tool accounts. If the user has this permission
     * a link for creating a external tool account will be shown in the title bar.
     */
    EXTERNAL_TOOL_ACCOUNTS("External Accounts", EGlobalPermission.CREATE_EXTERNAL_TOOL_ACCOUNTS),

    /**
     * Basic permissions for quality reports. If the user has this permission a link
     * for creating a quality report will be shown in the title bar.
     */
    REPORTS("Quality Report", EGlobalPermission.CREATE_QUALITY_REPORTS);

    /**
     * Constructor.
     */
    private MigrateVersion69EBasicPermissionScope(String readableName, EGlobalPermission createPermission) {
        // Readable name of the scope.
        this.readableName = readableName;
        // The create permission references the current EGlobalPermission enum, so the named
        // constants must keep existing there.
        this.createPermission = createPermission;
    }

    /**
     * The readable name of this scope.
     */
    public final String readableName;

    /**
     * The permission to create resources of this scope. This permission can affect
     * different resources or disable the create link in the title bar.
     */
    public final EGlobalPermission createPermission;
}
