package com.melnevo.index.dashboard;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Descriptor specifying the content of a metric dashboard.
 */
@ExportToTypeScript
public class DashboardDescriptor extends DashboardDescriptorBase {

	private static final long serialVersionUID = 1L;

	/** The optional author of this dashboard. */
	@JsonProperty("author")
	public @Nullable String author;

	/** The optional comment of this dashboard. */
	@JsonProperty("comment")
	public String comment;

	/** The optional user dashboard entries of this dashboard. */
	@JsonProperty("userAccessEntries")
	public @Nullable ArrayList<DashboardAccessEntry> userAccessEntries;

	/** The optional group dashboard entries of this dashboard. */
	@JsonProperty("groupAccessEntries")
	public @Nullable ArrayList<DashboardAccessEntry> groupAccessEntries;

	/** The optional project dashboard entries of this dashboard. */
	@JsonProperty("projectAccessEntries")
	public @Nullable ArrayList<DashboardAccessEntry> projectAccessEntries;

	/** Returns whether this dashboard may be accessed by the given user. */
	@SuppressWarnings("null")
	public boolean mayBeAccessedBy(User user, ServicePermissions permissions, EDashboardAccessRight accessRight)
			throws StorageException {
		// The owner and admins always pass, whatever right is requested; other users need an entry
		// that matches them and grants the requested right.
		return this.owner.equals(user.getUsername()) || permissions.hasAdminDashboardAccess()
				|| checkAccessForEntries(userAccessEntries, entry -> entry.userOrGroup.equals(user.getUsername()),
						accessRight)
				|| checkAccessForEntries(groupAccessEntries,
						entry -> user.getGroupIds().contains(entry.userOrGroup), accessRight)
				|| checkAccessForEntries(projectAccessEntries,
						entry -> permissions.mayReadProject(new PublicProjectId(entry.userOrGroup)), accessRight);
	}


	/** Helper for {@link #mayBeAccessedBy(User, ServicePermissions, EDashboardAccessRight)}. */
	private static <T extends DashboardAccessEntry> boolean checkAccessForEntries(List<T> accessEntries,
			CollectionUtils.FunctionWithException<T, Boolean, StorageException> mayAccess,
			EDashboardAccessRight accessRight) throws StorageException {

		// A missing entry list grants nothing, as does an empty one.
		if (accessEntries == null) {
			return false;
		}

		for (T accessEntry : accessEntries) {
			// The match is tested first, so the project check (which may hit storage) runs for
			// each entry before its right is compared.
			if (mayAccess.apply(accessEntry) && accessEntry.accessRight.includes(accessRight)) {
				return true;
			}
		}

		return false;
	}

}
