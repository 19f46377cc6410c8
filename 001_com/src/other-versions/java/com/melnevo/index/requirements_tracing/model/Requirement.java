/*
 * Holds a requirement as an issue plus a list of additional assignees. It can be created three
 * ways: through RequirementBuilder, by Jackson through the annotated constructor, or by copying
 * another requirement. The builder creates one instance up front and each fluent call changes that
 * instance, so build hands back the same object. Equality and hashing extend the superclass
 * versions with the assignee list.
 */
package com.melnevo.index.requirements_tracing.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Represents a Requirement, i.e. a feature, bug, or user story from a requirements management system.
 */

@ExportToTypeScript
public class Requirement extends MelnevoIssue {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 1;

	/**
	 * The additional assignees. Relevant when a user needs to be assigned to a requirement for any other purpose than the
	 * mandatory issue resolution.
	 */
	@JsonProperty("additionalAssignees")
	private final List<String> additionalAssignees;

	/**
	 * Internal constructor, called when the Requirement object is being built using {@link RequirementBuilder}.
	 */
	private Requirement(String id, long created, List<String> additionalFieldNames, List<String> additionalFieldValues,
						String url, String parentId) {

		super(id, created, 0, url, additionalFieldNames, additionalFieldValues, parentId);
		// The builder path starts with an empty list, which RequirementBuilder.additionalAssignees
		// fills later.
		additionalAssignees = new ArrayList<>();
	}

	/**
	 * Constructor used for deserialization only
	 */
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
		super(id, subject, assignee, author, description, created, updated, status, closed, url,
				additionalFieldNames, additionalFieldValues, parentId);
		// Copies the incoming list so later changes to the caller's list do not reach this object;
		// a null list throws NullPointerException here, so serialized data must carry the field.
		this.additionalAssignees = new ArrayList<>(additionalAssignees);
		CCSMAssert.isNotNull(id, "A requirement must have a non-empty ID.");
	}

	/**
	 * Copy constructor
	 */
	public Requirement(Requirement other) {
		super(other);
		// A fresh list, so adding assignees to the copy leaves the original's list untouched.
		this.additionalAssignees = new ArrayList<>(other.additionalAssignees);
	}

	/**
	 * Adds a list of additional requirement assignees
	 */
	private void addAdditionalAssignees(List<String> assignees) {
		// Appends in order and keeps duplicates, so calling the builder step twice accumulates
		// both lists.
		this.additionalAssignees.addAll(assignees);
	}

	/**
	 * Returns the additional assignees of the issue
	 */
	public List<String> getAdditionalAssignees() {
		// A read-only view over the internal list, not a snapshot: it reflects later additions but
		// rejects changes made through it.
		return Collections.unmodifiableList(additionalAssignees);
	}

	/**
	 * Builder for class {@link Requirement}.
	 */
	public static class RequirementBuilder {

		/**
		 * The requirement being built
		 */
		private final Requirement requirement;

		public RequirementBuilder(String id, long created, List<String> additionalFieldNames,
								  List<String> additionalFieldValues, String url, String parentId) {
			// Rejects a null ID before any object is constructed, so no partly built requirement
			// exists.
			CCSMAssert.isNotNull(id, "A requirement must have a non-empty ID.");
			requirement = new Requirement(id, created, additionalFieldNames, additionalFieldValues, url, parentId);
		}

		/**
		 * Null text becomes an empty string through emptyIfNull; the description, author, assignee
		 * and status steps follow the same rule.
		 */
		public RequirementBuilder subject(String title) {
			this.requirement.setSubject(StringUtils.emptyIfNull(title));
			return this;
		}

		public RequirementBuilder description(String description) {
			this.requirement.setDescription(StringUtils.emptyIfNull(description));
			return this;
		}

		public RequirementBuilder author(String author) {
			this.requirement.setAuthor(StringUtils.emptyIfNull(author));
			return this;
		}

		public RequirementBuilder assignee(String assignee) {
			this.requirement.setAssignee(StringUtils.emptyIfNull(assignee));
			return this;
		}

		/**
		 * The list must not be null, since it is passed straight to addAll without a guard.
		 */
		public RequirementBuilder additionalAssignees(List<String> assignees) {
			this.requirement.addAdditionalAssignees(assignees);
			return this;
		}

		public RequirementBuilder status(String status) {
			this.requirement.setStatus(StringUtils.emptyIfNull(status));
			return this;
		}

		public RequirementBuilder updated(long updated) {
			this.requirement.setUpdated(updated);
			return this;
		}

		public Requirement build() {
			// Returns the builder's single instance rather than a copy, so builder calls made
			// after build still change the returned requirement.
			return this.requirement;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Exact class comparison means a plain Requirement never equals a subclass instance such
		// as UserResolvedRequirement, even when all fields match.
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;
		Requirement that = (Requirement) o;
		// List equality depends on order, so the same assignees in a different order make two
		// requirements unequal.
		return Objects.equals(additionalAssignees, that.additionalAssignees);
	}

	@Override
	public int hashCode() {
		// Combines the superclass hash with the list so that objects equal under equals above get
		// the same hash.
		return Objects.hash(super.hashCode(), additionalAssignees);
	}
}
