package com.melnevo.index.requirements_tracing.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Class meant to be used when requirements need to be serialized to TypeScript, with the difference to the
 * {@link Requirement} class of resolving the requirement assignees.
 */
@ExportToTypeScript
public class UserResolvedRequirement extends Requirement {

	/**
	 * Serialization ID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The resolved assignee.
	 */
	@JsonProperty("resolvedAssignee")
	private final User resolvedAssignee;

	/**
	 * The resolved author, serialized alongside the plain author ID inherited from the
	 * requirement.
	 */
	@JsonProperty("resolvedAuthor")
	private final User resolvedAuthor;

	/**
	 * The resolved form of the additional assignees, kept as passed in without copying.
	 */
	@JsonProperty("resolvedAdditionalAssignees")
	private final List<User> resolvedAdditionalAssignees;

	/**
	 * Copies the base requirement, then adds the resolved users; the resolved values are stored as
	 * given and may be null.
	 */
	public UserResolvedRequirement(Requirement requirement, User resolvedAssignee, User resolvedAuthor,
								   List<User> resolvedAdditionalAssignees) {
		// The copy constructor duplicates the assignee list, so the source requirement stays
		// unaffected.
		super(requirement);
		this.resolvedAssignee = resolvedAssignee;
		this.resolvedAuthor = resolvedAuthor;
		this.resolvedAdditionalAssignees = resolvedAdditionalAssignees;
	}

	public User getResolvedAssignee() {
		return resolvedAssignee;
	}
}
