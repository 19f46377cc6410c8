/*
 * Copies a dashboard template descriptor's description, name, owner and descriptor into a subclass
 * that also carries the owner resolved through a UserAliasLookup, exposed as JSON property
 * resolvedOwner. resolveUsers applies this to every template of a list.
 */
package com.melnevo.index.dashboard.templates;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * A {@link DashboardTemplateDescriptor} enriched with the resolved owner.
 *
 */
@ExportToTypeScript
public class UserResolvedDashboardTemplateDescriptor extends DashboardTemplateDescriptor {

	private static final long serialVersionUID = 1L;

	/**
	 * Resolved from {@link #owner}.
	 */
	@SuppressWarnings("unused")
	@JsonProperty("resolvedOwner")
	private final User resolvedOwner;

	public UserResolvedDashboardTemplateDescriptor(DashboardTemplateDescriptor dashboardTemplateDescriptor,
			UserAliasLookup userAliasLookup) {
		this.description = dashboardTemplateDescriptor.description;
		this.name = dashboardTemplateDescriptor.name;
		// The owner must be copied before the lookup below, which reads this object's owner field.
		this.owner = dashboardTemplateDescriptor.owner;
		setDescriptor(dashboardTemplateDescriptor.getDescriptor());
		// Resolved once here; a later change to owner does not update it.
		resolvedOwner = userAliasLookup.resolveUserAndSanitize(owner);
	}

	/**
	 * Elements are typed as the base class but each is a UserResolvedDashboardTemplateDescriptor.
	 */
	public static List<DashboardTemplateDescriptor> resolveUsers(List<? extends DashboardTemplateDescriptor> templates,
			UserAliasLookup userAliasLookup) {
		return CollectionUtils.map(templates,
				template -> new UserResolvedDashboardTemplateDescriptor(template, userAliasLookup));
	}

}
