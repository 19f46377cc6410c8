/*
 * Adds resolved user objects for the assignee, author and additional assignees to a spec item. The
 * spec item data passes through SpecItem's copy constructor, which copies its lists, while the
 * resolved users are stored exactly as given.
 */
package com.melnevo.index.requirements_tracing.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * A generic representation of a specification item returned from every
 * external tool issue service with resolved users.
 */
@ExportToTypeScript
public class UserResolvedSpecItem extends SpecItem {

	@JsonProperty("resolvedAssignee")
	private final @Nullable User resolvedAssignee;

	@JsonProperty("resolvedAuthor")
	private final @Nullable User resolvedAuthor;

	@JsonProperty("resolvedAdditionalAssignees")
	private final List<User> resolvedAdditionalAssignees;

	private static final long serialVersionUID = 1L;

	public UserResolvedSpecItem(SpecItem specItem, @Nullable User resolvedAssignee,
			@Nullable User resolvedAuthor, List<User> resolvedAdditionalAssignees) {
		super(specItem);
		this.resolvedAssignee = resolvedAssignee;
		this.resolvedAuthor = resolvedAuthor;
		// The list reference itself is kept, so later changes the caller makes to it show through.
		this.resolvedAdditionalAssignees = resolvedAdditionalAssignees;
	}

	/**
	 * Copy constructor.
	 */
	public UserResolvedSpecItem(UserResolvedSpecItem other) {
		super(other);
		this.resolvedAssignee = other.resolvedAssignee;
		this.resolvedAuthor = other.resolvedAuthor;
		// The copy shares this user list with the source, unlike the SpecItem lists that super
		// copies.
		this.resolvedAdditionalAssignees = other.resolvedAdditionalAssignees;
	}

}
