/*
 * Models a requirement as a MelnevoIssue with extra lists for additional assignees, custom field
 * types and further parents, plus link roles paired by index with linked requirement ids, and an
 * optional subtype. Instances come from Jackson through the JSON creator, from copies of another
 * requirement or issue, or from RequirementBuilder. The builder wraps the private constructor and
 * fills the object in place through setters and private add methods. Getters hand out read-only
 * views of the internal lists, so changes go only through those setters and the builder.
 */
package com.melnevo.index.requirements_tracing.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.issues.model.ExternalToolIssueCustomField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;

@ExportToTypeScript
public class Requirement extends MelnevoIssue{


	private static final long serialVersionUID = 1L;

	@JsonProperty("additionalAssignees")
	private final List<String> additionalAssignees;

	/**
	 * Holds one type per custom field, appended by setAdditionalFieldType; the list object is kept
	 * as passed in, so it must accept additions if custom fields are added later.
	 */
	@JsonProperty("additionalFieldTypes")
	private final List<String> additionalFieldTypes;

	/** List of more than one parent. */
	@JsonProperty("additionalParents")
	private final List<String> additionalParents;

	/** List of link roles resolved for a requirement. */
	@JsonProperty("linkRoles")
	private final List<String> linkRoles;

	/** List of linked requirements (parallel to linkRoles). */
	@JsonProperty("linkedRequirements")
	private final List<String> linkedRequirements;

	/** The subtype of the requirement, e.g. requirement, heading,... */
	@JsonProperty("subtype")
	@Nullable
	private String subtype;

	/**
	 * Creates a requirement and initializes it with values from the provided parameters.
	 */
	private Requirement(String id, long created, List<String> additionalFieldNames, List<String> additionalFieldValues,
			List<String> additionalFieldTypes, String url, String firstParent, List<String> additionalParents) {
		super(id, created, 0L, url, additionalFieldNames,
				additionalFieldValues, firstParent);
		// Assignee and link lists start empty and mutable because the builder appends to them
		// after construction.
		additionalAssignees = new ArrayList<>();
		this.additionalFieldTypes = additionalFieldTypes;
		linkRoles = new ArrayList<>();
		linkedRequirements = new ArrayList<>();
		// Field types and additional parents are stored as given, without copying.
		this.additionalParents = additionalParents;
	}

	/** For JSON deserialization. */
	@JsonCreator
	public Requirement(
			@JsonProperty("id") String id,
			@JsonProperty("subject") String subject,
			@JsonProperty("assignee") String assignee,
			@JsonProperty("author") String author,
			@JsonProperty("description") String description,
			@JsonProperty("created") long created,
			@JsonProperty("updated") long updated,
			@JsonProperty("status") String status,
			@JsonProperty("closed") boolean closed,
			@JsonProperty("url") String url,
			@JsonProperty("additionalFieldNames") List<String> additionalFieldNames,
			@JsonProperty("additionalFieldValues") List<String> additionalFieldValues,
			@JsonProperty("parentId") String parentId,
			@JsonProperty("additionalAssignees") List<String> additionalAssignees,
			@JsonProperty("additionalFieldTypes") List<String> additionalFieldTypes,
			@JsonProperty("additionalParents") List<String> additionalParents,
			@JsonProperty("linkRoles") List<String> linkRoles,
			@JsonProperty("linkedRequirements") List<String> linkedRequirements) {
		super(id, subject, assignee, author, description, created, updated, status, closed, url, additionalFieldNames,
				additionalFieldValues, parentId);
		// Assignee and link lists are copied, so later changes to the caller's lists do not reach
		// this object; field types and additional parents are stored as given.
		this.additionalAssignees = new ArrayList<>(additionalAssignees);
		this.additionalFieldTypes = additionalFieldTypes;
		// Enforces the index pairing where linkRoles.get(i) is the role of
		// linkedRequirements.get(i); for example, two roles with one id fails here before any link
		// list is copied.
		CCSMAssert.isTrue(linkRoles.size() == linkedRequirements.size(),
                "Lists for link roles and linked requirements must have same length");
		this.linkRoles = new ArrayList<>(linkRoles);
		this.linkedRequirements = new ArrayList<>(linkedRequirements);
		this.additionalParents = additionalParents;
		CCSMAssert.isNotNull(id, "A requirement must have a non-empty ID.");
	}

	/** Copy constructor. */
	public Requirement(Requirement requirement) {
		super(requirement);
		// Every list is copied so the copy and the source can be changed independently; the
		// subtype String is shared as is.
		additionalAssignees = new ArrayList<>(requirement.additionalAssignees);
		additionalFieldTypes = new ArrayList<>(requirement.additionalFieldTypes);
		additionalParents = new ArrayList<>(requirement.additionalParents);
		linkRoles = new ArrayList<>(requirement.linkRoles);
		linkedRequirements = new ArrayList<>(requirement.linkedRequirements);
		subtype = requirement.subtype;
	}

	/** Initializes a Requirement from a MelnevoIssue and lists. */
	public Requirement(MelnevoIssue issue, List<String> additionalAssignees, List<String> additionalParents,
					   List<String> linkRoles, List<String> linkedRequirements) {
		super(issue);
		this.additionalAssignees = new ArrayList<>(additionalAssignees);
		// The source issue carries no field types, so this starts with an empty mutable list;
		// subtype is not set here and stays null.
		additionalFieldTypes = new ArrayList<>();
		this.linkRoles = new ArrayList<>(linkRoles);
		this.linkedRequirements = new ArrayList<>(linkedRequirements);
		this.additionalParents = new ArrayList<>(additionalParents);
	}

	/**
	 * Appends rather than replaces, so calling the builder's additionalAssignees twice accumulates
	 * both lists.
	 */
	private void addAdditionalAssignees(List<String> additionalAssignees) {
		this.additionalAssignees.addAll(additionalAssignees);
	}

	/** Return the additional assignees. */
	public List<String> getAdditionalAssignees() {
		// The view is backed by the internal list, so later builder additions also show in views
		// already handed out.
		return Collections.unmodifiableList(additionalAssignees);
	}

	/** Sets additional field type for custom field. */
	public void setAdditionalFieldType(String customFieldType) {
		// Appends rather than overwrites, so the n-th type belongs to the n-th custom field added
		// through the builder.
		additionalFieldTypes.add(customFieldType);
	}

	private void addLinkRoles(List<String> linkRoles) {
		this.linkRoles.addAll(linkRoles);
	}

	public List<String> getLinkRoles() {
		return Collections.unmodifiableList(linkRoles);
	}

	private void addLinkedRequirements(List<String> linkedRequirements) {
		this.linkedRequirements.addAll(linkedRequirements);
	}

	public List<String> getLinkedRequirements() {
		return Collections.unmodifiableList(linkedRequirements);
	}

	/**
	 * Returns the subtype of the requirement
	 */
	public String getSubtype() {
		return subtype;
	}

	/**
	 * Sets the subtype of the requirement.
	 */
	public void setSubtype(String subtype) {
		this.subtype = subtype;
	}

	/** Builder for the Requirement. */
	public static class RequirementBuilder {

		private final Requirement requirement;

		public RequirementBuilder(String id, long created, List<String> additionalFieldNames,
                                  List<String> additionalFieldValues, List<String> additionalFieldTypes, String url,
                                  List<String> parentIds) {
			CCSMAssert.isNotNull(id, "A requirement must have a non-empty ID.");

			// An empty parent list yields an empty first parent and no additional parents.
			String firstParent = "";
			if (!parentIds.isEmpty()) {
				firstParent = parentIds.get(0);
			}
			// Every id after the first goes to additionalParents; for example, parentIds [A, B, C]
			// gives first parent A and additional parents [B, C].
			List<String> additionalParents = new ArrayList<>();
			if (parentIds.size() > 1){
				additionalParents.addAll(parentIds.subList(1, parentIds.size()));
			}

			requirement = new Requirement(id, created, additionalFieldNames, additionalFieldValues, additionalFieldTypes,
					url, firstParent, additionalParents);
		}

		@VisibleForTesting
		public RequirementBuilder(String id) {
			CCSMAssert.isNotNull(id, "A requirement must have a non-empty ID.");

			// A mutable ArrayList is passed for field types because customFields appends to it.
			requirement = new Requirement(id, 1L, Collections.emptyList(),
                    Collections.emptyList(), new ArrayList<>(), "", "", Collections.emptyList());
		}

		/** Set the subject of the requirement. */
		public RequirementBuilder subject(String title) {
			// Null texts become empty strings here and in the other text setters, while subtype
			// keeps a null as null.
			requirement.setSubject(StringUtils.emptyIfNull(title));
			return this;
		}

		/** Set the description of the requirement. */
		public RequirementBuilder description(String description) {
			requirement.setDescription(StringUtils.emptyIfNull(description));
			return this;
		}

		/** Set the person name that created this issue. */
		public RequirementBuilder author(String author) {
			requirement.setAuthor(StringUtils.emptyIfNull(author));
			return this;
		}

		/** Set the assignee of this requirement. */
		public RequirementBuilder assignee(String assignee) {
			requirement.setAssignee(StringUtils.emptyIfNull(assignee));
			return this;
		}

		/** Set the additional assignees of this requirement. */
		public RequirementBuilder additionalAssignees(List<String> assignees) {
			requirement.addAdditionalAssignees(assignees);
			return this;
		}

		/** Set the status of this requirement. */
		public RequirementBuilder status(String status) {
			requirement.setStatus(StringUtils.emptyIfNull(status));
			return this;
		}

		/** Set the subtype of this requirement (e.g. requirement, heading,...). */
		public RequirementBuilder subtype(String subtype) {
			requirement.setSubtype(subtype);
			return this;
		}

		/** Set the update timestamp. */
		public RequirementBuilder updated(long updated) {
			requirement.setUpdated(updated);
			return this;
		}

		/** Adds all given custom fields to the requirement. */
		public RequirementBuilder customFields(List<ExternalToolIssueCustomField> customFields) {
			// For each field, the name and value go to the parent and the type is appended,
			// keeping types in the same order as the given fields.
			for (ExternalToolIssueCustomField customField : customFields) {
				requirement.setCustomField(customField.getName(), customField.getValue());
				requirement.setAdditionalFieldType(customField.getType());
			}
			return this;
		}

		/** Set the linked requirements */
		public RequirementBuilder linkedRequirements(List<String> linkRoles, List<String> linkedRequirements) {
			// Unlike the JSON constructor, nothing here checks that both lists have equal length,
			// so callers must keep them paired by index.
			requirement.addLinkRoles(linkRoles);
			requirement.addLinkedRequirements(linkedRequirements);
			return this;
		}

		/**
		 * Creates a new Requirement from the current configuration.
		 */
		public Requirement build() {
			// Returns the same instance each time without copying, so builder calls after build
			// still change the returned requirement.
			return requirement;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || this.getClass() != o.getClass()) {
			return false;
		}
		// Parent fields are compared first; subtype, additionalFieldTypes and additionalParents
		// play no part in equality.
		if (!super.equals(o))
			return false;
		Requirement that = (Requirement) o;
		return Objects.equals(additionalAssignees, that.additionalAssignees) &&
				Objects.equals(linkRoles, that.linkRoles) &&
				Objects.equals(linkedRequirements, that.linkedRequirements);
	}

	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares, so equal requirements get equal hashes.
		return Objects.hash(super.hashCode(), additionalAssignees, linkRoles, linkedRequirements);
	}

	@Override
	public String toString() {
		String issue = super.toString();
		// The parent text must contain both '[' and ']'. The slice keeps the parent's opening
		// bracket and drops its last closing one; for example, 'Issue [id=R1]' gives 'Requirement
		// [[id=R1, additionalAssignees=[], ...]'.
		return "Requirement [" +
				issue.substring(issue.indexOf("["), issue.lastIndexOf("]")) +
				", additionalAssignees=" + additionalAssignees +
				", linkRoles=" + linkRoles +
				", linkedRequirements=" + linkedRequirements +
				"]";
	}
}
