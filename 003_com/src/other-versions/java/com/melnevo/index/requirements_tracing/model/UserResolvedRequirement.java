package com.melnevo.index.requirements_tracing.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Requirement with the users resolved for assignee, author and additional assignees.
 */
@ExportToTypeScript
public class UserResolvedRequirement extends Requirement {

	private static final long serialVersionUID = 1L;

	/** The user that has been resolved for the requirement assignee. */
	@JsonProperty("resolvedAssignee")
	private final User resolvedAssignee;

	/** The user that has been resolved for the requirement author. */
	@JsonProperty("resolvedAuthor")
	private final User resolvedAuthor;

	/** The user that has been resolved for the requirement additional assignees. */
	@JsonProperty("resolvedAdditionalAssignees")
	private final List<User> resolvedAdditionalAssignees;

	/** Constructor. */
	public UserResolvedRequirement(Requirement requirement, User resolvedAssignee, User resolvedAuthor,
								   List<User> resolvedAdditionalAssignees) {
		super(requirement);
		this.resolvedAssignee = resolvedAssignee;
		this.resolvedAuthor = resolvedAuthor;
		// The list is kept as given, not copied.
		this.resolvedAdditionalAssignees = resolvedAdditionalAssignees;
	}

	/** Copy constructor. */
	public UserResolvedRequirement(UserResolvedRequirement other) {
		super(other);
		resolvedAssignee = other.resolvedAssignee;
		resolvedAuthor = other.resolvedAuthor;
		// The user objects and list are shared with the source rather than copied.
		resolvedAdditionalAssignees = other.resolvedAdditionalAssignees;
	}

	/** Returns the resolved assignee for the requirement. */
	public User getResolvedAssignee() {
		return resolvedAssignee;
	}
}
