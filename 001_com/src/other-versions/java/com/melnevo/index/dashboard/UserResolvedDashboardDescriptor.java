/*
 * Wraps a copied dashboard descriptor together with the author and owner resolved through a
 * UserAliasLookup, plus whether the given user may read and write it, all exposed as JSON
 * properties. The constructor copies the base fields first, computes both access flags against the
 * source descriptor, resolves author and owner, and then swaps any user access entries for
 * resolved wrappers. resolveUsers builds one instance per dashboard of a list, with the same
 * permissions, user and lookup for each.
 */
package com.melnevo.index.dashboard;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * A {@link DashboardDescriptor} that has been enriched with users.
 */
@ExportToTypeScript
public class UserResolvedDashboardDescriptor extends DashboardDescriptor {

	private static final long serialVersionUID = 1L;

	/**
	 * UserResolved from {@link #author}.
	 */
	@SuppressWarnings("unused")
	@JsonProperty("resolvedAuthor")
	@Nullable
	private final User resolvedAuthor;

	/**
	 * Resolved from {@link #owner}.
	 */
	@SuppressWarnings("unused")
	@JsonProperty("resolvedOwner")
	@Nullable
	private final User resolvedOwner;

	/**
	 * True when the user passed to the constructor may access the dashboard with READ rights under
	 * the given permissions; fixed at construction.
	 */
	@SuppressWarnings("unused")
	@JsonProperty("canRead")
	private final boolean canRead;

	/**
	 * Same check as canRead, but for READ_WRITE rights.
	 */
	@SuppressWarnings("unused")
	@JsonProperty("canWrite")
	private final boolean canWrite;

	public UserResolvedDashboardDescriptor(DashboardDescriptor dashboardDescriptor, ServicePermissions permissions,
			User user, UserAliasLookup userAliasLookup) throws StorageException {
		this.author = dashboardDescriptor.author;
		this.comment = dashboardDescriptor.comment;
		this.userAccessEntries = dashboardDescriptor.userAccessEntries;
		this.groupAccessEntries = dashboardDescriptor.groupAccessEntries;
		this.projectAccessEntries = dashboardDescriptor.projectAccessEntries;
		this.name = dashboardDescriptor.name;
		setDescriptor(dashboardDescriptor.getDescriptor());
		// Author and owner must be copied before the lookups below, which read this object's own
		// fields.
		this.owner = dashboardDescriptor.owner;

		// Both flags are asked of the source descriptor, not this copy, so they do not depend on
		// the copy's replaced access entries.
		this.canRead = dashboardDescriptor.mayBeAccessedBy(user, permissions, EDashboardAccessRight.READ);
		this.canWrite = dashboardDescriptor.mayBeAccessedBy(user, permissions, EDashboardAccessRight.READ_WRITE);

		resolvedAuthor = userAliasLookup.resolveUserAndSanitize(author);
		resolvedOwner = userAliasLookup.resolveUserAndSanitize(owner);

		// A null user access list stays null rather than becoming an empty list.
		if (userAccessEntries != null) {
			resolveUserAccessEntries(userAliasLookup);
		}
	}

	/**
	 * Wraps each entry in list order and assigns a new list, so the source descriptor's list,
	 * shared since construction, is left unchanged; an empty list yields an empty new list.
	 */
	private void resolveUserAccessEntries(UserAliasLookup userAliasLookup) {
		ArrayList<UserResolvedDashboardAccessEntry> entries = new java.util.ArrayList<>();
		for (DashboardAccessEntry entry : userAccessEntries) {
			entries.add(new UserResolvedDashboardAccessEntry(entry, userAliasLookup));
		}
		userAccessEntries = entries;
	}

	public static List<UserResolvedDashboardDescriptor> resolveUsers(List<? extends DashboardDescriptor> dashboards,
			ServicePermissions permissions, User user, UserAliasLookup userAliasLookup) throws StorageException {
		return CollectionUtils.mapWithException(dashboards,
				dashboard -> new UserResolvedDashboardDescriptor(dashboard, permissions, user, userAliasLookup));
	}
}
