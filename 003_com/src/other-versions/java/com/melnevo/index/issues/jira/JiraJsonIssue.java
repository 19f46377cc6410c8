package com.melnevo.index.issues.jira;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Jira issue as provided by the Jira REST API (JSON). Our JSON util is based on Jackson. Missing fields or fields that
 * are not part of the model are ignored.
 */
public class JiraJsonIssue implements Serializable {

	/**
	 * Name under which the project key is stored among the additional fields.
	 */
	static final String PROJECT_KEY = "project";

	private static final long serialVersionUID = 1L;

	/** JIRA key. Must not be <code>null</code>. */
	@JsonProperty("key")
	public String key;

	/** Issue fields as defined by the JIRA REST API. */
	@JsonProperty(JiraHttpUtils.JIRA_ISSUE_FIELDS_KEY)
	public Fields fields;

	/** Changelog history. */
	@JsonProperty("changelog")
	public ChangeLog changeLog;

	/** Represents Jira issue fields as represented in HTTP responses. */
	public static class Fields {

		/** Summary (label) of the issue. */
		@JsonProperty("summary")
		public String summary;

		/** Assignee of the issue. */
		@JsonProperty("assignee")
		public User assignee;

		/** Person who reported the issue. */
		@JsonProperty("reporter")
		public User reporter;

		/**
		 * Issue description. May be missing.
		 */
		@JsonProperty("description")
		public String description;

		/** Creation date of the issue. */
		@JsonProperty("created")
		public Date created;

		/** Latest update date of the issue. */
		@JsonProperty("updated")
		public Date updated;

		/** Gets the type of this issue. */
		@JsonProperty("issuetype")
		public IssueType issueType;

		/**
		 * Links to other issues. The link typed "Parent" supplies the parent id.
		 */
		@JsonProperty("issuelinks")
		public List<IssueLink> issueLinks;

		/** Priority of the issue. May be missing. */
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

		/**
		 * The labels for the issue (see also {@link #LABELS_FIELD_NAME}).
		 */
		@JsonProperty("labels")
		public List<String> labels;

		/**
		 * The name of the built-in field "labels" is not defined by Jira itself, we define it for the additional field names.
		 */
		public static final String LABELS_FIELD_NAME = "Labels";

	}

	/**
	 * Representation of a field attribute that has a name property and is represented as JSON with named attributes.
	 */
	public static abstract class FieldWithName {

		@JsonProperty("name")
		public String name;
	}

	/**
	 * Jira issue resolution status.
	 */
	public static class Resolution extends FieldWithName {

		public static final String FIELD_NAME = "Resolution";

		public static final String UNRESOLVED = "Unresolved";
	}

	/**
	 * Jira issue priority.
	 */
	public static class Priority extends FieldWithName {

		public static final String FIELD_NAME = "Priority";

		@JsonProperty("id")
		public String id;
	}

	/**
	 * Jira issue fix version.
	 */
	public static class FixVersion extends FieldWithName {

		public static final String FIELD_NAME = "Fix Versions";
	}

	/**
	 * Jira issue component.
	 */
	public static class Component extends FieldWithName {

		public static final String FIELD_NAME = "Components";
	}

	/**
	 * Jira issue type.
	 */
	public static class IssueType extends FieldWithName {

		public static final String FIELD_NAME = "Issue Type";

		@JsonProperty("description")
		public String description;

		@JsonProperty("id")
		public String id;
	}

	/**
	 * Jira issue link.
	 */
	public static class IssueLink extends FieldWithName {

		@JsonProperty("id")
		public String id;

		@JsonProperty("type")
		public IssueLinkType type;

		@JsonProperty("inwardIssue")
		public JiraJsonIssue inwardIssue;
	}

	/**
	 * Jira issue link type.
	 */
	public static class IssueLinkType extends FieldWithName {

		@JsonProperty("inward")
		public String inward;
	}

	/**
	 * Jira user.
	 */
	public static class User extends FieldWithName {

		@JsonProperty("displayName")
		public String displayName;

		@JsonProperty("active")
		public boolean active;
	}

	/**
	 * Jira issue status.
	 */
	public static class Status extends FieldWithName {

		@JsonProperty("description")
		public String description;
	}

	/**
	 * ChangeLog as provided by the Jira REST API.
	 */
	public static class ChangeLog {

		/** Individual history items that describe a single change */
		@JsonProperty("histories")
		public HistoryEntry[] histories;
	}

	/**
	 * Individual changelog entry.
	 */
	public static class HistoryEntry {

		/** Creation date of the history entry */
		@JsonProperty("created")
		public Date created;

		/** Individual changes that have been performed */
		@JsonProperty("items")
		public HistoryChangeItem[] items;

		@Override
		public String toString() {
			return "HistoryEntry [created=" + created + ", items=" + Arrays.toString(items) + "]";
		}

		/** Merges the given {@link HistoryEntry} into this entry. */
		public void mergeIn(HistoryEntry history) {
			// Both entries must have non-null items. The merged array keeps this entry's items
			// first, then those of the given entry, e.g. 2 items plus 3 items gives 5 in that
			// order.
			int oldItemsSize = items.length;
			items = Arrays.copyOf(items, oldItemsSize + history.items.length);
			System.arraycopy(history.items, 0, items, oldItemsSize, history.items.length);
		}

	}

	/**
	 * One individual change to an issue as part of a change set.
	 */
	public static class HistoryChangeItem {

		/** The issue property that has been changed */
		@JsonProperty("field")
		public String field;

		/** Type of the field */
		@JsonProperty("fieldtype")
		public String fieldType;

		/** ID of changed value */
		@JsonProperty("from")
		public String from;

		/** Name of the changed value */
		@JsonProperty("fromString")
		public String fromString;

		@Override
		public String toString() {
			return "HistoryChangeItem [field=" + field + ", fieldtype=" + fieldType + ", from=" + from
					+ ", fromString=" + fromString + "]";
		}
	}

	/**
	 * Adds the additional Melnevo fields (project key, issue type, priority, resolution, fix versions, components,
	 * labels and custom fields) of a Jira issue to the given lists.
	 *
	 * @param jiraIssueFields The Jira issue fields
	 * @param key The Jira issue key
	 * @param customFieldNames The names of custom fields
	 * @param customFieldValues The values of the custom fields
	 * @param additionalFieldNames The list to which the field names should be added
	 * @param additionalFieldValues The list to which the field values should be added
	 */
	public static void addAdditionalFields(Fields jiraIssueFields, String key, List<String> customFieldNames,
										   List<String> customFieldValues, List<String> additionalFieldNames,
										   List<String> additionalFieldValues) {
		// A missing fields object is handled as an issue with all fields unset, so the project
		// key, "Unresolved" and the custom fields are still added.
		if (jiraIssueFields == null) {
			jiraIssueFields = new Fields();
		}
		// Names and values are added in pairs, so both lists stay aligned by index. This order
		// sets the order of the additional fields.
		addProjectKey(key, additionalFieldNames, additionalFieldValues);
		addIssueTypeField(jiraIssueFields, additionalFieldNames, additionalFieldValues);
		addPriorityField(jiraIssueFields, additionalFieldNames, additionalFieldValues);
		addResolutionField(jiraIssueFields, additionalFieldNames, additionalFieldValues);
		addFixVersionField(jiraIssueFields, additionalFieldNames, additionalFieldValues);
		addComponentField(jiraIssueFields, additionalFieldNames, additionalFieldValues);
		addLabelsField(jiraIssueFields, additionalFieldNames, additionalFieldValues);
		addCustomFields(customFieldNames, customFieldValues, additionalFieldNames, additionalFieldValues);

	}

	/**
	 * Converts the data from a Jira issue to a generic {@link MelnevoIssue}.
	 */
	public static MelnevoIssue createMelnevoIssue(String key, String url, Fields jiraIssueFields,
													  List<String> additionalFieldNames, List<String> additionalFieldValues) {

		if (jiraIssueFields == null) {
			jiraIssueFields = new Fields();
		}

		return new MelnevoIssue(key,
				StringUtils.emptyIfNull(jiraIssueFields.summary),
				getUserNameOrEmpty(jiraIssueFields.assignee),
				getUserNameOrEmpty(jiraIssueFields.reporter),
				StringUtils.emptyIfNull(jiraIssueFields.description),
				getTimeOrZero(jiraIssueFields.created),
				getTimeOrZero(jiraIssueFields.updated),
				getNameOrEmpty(jiraIssueFields.status),
				jiraIssueFields.resolution != null
						&& !(JiraJsonIssue.Resolution.UNRESOLVED.equals(jiraIssueFields.resolution.name)),
				url,
				additionalFieldNames,
				additionalFieldValues,
				getParentIdOrNull(jiraIssueFields.issueLinks));
	}

	private static void addProjectKey(String key, List<String> additionalFieldNames, List<String> additionalFieldValues) {
		additionalFieldNames.add(PROJECT_KEY);
		// The project key is the part before the first dash, e.g. "ABC-123" gives "ABC". A key
		// without a dash is used whole.
		additionalFieldValues.add(key.split("-")[0]);
	}

	private static void addCustomFields(List<String> customFieldNames, List<String> customFieldValues,
										List<String> additionalFieldNames, List<String> additionalFieldValues) {
		// Custom names and values are appended as given, so the caller must pass lists of equal
		// length in matching order.
		additionalFieldNames.addAll(customFieldNames);
		additionalFieldValues.addAll(customFieldValues);
	}

	private static void addLabelsField(Fields jiraIssueFields, List<String> additionalFieldNames,
									   List<String> additionalFieldValues) {
		if (!CollectionUtils.isNullOrEmpty(jiraIssueFields.labels)) {
			additionalFieldNames.add(Fields.LABELS_FIELD_NAME);
			// remove any leading/trailing whitespace as Jira does
			jiraIssueFields.labels.replaceAll(String::trim);
			additionalFieldValues.add(StringUtils.concat(jiraIssueFields.labels, ","));
		}
	}

	private static void addComponentField(Fields jiraIssueFields, List<String> additionalFieldNames,
										  List<String> additionalFieldValues) {
		if (!CollectionUtils.isNullOrEmpty(jiraIssueFields.components)) {
			additionalFieldNames.add(Component.FIELD_NAME);
			// remove any leading/trailing whitespace as Jira does
			additionalFieldValues.add(StringUtils.concat(CollectionUtils.map(jiraIssueFields.components, component
					-> component.name.trim()), ","));
		}
	}

	private static void addFixVersionField(Fields jiraIssueFields, List<String> additionalFieldNames,
										   List<String> additionalFieldValues) {
		if (!CollectionUtils.isNullOrEmpty(jiraIssueFields.fixVersions)) {
			additionalFieldNames.add(FixVersion.FIELD_NAME);
			// remove any leading/trailing whitespace as Jira does
			additionalFieldValues.add(StringUtils.concat(CollectionUtils.map(jiraIssueFields.fixVersions, fixVersion
					-> fixVersion.name.trim()), ","));
		}
	}

	private static void addResolutionField(Fields jiraIssueFields, List<String> additionalFieldNames,
										   List<String> additionalFieldValues) {
		// A missing resolution is replaced in place with "Unresolved", so the resolution field is
		// always emitted and later reads of these fields see it as set.
		if (jiraIssueFields.resolution == null) {
			jiraIssueFields.resolution = new JiraJsonIssue.Resolution();
			jiraIssueFields.resolution.name = JiraJsonIssue.Resolution.UNRESOLVED;
		}
		additionalFieldNames.add(Resolution.FIELD_NAME);
		additionalFieldValues.add(jiraIssueFields.resolution.name);
	}

	private static void addPriorityField(Fields jiraIssueFields, List<String> additionalFieldNames,
										 List<String> additionalFieldValues) {
		if (jiraIssueFields.priority != null) {
			additionalFieldNames.add(Priority.FIELD_NAME);
			additionalFieldValues.add(jiraIssueFields.priority.name);
		}
	}

	private static void addIssueTypeField(Fields jiraIssueFields, List<String> additionalFieldNames,
										  List<String> additionalFieldValues) {
		if (jiraIssueFields.issueType != null) {
			additionalFieldNames.add(IssueType.FIELD_NAME);
			additionalFieldValues.add(jiraIssueFields.issueType.name);
		}
	}

	private static String getParentIdOrNull(List<IssueLink> issueLinks) {
		if (issueLinks == null) {
			return null;
		}
		for (IssueLink issueLink : issueLinks) {
			// Only the first "Parent" link that has an inward issue is used. A link without a type
			// would throw here.
			if (issueLink.type.name.equals("Parent")) {
				if (issueLink.inwardIssue != null) {
					return issueLink.inwardIssue.key;
				}
			}
		}
		return null;
	}

	private static String getUserNameOrEmpty(User user) {
		if (user == null) {
			return "";
		}
		// The login name is preferred, and the display name is used when the login name is null or
		// empty.
		return StringUtils.defaultIfNullOrEmpty(user.name, StringUtils.emptyIfNull(user.displayName));
	}

	private static String getNameOrEmpty(FieldWithName field) {
		if (field == null) {
			return "";
		}
		return StringUtils.emptyIfNull(field.name);
	}

	private static long getTimeOrZero(Date date) {
		if (date == null) {
			// A missing date becomes 0, the epoch, not null.
			return 0;
		}
		return date.getTime();
	}
}
