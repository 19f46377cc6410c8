package com.melnevo.index.dashboard;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * A <code>DashboardAccessEntry</code> with an attachment for a resolved user or group object.
 */
@ExportToTypeScript
public class UserResolvedDashboardAccessEntry extends DashboardAccessEntry {

    /** {@link java.io.Serializable} version identifier. */
    private static final long serialVersionUID = 1L;

    /**
     * Filled only by the converting constructor; the empty constructor leaves it null.
     */
    @JsonProperty("resolvedUser")
    private User resolvedUser;

    /**
     * Used by Jackson for deserialization.
     */
    @JsonCreator
    public UserResolvedDashboardAccessEntry() {
    }

    /** Creates an instance with given {@code entry} and using {@code userAliasLookup} to resolve the user. */
    public UserResolvedDashboardAccessEntry(DashboardAccessEntry entry, UserAliasLookup userAliasLookup) {
        this.accessRight = entry.accessRight;
        this.userOrGroup = entry.userOrGroup;
        // Resolved even for group entries, since userOrGroup is passed on as is.
        this.resolvedUser = userAliasLookup.resolveUserAndSanitize(this.userOrGroup);
    }

}
