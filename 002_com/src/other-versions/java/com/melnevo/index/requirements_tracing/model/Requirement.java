/*
 * Models a requirement as a MelnevoIssue with an extra list of additional assignees. Instances
 * come from one of three places: the Jackson creator, which rebuilds one from its JSON fields; the
 * copy constructors; or RequirementBuilder, which creates a bare instance through the private
 * constructor and fills it in through the inherited setters. Each constructor copies the incoming
 * assignee list into its own ArrayList. The getter hands out only a read-only view of that list.
 * Equality and hash code extend the parent's with that list.
 */
package com.melnevo.index.requirements_tracing.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;

@ExportToTypeScript
public class Requirement extends MelnevoIssue {

	private static final long serialVersionUID = 1L;

	@JsonProperty("additionalAssignees")
	private final List<String> additionalAssignees;

	/**
	 * Used only by the builder: passes 0L as the update time and leaves subject, author and the
	 * other text fields for the builder's setters.
	 */
	private Requirement(String id, long created, List<String> additionalFieldNames, List<String> additionalFieldValues,
			String url, String parentId) {
		super(id, created, 0L, url, additionalFieldNames, additionalFieldValues, parentId);
		additionalAssignees = new ArrayList<>();
	}

	@JsonCreator
	public Requirement(@JsonProperty("id") String id, @JsonProperty("subject") String subject,
			@JsonProperty("assignee") String assignee, @JsonProperty("author") String author,
			@JsonProperty("description") String description, @JsonProperty("created") long created,
			@JsonProperty("updated") long updated, @JsonProperty("status") String status,
			@JsonProperty("closed") boolean closed, @JsonProperty("url") String url,
			@JsonProperty("additionalFieldNames") List<String> additionalFieldNames,
			@JsonProperty("additionalFieldValues") List<String> additionalFieldValues,
			@JsonProperty("parentId") String parentId,
			@JsonProperty("additionalAssignees") List<String> additionalAssignees) {

		super(id, subject, assignee, author, description, created, updated, status, closed, url, additionalFieldNames,
				additionalFieldValues, parentId);
		// Copied so that later changes to the caller's list do not leak in; a null list makes the
		// ArrayList copy constructor throw NullPointerException.
		this.additionalAssignees = new ArrayList<>(additionalAssignees);
		CCSMAssert.isNotNull(id, "A requirement must have a non-empty ID.");
	}

	public Requirement(Requirement requirement) {
		super(requirement);
		this.additionalAssignees = new ArrayList<>(requirement.additionalAssignees);
	}

	public Requirement(MelnevoIssue issue, List<String> additionalAssignees) {
		super(issue);
		this.additionalAssignees = new ArrayList<>(additionalAssignees);
	}

	/**
	 * Appends rather than replaces, so duplicates and earlier entries are kept.
	 */
	private void addAdditionalAssignees(List<String> additionalAssignees) {
		this.additionalAssignees.addAll(additionalAssignees);
	}

	/**
	 * The view is read-only but live, so later builder calls on this instance still show through
	 * it.
	 */
	public List<String> getAdditionalAssignees() {
		return Collections.unmodifiableList(additionalAssignees);
	}

	/**
	 * Builder to create new requirement objects.
	 */
	public static class RequirementBuilder {

		/**
		 * One instance is mutated in place by every setter call, and build returns that same
		 * object, so calls made after build still change the requirement already handed out.
		 */
		private final Requirement requirement;

		/**
		 * The id, created date, additional fields, url and parent id of the
		 * requirement are initialized here, as they must always be set by new builder
		 * instances.
		 */
		public RequirementBuilder(String id, long created, List<String> additionalFieldNames,
				List<String> additionalFieldValues, String url, String parentId) {
			CCSMAssert.isNotNull(id, "A requirement must have a non-empty ID.");
			requirement = new Requirement(id, created, additionalFieldNames, additionalFieldValues, url,
					parentId);
		}

		@VisibleForTesting
		public RequirementBuilder(String id) {
			CCSMAssert.isNotNull(id, "A requirement must have a non-empty ID.");
			// Fills fixed defaults for tests: created time 1, no additional fields, and empty url
			// and parent id.
			requirement = new Requirement(id, 1, Collections.emptyList(), Collections.emptyList(), "", "");
		}

		public RequirementBuilder subject(String title) {
			// A null title is stored as an empty string, as in the other text setters below.
			requirement.setSubject(StringUtils.emptyIfNull(title));
			return this;
		}

		public RequirementBuilder description(String description) {
			requirement.setDescription(StringUtils.emptyIfNull(description));
			return this;
		}

		public RequirementBuilder author(String author) {
			requirement.setAuthor(StringUtils.emptyIfNull(author));
			return this;
		}

		public RequirementBuilder assignee(String assignee) {
			requirement.setAssignee(StringUtils.emptyIfNull(assignee));
			return this;
		}

		/**
		 * Repeated calls accumulate: calling with [a] and then [b] leaves [a, b].
		 */
		public RequirementBuilder additionalAssignees(List<String> assignees) {
			requirement.addAdditionalAssignees(assignees);
			return this;
		}

		public RequirementBuilder status(String status) {
			requirement.setStatus(StringUtils.emptyIfNull(status));
			return this;
		}

		public RequirementBuilder updated(long updated) {
			requirement.setUpdated(updated);
			return this;
		}

		public Requirement build() {
			return requirement;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// Exact class comparison, so a subclass instance never equals a plain Requirement.
		if (o == null || getClass() != o.getClass())
			return false;
		if (!super.equals(o))
			return false;
		Requirement that = (Requirement) o;
		// List equality is order-sensitive: [a, b] and [b, a] make two requirements unequal.
		return Objects.equals(additionalAssignees, that.additionalAssignees);
	}

	@Override
	public int hashCode() {
		// Combines the same fields that equals compares, keeping equal objects' hashes equal.
		return Objects.hash(super.hashCode(), additionalAssignees);
	}

}
