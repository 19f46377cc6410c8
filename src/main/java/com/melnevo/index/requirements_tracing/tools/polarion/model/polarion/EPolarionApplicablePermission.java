package com.melnevo.index.requirements_tracing.tools.polarion.model.polarion;

/**
 * Holds permissions for accessing Polarion data. These are used to check if the user has the rights required, e.g. to
 * fetch the work items contained in a module.
 */
public enum EPolarionApplicablePermission {

    /** Check if the user behind the {@code PolarionServiceClient} instance has permission to read the project. */
    READ_PROJECT("com.polarion.persistence.object.Project.read"),
    /**
     * Check if the user behind the {@code PolarionServiceClient} instance has permission to read the module belonging
     * to the project.
     */
    READ_MODULE("com.polarion.persistence.object.Module.read"),
    /** Check if the user behind the {@code PolarionServiceClient} instance has permission to read work items. */
    READ_WORK_ITEM("com.polarion.persistence.object.WorkItem.read");

    /** The ID that Polarion uses internally to identify the permission. */
    private final String permissionId;

    /**
     * The IDs are sent as-is to the security service's permission check, so they must match the
     * server's strings exactly.
     */
    private EPolarionApplicablePermission(String permissionId) {
        this.permissionId = permissionId;
    }

    /** Returns the {@link #permissionId}. */
    public String getPermissionId() {
        return permissionId;
    }

}
