package com.melnevo.index.dashboard;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

import javax.annotation.Nullable;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Descriptor of a dashboard. */
@ExportToTypeScript
public class DashboardDescriptor extends DashboardDescriptorBase {

	/** {@link java.io.Serializable} version identifier. */
	private static final long serialVersionUID = 1L;

	/** The author. */
	@JsonProperty("author")
	@Nullable
	// TODO should be not null when we have decided what to do with the
	// existing dashboards
	public String author;

	/** Comment to the Dashboard (may be null) */
	@JsonProperty("comment")
	public String comment;

	/** The users. */
	@JsonProperty("userAccessEntries")
	@Nullable
	public ArrayList<UserResolvedDashboardAccessEntry> userAccessEntries;

	/** The groups. */
	@JsonProperty("groupAccessEntries")
	@Nullable
	public ArrayList<UserResolvedDashboardAccessEntry> groupAccessEntries;

	/** The projects. */
	@JsonProperty("projectAccessEntries")
	@Nullable
	public ArrayList<UserResolvedDashboardAccessEntry> projectAccessEntries;

	/**
	 * Returns true if the given user may access the dashboard.
	 *
	 * @throws StorageException
	 *             if loading of group membership data fails
	 */
	public boolean mayBeAccessedBy(User user, ServicePermissions servicePermissions,
			EDashboardAccessRight requestedAccessRight) throws StorageException {

		// Access is granted by ownership, admin dashboard access, or a matching user, group or
		// project entry whose right covers the requested one; checks stop at the first success.
		// Throws if owner is null.
		return owner.equals(user.getUsername()) || servicePermissions.hasAdminDashboardAccess() || checkAccessForEntries(
				userAccessEntries, uae -> uae.userOrGroup.equals(user.getUsername()), requestedAccessRight)

				|| checkAccessForEntries(groupAccessEntries, aae -> user.getGroupIds().contains(aae.userOrGroup),
						requestedAccessRight)

				|| checkAccessForEntries(projectAccessEntries,
						pae -> servicePermissions.mayReadProject(pae.userOrGroup), requestedAccessRight);
	}

	/* Checks access for all access entries matching the given predicate. */
	private static boolean checkAccessForEntries(ArrayList<UserResolvedDashboardAccessEntry> accessEntries,
			CollectionUtils.FunctionWithException<DashboardAccessEntry, Boolean, StorageException> mayAccess,
			EDashboardAccessRight requestedAccessRight) throws StorageException {
		// A null entry list grants nothing.
		if (accessEntries != null) {
			// check all access entries, otherwise deny access
			for (DashboardAccessEntry accessEntry : accessEntries) {
				// The entry must both match the caller and carry a right that includes the
				// requested one.
				if (mayAccess.apply(accessEntry) && accessEntry.accessRight.includes(requestedAccessRight)) {
					return true;
				}
			}
		}
		return false;
	}
}
