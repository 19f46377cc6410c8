package com.melnevo.index.issues.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * A {@link MelnevoIssue} extended with resolved 'assignee' and 'author'
 * information.
 */
@ExportToTypeScript
public class UserResolvedMelnevoIssue extends MelnevoIssue {

	private static final long serialVersionUID = 1L;
	
	/**
	 * The explicit JSON names keep the serialized keys fixed even if the fields are renamed.
	 */
	@JsonProperty("resolvedAssignee")
	private final User resolvedAssignee;
	
	@JsonProperty("resolvedAuthor")
	private final User resolvedAuthor;
	
	/**
	 * Copies the base issue's data and adds the two resolved users; either may be null when no
	 * user could be resolved, and no check is made here.
	 */
	public UserResolvedMelnevoIssue(MelnevoIssue issue, User resolvedAssignee, User resolvedAuthor) {
		super(issue);
		this.resolvedAssignee = resolvedAssignee;
		this.resolvedAuthor = resolvedAuthor;
	}

	/** Returns the user resolved from the {@link #getAssignee()} of this issue. */
	public User getResolvedAssignee() {
		return resolvedAssignee;
	}	
}
