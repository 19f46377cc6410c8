package com.melnevo.index.dashboard;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * A dashboard access entry with additional user information. This is the representation for exposing to the UI.
 */
@ExportToTypeScript
public class UserResolvedDashboardAccessEntry extends DashboardAccessEntry {

	private static final long serialVersionUID = 1L;

	/** The resolved user. */
	@JsonProperty("resolvedUser")
	private @Nullable User resolvedUser;

	/** (De-)serialization constructor */
	@JsonCreator
	public UserResolvedDashboardAccessEntry() {
	}

	/** Constructor. */
	public UserResolvedDashboardAccessEntry(DashboardAccessEntry entry, UserAliasLookup userAliasLookup) {
		// Copies the plain entry fields first, because the user lookup below reads userOrGroup.
		accessRight = entry.accessRight;
		userOrGroup = entry.userOrGroup;

		// Stays null for the deserialization constructor; only this constructor fills in the
		// resolved user.
		resolvedUser = userAliasLookup.resolveUserAndSanitize(userOrGroup);
	}

}
