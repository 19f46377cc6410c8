/*
 * Jackson DTO for a Jira issue in JSON form, plus static helpers that turn its fields into Melnevo
 * data. addAdditionalFields appends names and values to two caller-owned lists in step, so index i
 * of one matches index i of the other. createMelnevoIssue builds a MelnevoIssue from the same
 * fields, putting empty strings, 0 or null in place of missing values. addAdditionalFields also
 * changes the Fields object (default resolution, trimmed labels), and createMelnevoIssue sees
 * those changes when it is given the same object afterwards.
 */
package com.melnevo.index.issues.jira;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** DTO (Jackson object) for issues in JIRA JSON format. */
public class JiraJsonIssue implements Serializable {

	/**
	 * Project key saved as an additional field.
	 */
	/* package */ static final String PROJECT_KEY = "project";

	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/** ID (string) */
	@JsonProperty("key")
	public String key;

	/**
	 * The helpers take this object as a parameter and use an empty Fields in its place when it is
	 * null.
	 */
	@JsonProperty("fields")
	public Fields fields;

	@JsonProperty("changelog")
	public ChangeLog changeLog;

	/** Fields of a JSON issue. */
	public static class Fields {

		// Standard Fields

		@JsonProperty("summary")
		public String summary;

		@JsonProperty("assignee")
		public User assignee;

		@JsonProperty("reporter")
		public User reporter;

		@JsonProperty("description")
		public String description;

		@JsonProperty("created")
		public Date created;

		@JsonProperty("updated")
		public Date updated;

		@JsonProperty("issuetype")
		public IssueType issueType;

		@JsonProperty("issuelinks")
		public List<IssueLink> issueLinks;

		@JsonProperty("priority")
		public Priority priority;

		@JsonProperty("status")
		public Status status;

		@JsonProperty("resolution")
		public Resolution resolution;

		@JsonProperty("fixVersions")
		public List<FixVersion> fixVersions;

		@JsonProperty("components")
		public List<Component> components;

		@JsonProperty("labels")
		public List<String> labels;

		// -----------------
		// Melnevo custom labels
		// -----------------

		public static final String LABELS_FIELD_NAME = "Labels";
	}

	/**
	 * Class with a name field.
	 */
	public abstract static class FieldWithName {
		/**
		 * Shared by every named subtype; getNameOrEmpty and the add...Field helpers read it.
		 */
		@JsonProperty("name")
		public String name;
	}

	/**
	 * Resolution field information.
	 */
	public static class Resolution extends FieldWithName {
		// -----------------
		// Melnevo custom labels
		// -----------------

		public static final String FIELD_NAME = "Resolution";
		/**
		 * Default that addResolutionField gives a missing resolution; createMelnevoIssue compares
		 * against the same text to decide whether an issue is resolved.
		 */
		public static final String UNRESOLVED = "Unresolved";
	}

	/** Priority information. */
	public static class Priority extends FieldWithName {
		// -----------------
		// Melnevo custom labels
		// -----------------

		public static final String FIELD_NAME = "Priority";

		@JsonProperty("id")
		public String id;
	}

	/**
	 * Information about versions in which a bug has been (or should be) fixed.
	 */
	public static class FixVersion extends FieldWithName {
		// -----------------
		// Melnevo custom labels
		// -----------------

		public static final String FIELD_NAME = "Fix Versions";
	}

	/** Information about the components in which a bug has been found. */
	public static class Component extends FieldWithName {
		// -----------------
		// Melnevo custom labels
		// -----------------

		public static final String FIELD_NAME = "Components";
	}

	/** A sub-type of an issue, e.g. task or bug. */
	public static class IssueType extends FieldWithName {

		// -----------------
		// Melnevo custom labels
		// -----------------

		public static final String FIELD_NAME = "Type";

		@JsonProperty("description")
		public String description;

		@JsonProperty("id")
		public String id;
	}

	/** Link to another issue. */
	public static class IssueLink extends FieldWithName {
		@JsonProperty("id")
		public String id;

		@JsonProperty("type")
		public IssueLinkType type;

		/**
		 * getParentIdOrNull returns this nested issue's key for a "Parent" link.
		 */
		@JsonProperty("inwardIssue")
		public JiraJsonIssue inwardIssue;
	}

	/** Link type. */
	public static class IssueLinkType extends FieldWithName {
		@JsonProperty("inward")
		public String inward;
	}

	/** JSON user information. */
	public static class User extends FieldWithName {
		@JsonProperty("displayName")
		public String displayName;

		/**
		 * Primitive, so it stays false when the JSON gives no value.
		 */
		@JsonProperty("active")
		public boolean active;
	}

	/** Status information. */
	public static class Status extends FieldWithName {
		@JsonProperty("description")
		public String description;
	}

	/** Change log. */
	public static class ChangeLog {
		@JsonProperty("histories")
		public HistoryEntry[] histories;
	}

	/** Entry in the change log. */
	public static class HistoryEntry {
		@JsonProperty("created")
		public Date created;

		@JsonProperty("items")
		public HistoryChangeItem[] items;

		@Override
		public String toString() {
			return "HistoryEntry [created=" + created + ", items=" + Arrays.toString(items) + "]";
		}

		/**
		 * Merge in the items of the given history entry. The date from this history entry is retained.
		 */
		public void mergeIn(HistoryEntry history) {
			// Appends the other entry's items after this one's, e.g. 2 items merged with 3 give 5,
			// the new ones at indices 2 to 4; both items arrays must be non-null, and the other
			// entry is only read.
			int oldItemsSize = items.length;

			// grow the array and append the given items
			items = Arrays.copyOf(items, oldItemsSize + history.items.length);
			System.arraycopy(history.items, 0, items, oldItemsSize, history.items.length);
		}
	}

	/** Item change in a history entry. */
	public static class HistoryChangeItem {

		@JsonProperty("field")
		public String field;

		@JsonProperty("fieldtype")
		public String fieldType;

		@JsonProperty("from")
		public String from;

		@JsonProperty("fromString")
		public String fromString;

		@Override
		public String toString() {
			return "HistoryChangeItem [field=" + field + ", fieldtype=" + fieldType + ", from=" + from + ", fromString="
					+ fromString + "]";
		}
	}

	/**
	 * Add additional field with Jira standard fields, or values obtained by using a custom field mapping.
	 */
	public static void addAdditionalFields(Fields jiraIssueFields, String key,
										   List<String> customFieldNames, List<String> customFieldValues,
										   List<String> additionalFieldNames,
										   List<String> additionalFieldValues) {

		// The replacement is local, so a null argument adds only the project key, Resolution
		// "Unresolved" and the custom fields.
		if (jiraIssueFields == null) {
			jiraIssueFields = new Fields();
		}

		// Call order fixes the order of entries: project, Type, Priority, Resolution, Fix
		// Versions, Components, Labels, then the custom fields.
		addProjectKey(key, additionalFieldNames, additionalFieldValues);
		addIssueTypeField(jiraIssueFields, additionalFieldNames, additionalFieldValues);
		addPriorityField(jiraIssueFields, additionalFieldNames, additionalFieldValues);
		addResolutionField(jiraIssueFields, additionalFieldNames, additionalFieldValues);
		addFixVersionField(jiraIssueFields, additionalFieldNames, additionalFieldValues);
		addComponentField(jiraIssueFields, additionalFieldNames, additionalFieldValues);
		addLabelsField(jiraIssueFields, additionalFieldNames, additionalFieldValues);
		addCustomFields(customFieldNames, customFieldValues, additionalFieldNames, additionalFieldValues);
	}

	/** Create Melnevo issue, adding additional fields to it if necessary. */
	public static MelnevoIssue createMelnevoIssue(String key, String connectorId, String url,
													  Fields jiraIssueFields,
													  List<String> additionalFieldNames,
													  List<String> additionalFieldValues) {

		if (jiraIssueFields == null) {
			jiraIssueFields = new Fields();
		}

		// Missing summary, description, status or users become "", and missing dates become 0; the
		// resolved flag is true only for a resolution whose name is not "Unresolved", so the
		// default set by addResolutionField counts as unresolved.
		return new MelnevoIssue(new MelnevoIssue.MelnevoIssueId(connectorId, key),
				StringUtils.emptyIfNull(jiraIssueFields.summary), getUserNameOrEmpty(jiraIssueFields.assignee),
				getUserNameOrEmpty(jiraIssueFields.reporter), StringUtils.emptyIfNull(jiraIssueFields.description),
				getTimeOrZero(jiraIssueFields.created), getTimeOrZero(jiraIssueFields.updated),
				getNameOrEmpty(jiraIssueFields.status),
				jiraIssueFields.resolution != null && !jiraIssueFields.resolution.name.equals("Unresolved"), url,
				additionalFieldNames,
				additionalFieldValues,
				getParentIdOrNull(jiraIssueFields.issueLinks));
	}

	private static void addProjectKey(String key, List<String> additionalFieldNames,
									  List<String> additionalFieldValues) {

		additionalFieldNames.add(PROJECT_KEY);
		// The project key is the text before the first dash, e.g. "ABC-123" gives "ABC"; a key
		// without a dash is used whole.
		additionalFieldValues.add(key.split("-")[0]);
	}

	private static void addCustomFields(List<String> customFieldNames, List<String> customFieldValues,
										List<String> additionalFieldNames, List<String> additionalFieldValues) {
		// Names and values are appended as given, so the caller must pass them aligned and of
		// equal length.
		additionalFieldNames.addAll(customFieldNames);
		additionalFieldValues.addAll(customFieldValues);
	}

	private static void addLabelsField(Fields jiraIssueFields, List<String> additionalFieldNames,
									   List<String> additionalFieldValues) {
		// Labels are trimmed in place in the DTO's own list, which therefore must be modifiable,
		// then concatenated with a comma separator, e.g. [" ui", "core "] gives "ui,core".
		if (!CollectionUtils.isNullOrEmpty(jiraIssueFields.labels)) {
			additionalFieldNames.add(Fields.LABELS_FIELD_NAME);
			// eliminate leading and trailing whitespaces
			jiraIssueFields.labels.replaceAll(String::trim);
			additionalFieldValues.add(StringUtils.concat(jiraIssueFields.labels, ","));
		}
	}

	private static void addComponentField(Fields jiraIssueFields, List<String> additionalFieldNames,
										  List<String> additionalFieldValues) {
		if (!CollectionUtils.isNullOrEmpty(jiraIssueFields.components)) {
			// Each component name is trimmed and the names are joined with commas; a null or empty
			// list adds no entry.
			additionalFieldNames.add(Component.FIELD_NAME);
			additionalFieldValues.add(StringUtils.concat(
					CollectionUtils.map(jiraIssueFields.components, component -> component.name.trim()), ","));
		}
	}

	private static void addFixVersionField(Fields jiraIssueFields, List<String> additionalFieldNames,
										   List<String> additionalFieldValues) {
		if (!CollectionUtils.isNullOrEmpty(jiraIssueFields.fixVersions)) {
			// Built the same way as the component entry, from the fix version names.
			additionalFieldNames.add(FixVersion.FIELD_NAME);
			additionalFieldValues.add(StringUtils.concat(
					CollectionUtils.map(jiraIssueFields.fixVersions, fixVersion -> fixVersion.name.trim()), ","));
		}
	}

	private static void addResolutionField(Fields jiraIssueFields, List<String> additionalFieldNames,
										   List<String> additionalFieldValues) {
		// Unlike the other helpers this one always adds an entry, and it writes the default back
		// into the DTO so later readers see "Unresolved" too.
		if (jiraIssueFields.resolution == null) {
			jiraIssueFields.resolution = new Resolution();
			jiraIssueFields.resolution.name = Resolution.UNRESOLVED;
		}
		additionalFieldNames.add(Resolution.FIELD_NAME);
		additionalFieldValues.add(jiraIssueFields.resolution.name);
	}

	private static void addPriorityField(Fields jiraIssueFields, List<String> additionalFieldNames,
										 List<String> additionalFieldValues) {
		// Only the priority name is recorded; its id is not used here.
		if (jiraIssueFields.priority != null) {
			additionalFieldNames.add(Priority.FIELD_NAME);
			additionalFieldValues.add(jiraIssueFields.priority.name);
		}
	}

	private static void addIssueTypeField(Fields jiraIssueFields, List<String> additionalFieldNames,
										  List<String> additionalFieldValues) {
		if (jiraIssueFields.issueType != null) {
			additionalFieldNames.add(JiraJsonIssue.IssueType.FIELD_NAME);
			additionalFieldValues.add(jiraIssueFields.issueType.name);
		}
	}

	/**
	 * The first link typed "Parent" that has an inward issue wins, and its key is the parent id; a
	 * null list or no match gives null.
	 */
	private static String getParentIdOrNull(List<IssueLink> issueLinks) {
		if (issueLinks == null) {
			return null;
		}

		for (IssueLink issueLink : issueLinks) {
			if (issueLink.type.name.equals("Parent") && issueLink.inwardIssue != null) {
				return issueLink.inwardIssue.key;
			}
		}

		return null;
	}

	private static String getUserNameOrEmpty(User user) {
		if (user == null) {
			return "";
		}

		// The account name is preferred; if it is null or empty the display name is used, and ""
		// when both are missing, e.g. name "" and display name "Build Bot" give "Build Bot".
		return StringUtils.defaultIfNullOrEmpty(user.name, StringUtils.emptyIfNull(user.displayName));
	}

	private static String getNameOrEmpty(FieldWithName field) {
		if (field == null) {
			return "";
		}

		return StringUtils.emptyIfNull(field.name);
	}

	/**
	 * Returns milliseconds since the epoch, with 0 standing for an absent date.
	 */
	private static long getTimeOrZero(Date date) {
		if (date == null) {
			return 0;
		}

		return date.getTime();
	}

}
