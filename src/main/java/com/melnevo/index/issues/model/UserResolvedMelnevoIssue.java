package com.melnevo.index.issues.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Model issue that additionally contains the resolved users of assignee and author
 */

@ExportToTypeScript
public class UserResolvedMelnevoIssue extends MelnevoIssue {

	private static final long serialVersionUID = 1L;

	/**
	 * The resolved User object of the assignee
	 */
	@JsonProperty("resolvedAssignee")
	private final @Nullable User resolvedAssignee;

	/**
	 * The resolved User object of the author
	 */
	@JsonProperty("resolvedAuthor")
	private final @Nullable User resolvedAuthor;

	/**
	 * Full constructor
	 */
	public UserResolvedMelnevoIssue(MelnevoIssue issue, @Nullable User resolvedAssignee,
			@Nullable User resolvedAuthor) {
		// Both resolved users may be null and are stored as given, next to whatever the base
		// constructor takes over from the given issue.
		super(issue);
		this.resolvedAssignee = resolvedAssignee;
		this.resolvedAuthor = resolvedAuthor;
	}

}
