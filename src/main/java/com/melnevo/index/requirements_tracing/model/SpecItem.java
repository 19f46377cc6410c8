package com.melnevo.index.requirements_tracing.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.index.issues.model.ExternalToolIssueCustomField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A generic representation of a specification item returned from every external
 * tool providing specification items.
 */
@ExportToTypeScript
public class SpecItem extends MelnevoIssue {

	private static final long serialVersionUID = 1L;

	/**
	 * Assignees of the spec item besides the main assignee.
	 */
	@JsonProperty("additionalAssignees")
	private final List<String> additionalAssignees;

	/**
	 * Types of the additional fields.
	 */
	@JsonProperty("additionalFieldTypes")
	private final List<String> additionalFieldTypes;

	/**
	 * Parents of the spec item besides the first parent.
	 */
	@JsonProperty("additionalParents")
	private final List<MelnevoIssueId> additionalParents;

	/**
	 * List of roles for linked spec items.
	 */
	@JsonProperty("linkRoles")
	private final List<String> linkRoles;

	/**
	 * List of spec items that are linked to this spec item grouped by their role.
	 */
	@JsonProperty("linkedSpecItems")
	@ExportAsType("Array<Array<MelnevoIssueId>>")
	private final List<List<MelnevoIssueId>> linkedSpecItems;

	/**
	 * The type information of this spec item.
	 */
	@JsonProperty("typeInfo")
	private @Nullable MelnevoIssueTypeInfo typeInfo;

	/**
	 * Constructs an unfilled {@link SpecItem} with the given {@link MelnevoIssueId} and
	 * metadata. All empty fields can be set with the respective setter methods.
	 */
	private SpecItem(MelnevoIssueId id, long created, List<String> additionalFieldNames, List<String> additionalFieldValues, List<String> additionalFieldTypes, String url, String firstParent, List<String> additionalParents) {
		// The text fields start as null and are filled in later by the builder's setters. The
		// updated time starts at 0 and closed starts as false.
		super(id, null, null, null, null, created, 0L, null, false, url, additionalFieldNames, additionalFieldValues, firstParent);
		this.additionalAssignees = new ArrayList<>();
		this.additionalFieldTypes = additionalFieldTypes;
		this.linkRoles = new ArrayList<>();
		this.linkedSpecItems = new ArrayList<>();
		// Each parent string is trimmed and turned into an ID in the same context as this item's
		// own ID. For example, " REQ-2 " becomes id.withExternalId("REQ-2").
		this.additionalParents = additionalParents.stream().map(String::trim).map(id::withExternalId)
				.collect(Collectors.toList());
	}

	/**
	 * Should only be used to deserialize a given specification item. For building
	 * a new spec item please use the {@link SpecItemBuilder}.
	 */
	@JsonCreator
	public SpecItem(@JsonProperty("id") MelnevoIssueId id, @JsonProperty("subject") String subject,
			@JsonProperty("assignee") String assignee, @JsonProperty("author") String author,
			@JsonProperty("description") String description, @JsonProperty("created") long created,
			@JsonProperty("updated") long updated, @JsonProperty("status") String status,
			@JsonProperty("closed") boolean closed, @JsonProperty("url") String url,
			@JsonProperty("additionalFieldNames") List<String> additionalFieldNames,
			@JsonProperty("additionalFieldValues") List<String> additionalFieldValues,
			@JsonProperty("parentId") MelnevoIssueId parentId,
			@JsonProperty("additionalAssignees") List<String> additionalAssignees,
			@JsonProperty("additionalFieldTypes") List<String> additionalFieldTypes,
			@JsonProperty("additionalParents") List<MelnevoIssueId> additionalParents,
			@JsonProperty("linkRoles") List<String> linkRoles,
			@JsonProperty("linkedSpecItems") List<List<MelnevoIssueId>> linkedSpecItems,
			@JsonProperty("type") String type,
			@JsonProperty("typeAbbreviation") String typeAbbreviation) {
		super(id, subject, assignee, author, description, created, updated, status, closed, url,
				additionalFieldNames, additionalFieldValues, parentId);
		this.additionalAssignees = new ArrayList<>(additionalAssignees);
		this.additionalFieldTypes = additionalFieldTypes;
		// The link roles and the linked item lists are parallel lists: index i of linkedSpecItems
		// holds the items for role i. getLinkedSpecItems(String) relies on this pairing.
		CCSMAssert
				.isTrue(linkRoles.size() == linkedSpecItems.size(),
						"Lists for link roles and linked requirements must have same length");
		this.linkRoles = new ArrayList<>(linkRoles);
		this.linkedSpecItems = new ArrayList<>(linkedSpecItems);
		// Unlike the other lists, this one is stored as passed, without a copy.
		this.additionalParents = additionalParents;
		// This check runs only after super has already received the ID, so a null ID is reported
		// here rather than being rejected before the superclass runs.
		CCSMAssert.isNotNull(id, "A requirement must have a non-empty ID.");
		this.typeInfo = new MelnevoIssueTypeInfo(type, typeAbbreviation);
	}


	/**
	 * Copy constructor. Constructs a new {@link SpecItem} based on the content
	 * of the other {@link SpecItem}.
	 */
	public SpecItem(SpecItem specItem) {
		super(specItem);
		this.additionalAssignees = new ArrayList<>(specItem.additionalAssignees);
		// Each list is copied so that the builder's add methods on one item cannot change the
		// other. The inner lists of linkedSpecItems and typeInfo are still shared.
		this.additionalFieldTypes = new ArrayList<>(specItem.additionalFieldTypes);
		this.additionalParents = new ArrayList<>(specItem.additionalParents);
		this.linkRoles = new ArrayList<>(specItem.linkRoles);
		this.linkedSpecItems = new ArrayList<>(specItem.linkedSpecItems);
		this.typeInfo = specItem.typeInfo;
	}

	/**
	 * Constructor that allows setting all fields of a SpecItem at once.
	 */
	public SpecItem(MelnevoIssue issue, List<String> additionalAssignees,
			List<String> additionalParents, List<String> linkRoles,
			List<List<String>> linkedSpecItems, String type, String typeAbbreviation) {
		super(issue);
		this.additionalAssignees = new ArrayList<>(additionalAssignees);
		this.additionalFieldTypes = new ArrayList<>();
		this.linkRoles = new ArrayList<>(linkRoles);
		// The linked IDs take their context from the given issue's ID. The same applies to the
		// trimmed parent IDs below.
		this.linkedSpecItems = linkedSpecItems.stream()
				.map(specItemIds -> specItemIds.stream().map(issue.getId()::withExternalId).collect(Collectors.toList()))
				.collect(Collectors.toList());
		this.additionalParents = additionalParents.stream().map(String::trim).collect(Collectors.toList())
				.stream().map(issue.getId()::withExternalId).collect(Collectors.toList());
		this.typeInfo = new MelnevoIssueTypeInfo(type, typeAbbreviation);
	}

	/**
	 * All the lists are immutable empty lists, so the private add methods would throw
	 * UnsupportedOperationException on an item built this way.
	 */
	public SpecItem(MelnevoIssue issue, MelnevoIssueTypeInfo typeInfo) {
		super(issue);
		this.additionalAssignees = Collections.emptyList();
		this.additionalFieldTypes = Collections.emptyList();
		this.linkRoles = Collections.emptyList();
		this.linkedSpecItems = Collections.emptyList();
		this.additionalParents = Collections.emptyList();
		this.typeInfo = typeInfo;
	}

	private void addAdditionalAssignees(List<String> additionalAssignees) {
		this.additionalAssignees.addAll(additionalAssignees);
	}

	public List<String> getAdditionalAssignees() {
		return Collections.unmodifiableList(additionalAssignees);
	}

	private void setAdditionalFieldType(String customFieldType) {
		this.additionalFieldTypes.add(customFieldType);
	}

	private void addLinkRoles(List<String> linkRoles) {
		this.linkRoles.addAll(linkRoles);
	}

	public List<String> getLinkRoles() {
		return Collections.unmodifiableList(linkRoles);
	}

	public MelnevoIssueTypeInfo getTypeInfo() {
		return typeInfo;
	}

	private void setTypeInfo(MelnevoIssueTypeInfo typeInfo) {
		this.typeInfo = typeInfo;
	}

	/**
	 * IDs are resolved against this item's ID. Callers must add one inner list per role added
	 * through addLinkRoles, in the same order.
	 */
	private void addLinkedSpecItems(List<List<String>> linkedSpecItems) {
		this.linkedSpecItems
				.addAll(linkedSpecItems.stream()
						.map(itemIds -> itemIds.stream().map(itemId -> getId().withExternalId(itemId))
								.collect(Collectors.toList()))
						.collect(Collectors.toList()));
	}

	public List<List<MelnevoIssueId>> getLinkedSpecItems() {
		// Both levels are wrapped as unmodifiable, so callers cannot change the item's links
		// through the result.
		return linkedSpecItems.stream().map(Collections::unmodifiableList).collect(Collectors.toUnmodifiableList());
	}

	/**
	 * Returns the items for the first role whose text equals the key, or an empty list when no
	 * role matches. The returned list is the internal one, not a read-only view.
	 */
	public List<MelnevoIssueId> getLinkedSpecItems(String key) {
		for (int i = 0; i < linkRoles.size(); i++) {
			if(key.contentEquals(linkRoles.get(i))) {
				return linkedSpecItems.get(i);
			}
		}
		return Collections.emptyList();
	}

	public List<MelnevoIssueId> getAdditionalParents() {
		return Collections.unmodifiableList(additionalParents);
	}

	/**
	 * Builder class to ensure only a well-formed {@link SpecItem} can be
	 * constructed.
	 */
	public static class SpecItemBuilder {

		/**
		 * The spec item that is build using this builder.
		 */

		private final SpecItem specItem;

		/**
		 * Creates a new specification item with all required attributes.
		 */
		public SpecItemBuilder(MelnevoIssueId id, long created, List<String> additionalFieldNames, List<String> additionalFieldValues, List<String> additionalFieldTypes, String url, List<String> parentIds) {
			// Parent IDs are split so that the first one goes to the superclass as the main parent
			// and the rest become additional parents. With no parents, the main parent is the
			// empty string.
			CCSMAssert.isNotNull(id, "A specification item must have a non-empty ID.");
			String firstParent = "";
			if (!parentIds.isEmpty()) {
				firstParent = parentIds.get(0);
			}
			List<String> additionalParents = new ArrayList<>();
			if (parentIds.size() > 1) {
				additionalParents.addAll(parentIds.subList(1, parentIds.size()));
			}
			this.specItem = new SpecItem(id, created, additionalFieldNames, additionalFieldValues, additionalFieldTypes, url, firstParent, additionalParents);
		}

		/**
		 * For testing purposes only. Creates a minimal req item with just an id.
		 */
		@VisibleForTesting
		public SpecItemBuilder(MelnevoIssueId id) {
			CCSMAssert.isNotNull(id, "A specification item must have a non-empty ID.");
			// The created timestamp is fixed at 1 and the URL and first parent are empty. This
			// gives tests a minimal but valid item.
			this.specItem = new SpecItem(id, 1, Collections.emptyList(), Collections.emptyList(),
					Collections.emptyList(), "", "", Collections.emptyList());
		}

		/**
		 * Sets the title of the specification item.
		 */
		public SpecItemBuilder subject(String title) {
			// A null value is stored as an empty string, so the getters never return null for
			// values set here. The same holds for the other text setters below.
			specItem.setSubject(StringUtils.emptyIfNull(title));
			return this;
		}

		/**
		 * Sets the description of the specification item.
		 */
		public SpecItemBuilder description(String description) {
			specItem.setDescription(StringUtils.emptyIfNull(description));
			return this;
		}

		/**
		 * Sets the author of the specification item.
		 */
		public SpecItemBuilder author(String author) {
			specItem.setAuthor(StringUtils.emptyIfNull(author));
			return this;
		}

		/**
		 * Sets the assignee of the specification item.
		 */
		public SpecItemBuilder assignee(String assignee) {
			specItem.setAssignee(StringUtils.emptyIfNull(assignee));
			return this;
		}

		public SpecItemBuilder additionalAssignees(List<String> assignees) {
			specItem.addAdditionalAssignees(assignees);
			return this;
		}

		/**
		 * Sets the status of the specification item.
		 */
		public SpecItemBuilder status(String status) {
			specItem.setStatus(StringUtils.emptyIfNull(status));
			return this;
		}

		/**
		 * Sets the type of the specification item.
		 */
		public SpecItemBuilder typeInfo(MelnevoIssueTypeInfo typeInfo) {
			specItem.setTypeInfo(typeInfo);
			return this;
		}

		/**
		 * Sets the time at which the last change to the specification was made.
		 */
		public SpecItemBuilder updated(long updated) {
			specItem.setUpdated(updated);
			return this;
		}

		/**
		 * Adds custom fields to the spec item.
		 */
		public SpecItemBuilder customFields(List<ExternalToolIssueCustomField> customFields) {
			// Each field's type is appended in the same order as its name and value, so that
			// additionalFieldTypes stays index-aligned with the other field lists.
			for (ExternalToolIssueCustomField customField : customFields) {
				specItem.setCustomField(customField.getName(), customField.getValue());
				specItem.setAdditionalFieldType(customField.getType());
			}
			return this;
		}

		/**
		 * Roles and linked lists must have the same length and order. Unlike the JSON constructor,
		 * this method does not check that.
		 */
		public SpecItemBuilder linkedSpecItems(List<String> linkRoles,
				List<List<String>> linkedRequirements) {
			specItem.addLinkRoles(linkRoles);
			specItem.addLinkedSpecItems(linkedRequirements);
			return this;
		}

		/**
		 * Builds the spec item.
		 */
		public SpecItem build() {
			// The same mutable instance is returned on every call. Further builder calls after
			// build() still change the item that was already returned.
			return specItem;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// The exact runtime class must match, so a SpecItem is never equal to a
		// UserResolvedSpecItem with the same content.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		if (!super.equals(o)) {
			return false;
		}
		SpecItem specItem = (SpecItem) o;
		return Objects.equals(additionalAssignees, specItem.additionalAssignees) && Objects
				.equals(additionalFieldTypes, specItem.additionalFieldTypes)
				&& Objects.equals(additionalParents, specItem.additionalParents) && Objects
				.equals(linkRoles, specItem.linkRoles) && Objects
				.equals(linkedSpecItems, specItem.linkedSpecItems) && Objects
				.equals(typeInfo, specItem.typeInfo);

	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, so equal items have equal hash codes.
		return Objects.hash(super.hashCode(), additionalAssignees, additionalFieldTypes, additionalParents, linkRoles, linkedSpecItems, typeInfo);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
