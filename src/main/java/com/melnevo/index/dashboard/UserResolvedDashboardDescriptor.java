/*
 * Turns a stored dashboard descriptor into a UI-facing copy that adds the resolved author and
 * owner, read and write flags for one user, and access entries whose users are resolved. The main
 * constructor copies the inherited fields, evaluates access for the given user and then resolves
 * users through the alias lookup. resolveUsers applies that constructor to a list of dashboards.
 */
package com.melnevo.index.dashboard;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * A dashboard descriptor with additional user information. This is the representation for exposing to the UI.
 */
@ExportToTypeScript
public class UserResolvedDashboardDescriptor extends DashboardDescriptor {

	private static final long serialVersionUID = 1L;

	/** The resolved author. */
	@JsonProperty("resolvedAuthor")
	private final @Nullable User resolvedAuthor;

	/** The resolved owner. */
	@JsonProperty("resolvedOwner")
	private final @Nullable User resolvedOwner;

	/** Readable for current user? */
	@JsonProperty("canRead")
	private final boolean canRead;

	/** Writable for current user? */
	@JsonProperty("canWrite")
	private final boolean canWrite;

	/** Constructor. */
	public UserResolvedDashboardDescriptor(DashboardDescriptor descriptor, ServicePermissions permissions, User user,
			UserAliasLookup userAliasLookup) throws StorageException {

		author = descriptor.author;
		comment = descriptor.comment;
		group = descriptor.group;

		// These assignments copy list references, not lists, so the access entry lists are shared
		// with the source descriptor until resolveUserAccessEntries replaces the user list.
		userAccessEntries = descriptor.userAccessEntries;
		groupAccessEntries = descriptor.groupAccessEntries;
		projectAccessEntries = descriptor.projectAccessEntries;

		name = descriptor.name;
		setDescriptor(descriptor.getDescriptor());

		owner = descriptor.owner;

		// Both flags are computed once, at construction, for the given user and permissions;
		// nothing recomputes them afterwards.
		canRead = descriptor.mayBeAccessedBy(user, permissions, EDashboardAccessRight.READ);
		canWrite = descriptor.mayBeAccessedBy(user, permissions, EDashboardAccessRight.READ_WRITE);

		// resolve users
		resolvedAuthor = userAliasLookup.resolveUserAndSanitize(author);
		// Resolution reads the author and owner fields copied above, so those copies must come
		// first.
		resolvedOwner = userAliasLookup.resolveUserAndSanitize(owner);

		// A null user entry list stays null rather than becoming empty.
		if (userAccessEntries != null) {
			// resolve users in access entries
			resolveUserAccessEntries(userAliasLookup);
		}

	}

	/** (De-)serialization constructor */
	@JsonCreator
	public UserResolvedDashboardDescriptor(@JsonProperty("resolvedAuthor") @Nullable User resolvedAuthor,
			@JsonProperty("resolvedOwner") @Nullable User resolvedOwner, @JsonProperty("canRead") boolean canRead,
			@JsonProperty("canWrite") boolean canWrite) {
		// Only the four added fields are set here; this constructor copies nothing from a source
		// descriptor.
		this.resolvedAuthor = resolvedAuthor;
		this.resolvedOwner = resolvedOwner;
		this.canRead = canRead;
		this.canWrite = canWrite;
	}

	/**
	 * Resolves all users in the access entries using the given alias lookup.
	 */
	private void resolveUserAccessEntries(UserAliasLookup userAliasLookup) {
		// A new list is built, so the source descriptor's list, which this object shared until
		// now, is left unmodified; each entry is wrapped together with its resolved user.
		ArrayList<DashboardAccessEntry> entries = new ArrayList<>();
		for (DashboardAccessEntry entry : userAccessEntries) {
			entries.add(new UserResolvedDashboardAccessEntry(entry, userAliasLookup));
		}

		userAccessEntries = entries;
	}

	/** Resolves users for the given list of dashboards. */
	public static List<UserResolvedDashboardDescriptor> resolveUsers(
			List<? extends DashboardDescriptor> dashboards, ServicePermissions permissions, User user,
			UserAliasLookup userAliasLookup) throws StorageException {
		// Builds one resolved descriptor per input dashboard; a StorageException from any
		// constructor call propagates out of this method.
		return CollectionUtils.mapWithException(dashboards,
				dashboard -> new UserResolvedDashboardDescriptor(dashboard, permissions, user,
						userAliasLookup));
	}

}
