package com.melnevo.index.dashboard;

import com.fasterxml.jackson.annotation.JsonCreator;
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

@ExportToTypeScript
public class UserResolvedDashboardDescriptor extends DashboardDescriptor {
	private static final long serialVersionUID = 1L;

	@Nullable
	@JsonProperty("resolvedAuthor")
	private final User resolvedAuthor;

	@Nullable
	@JsonProperty("resolvedOwner")
	private final User resolvedOwner;

	@JsonProperty("canRead")
	private final boolean canRead;

	@JsonProperty("canWrite")
	private final boolean canWrite;

	/**
	 * Constructs a user aware representation of a dashboard
	 */
	public UserResolvedDashboardDescriptor(DashboardDescriptor dashboardDescriptor, ServicePermissions servicePermissions,
										   User user, UserAliasLookup aliasLookup) throws StorageException {
		author = dashboardDescriptor.author;
		comment = dashboardDescriptor.comment;
		userAccessEntries = dashboardDescriptor.userAccessEntries;
		groupAccessEntries = dashboardDescriptor.groupAccessEntries;
		projectAccessEntries = dashboardDescriptor.projectAccessEntries;
		name = dashboardDescriptor.name;
		setDescriptor(dashboardDescriptor.getDescriptor());
		owner = dashboardDescriptor.owner;

		// Rights are evaluated for the given user. Read and read-write are checked separately, so
		// canWrite can be false while canRead is true.
		canRead = dashboardDescriptor.mayBeAccessedBy(
				user, servicePermissions, EDashboardAccessRight.READ);
		canWrite = dashboardDescriptor.mayBeAccessedBy(
				user, servicePermissions, EDashboardAccessRight.READ_WRITE);
		// The author and owner must be copied above before they are resolved.
		resolvedAuthor = aliasLookup.resolveUserAndSanitize(author);
		resolvedOwner = aliasLookup.resolveUserAndSanitize(owner);
		// The access entries are resolved only when present. A null list stays null instead of
		// becoming an empty list.
		if (userAccessEntries != null) {
			this.resolveUserAccessEntries(aliasLookup);
		}
	}

	/**
	 * Used when deserializing from JSON. Only the resolved fields are set here, and the inherited
	 * descriptor fields are left to the deserializer.
	 */
	@JsonCreator
	public UserResolvedDashboardDescriptor(@Nullable @JsonProperty("resolvedAuthor") User resolvedAuthor,
										   @Nullable @JsonProperty("resolvedOwner") User resolvedOwner,
										   @JsonProperty("canRead") boolean canRead,
										   @JsonProperty("canWrite") boolean canWrite) {
		this.resolvedAuthor = resolvedAuthor;
		this.resolvedOwner = resolvedOwner;
		this.canRead = canRead;
		this.canWrite = canWrite;
	}

	/**
	 * Creates a version of this descriptor's user access entries where user ids
	 * are resolved to {@link User} objects
	 */
	private void resolveUserAccessEntries(UserAliasLookup aliasLookup) {
		ArrayList<UserResolvedDashboardAccessEntry> result = new ArrayList<>();
		for (DashboardAccessEntry entry : userAccessEntries) {
			result.add(new UserResolvedDashboardAccessEntry(entry, aliasLookup));
		}

		// The inherited list is replaced with resolved entries in the same order.
		this.userAccessEntries = result;
	}

	/**
	 * Maps a {@link List} of {@link DashboardDescriptor} instances to more
	 * detailed {@link UserResolvedDashboardDescriptor} instances resolving usernames with
	 * the provided {@link UserAliasLookup}
	 * <p>
	 * To convert a {@link List} of {@link DashboardDescriptor} to a {@link List}
	 * of {@link UserResolvedDashboardDescriptor} while preserving order the following
	 * code can be used:
	 *
	 * <pre>
	 *           UserResolvedDashboardDescriptor.resolveUsers(dashboardDescriptors, servicePermissions, user, aliasLookup);
	 * </pre>
	 */
	public static List<UserResolvedDashboardDescriptor> resolveUsers(List<? extends DashboardDescriptor> dashboards,
																	 ServicePermissions servicePermissions, User user, UserAliasLookup userAliasLookup) throws StorageException {
		// A StorageException from any dashboard stops the whole mapping and is passed to the
		// caller.
		return CollectionUtils.mapWithException(dashboards,
				dashboard -> new UserResolvedDashboardDescriptor(dashboard, servicePermissions, user, userAliasLookup));
	}
}
