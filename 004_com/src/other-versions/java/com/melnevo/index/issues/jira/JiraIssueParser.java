package com.melnevo.index.issues.jira;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.index.issues.BugTrackerException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parses the issue info from received json files into Melnevo issue
 * instances. This includes replaying of the history events and storing the
 * values of each field at every detected history event.
 */
public class JiraIssueParser<T extends MelnevoIssue> {

	private static final Logger LOGGER = LogManager.getLogger();


	/**
	 * Constant for the total number of issues per information: 'total'
	 */
	/* package */static final String TOTAL_ISSUES_KEY = "total";

	/**
	 * Constant for the issue information 'issues'
	 */
	/* package */static final String ISSUES_KEY = "issues";

	/**
	 * Constant for the name field: 'name'
	 */
	private static final String NAME_KEY = "name";

	/**
	 * Constant for the value field: 'value'
	 */
	private static final String VALUE_KEY = "value";

	/**
	 * Prefix for JIRA development status custom values. Those are reported as
	 * unsupported values.
	 */
	private static final String DEV_STATUS_PREFIX = "{summaryBean=com.atlassian.jira.plugin.devstatus";

	/**
	 * Value used for unsupported field values.
	 */
	private static final String NOT_SUPPORTED_VALUE = "Unsupported value";

	private static final String FIELDS_KEY = "fields";

	/** The fields we will query for each issue */
	public static final List<String> FIELDS = Arrays.asList("summary", "assignee", "reporter", "description",
			"created", "updated", "status", "resolution", "priority", "issuetype", "issuelinks", "components",
			"fixVersions", "labels");

	private static final String COMMA = ",";

	/** Name of the custom field holding the sprint information. */
	private static final String CUSTOM_FIELD_SPRINT_NAME = "Sprint";

	/** The project specific URL for accessing issue details. */
	private final String detailsUrl;

	/** The connector ID. */
	private final String connectorId;

	/** The custom fields. */
	private final List<CustomJiraField> customFields;

	/** The custom fields by field-ID. */
	private final Map<String, CustomJiraField> customJiraFieldsById;

	/** The lower bound for history entries of new issues. */
	private final long startTimestamp;

	/** The timestamp used to track the last time the storage was synchronized */
	private final long lastScanTimestamp;

	/** Map of issue types to their abbreviations. */
	private final Map<String, String> issueTypeToAbbreviation;

	private final IJiraIssueCreator<T> issueCreator;
	private final CollectionUtils.FunctionWithException<List<MelnevoIssue.MelnevoIssueId>, Set<MelnevoIssue.MelnevoIssueId>, StorageException> filterToUnknownIssues;

	/** Constructor. */
	public JiraIssueParser(String url, String connectorId, List<CustomJiraField> customFields, long startTimestamp,
						   long lastScanTimestamp, Map<String, String> issueTypeToAbbreviation,
						   IJiraIssueCreator<T> issueCreator,
						   CollectionUtils.FunctionWithException<List<MelnevoIssue.MelnevoIssueId>, Set<MelnevoIssue.MelnevoIssueId>, StorageException> filterToUnknownIssues) {
		this.detailsUrl = url;
		this.connectorId = connectorId;
		this.customFields = customFields;
		this.startTimestamp = startTimestamp;
		this.lastScanTimestamp = lastScanTimestamp;
		this.issueTypeToAbbreviation = issueTypeToAbbreviation;
		this.issueCreator = issueCreator;
		this.filterToUnknownIssues = filterToUnknownIssues;

		// Collectors.toMap throws IllegalStateException if two custom fields share a field ID.
		customJiraFieldsById = customFields.stream().collect(Collectors.toMap(CustomJiraField::getFieldId, x -> x));
	}

	/**
	 * Parses all received Jira issue JSONs to TS issue instances.
	 */
	public List<T> parseIssues(List<String> issueJsons)
			throws BugTrackerException, StorageException {
		try {
			List<T> result = new ArrayList<>();

			// Each JSON is read twice, as a tree for the configured custom fields and as a typed
			// issue. Both lists keep the input order, so index i refers to the same issue in both.
			List<JsonNode> parsedIssueJsons = CollectionUtils.mapWithException(issueJsons, JiraIssueParser::parseJson);
			List<JiraJsonIssue> jiraJsonIssues = CollectionUtils.mapWithException(issueJsons, json -> JsonUtils.deserializeFromJson(json, JiraJsonIssue.class));

			List<MelnevoIssue.MelnevoIssueId> includedIssueIds = CollectionUtils.map(jiraJsonIssues,
					issue -> new MelnevoIssue.MelnevoIssueId(connectorId, issue.key));

			// One storage query for the whole batch returns the IDs that are not yet stored. Only
			// those are treated as new.
			Set<MelnevoIssue.MelnevoIssueId> newIssues = filterToUnknownIssues.apply(includedIssueIds);

			for (int i = 0; i < parsedIssueJsons.size(); i++) {
				result.addAll(parseIssueWithHistory(parsedIssueJsons.get(i), jiraJsonIssues.get(i), newIssues));
			}
			return result;
		} catch (JsonSerializationException e) {
			throw new BugTrackerException("Failed to parse JSON: " + e.getMessage(), e);
		}
	}

	private List<T> parseIssueWithHistory(
			JsonNode jsonNode, JiraJsonIssue jiraIssue, Set<MelnevoIssue.MelnevoIssueId> newIssues) {
		String key = jiraIssue.key;
		JsonNode fields = getObject(jsonNode, FIELDS_KEY);
		ArrayList<String> customFieldValues = parseCustomFieldValues(fields, key);

		T melnevoIssue = issueCreator.createIssue(jiraIssue, detailsUrl + key, CustomJiraField.getNames(customFields),
				customFieldValues, issueTypeToAbbreviation);

		// if we have a change log, replay the change log to store the
		// intermediate states
		if (jiraIssue.changeLog == null) {
			return Collections.singletonList(melnevoIssue);
		}

		boolean isNew = newIssues.contains(melnevoIssue.getId());

		// Issues that are already stored only replay changes since the last scan. New issues go
		// back as far as the configured start timestamp.
		long notBeforeTimestamp = lastScanTimestamp;
		if (isNew) {
			notBeforeTimestamp = startTimestamp;
		}

		return processIssueHistory(melnevoIssue, jiraIssue.changeLog, notBeforeTimestamp, isNew);
	}

	/**
	 * Replays the change log backwards from the current issue state and returns
	 * one issue state per history entry not before the given timestamp.
	 */
	private List<T> processIssueHistory(T issue, JiraJsonIssue.ChangeLog changeLog, long notBeforeTimestamp,
										boolean addEntryAtBoundaryTimestamp) {
		List<T> result = new ArrayList<>();

		// The first state added is the issue instance passed in, with its updated time set in
		// place. Every later state is a fresh clone from applyHistoryEntry, so no two result
		// entries share an instance.
		T issueCopy = issue;
		T previous = null;
		Optional<JiraJsonIssue.HistoryEntry> boundaryEntry = Optional.empty();

		if (changeLog.histories != null) {
			List<JiraJsonIssue.HistoryEntry> histories = sortAndMergeChangeLog(changeLog);
			for (JiraJsonIssue.HistoryEntry historyEntry : histories) {
				// Entries run from newest to oldest, so the first one older than the bound ends
				// the replay. That entry shows there is history before the bound.
				if (historyEntry.created.getTime() < notBeforeTimestamp) {
					boundaryEntry = Optional.of(historyEntry);
					break;
				}

				// The state before rolling back an entry is the one that held from that entry's
				// time onward.
				issueCopy.setUpdated(historyEntry.created.getTime());
				result.add(issueCopy);
				previous = issueCopy;

				issueCopy = applyHistoryEntry(issueCopy, historyEntry);
			}
		}

		// This needs at least one entry at or after the bound, plus one before it. Only then does
		// the issue have history on both sides of the bound.
		if (addEntryAtBoundaryTimestamp && previous != null && boundaryEntry.isPresent()) {
			// adds an issue entry at the boundary time with the values in effect
			// after the entry just before the boundary
			issueCopy.setUpdated(notBeforeTimestamp);
			result.add(issueCopy);
		} else if (issueCopy.getCreated() >= notBeforeTimestamp
				&& (previous == null || previous.getUpdated() > issueCopy.getCreated())) {
			issueCopy.setUpdated(issueCopy.getCreated());
			result.add(issueCopy);
		}

		return result;
	}

	/**
	 * Sorts the history entries from newest to oldest and merges entries with
	 * the same creation time into a single entry.
	 */
	private static List<JiraJsonIssue.HistoryEntry> sortAndMergeChangeLog(JiraJsonIssue.ChangeLog changeLog) {
		List<JiraJsonIssue.HistoryEntry> histories = CollectionUtils.sort(Arrays.asList(changeLog.histories),
				Comparator.<JiraJsonIssue.HistoryEntry, java.util.Date>comparing(entry -> entry.created)
						.reversed());
		List<JiraJsonIssue.HistoryEntry> result = new ArrayList<>();
		for (JiraJsonIssue.HistoryEntry history : histories) {
			// The list is sorted descending, so "not after" means equal times. Changes in the same
			// instant are merged and roll back as one step.
			if (!result.isEmpty() && !CollectionUtils.getLast(result).created.after(history.created)) {
				CollectionUtils.getLast(result).mergeIn(history);
			} else {
				result.add(history);
			}
		}
		return result;
	}

	/**
	 * Applies the given history entry to a clone of the given issue and returns
	 * the clone.
	 */
	private T applyHistoryEntry(
			T issue, JiraJsonIssue.HistoryEntry historyEntry) {
		// The issue is cloned so that states already added to the result keep their values.
		T result = SerializationUtils.cloneBySerialization(issue);

		for (JiraJsonIssue.HistoryChangeItem item : historyEntry.items) {
			// get the value of the change log entry
			String value = item.fromString;

			switch (item.field) {
				case "status":
					result.setStatus(value);
					break;
				case "summary":
					result.setSubject(value);
					break;
				case "reporter":
					result.setAuthor(value);
					break;
				case "assignee":
					result.setAssignee(value);
					break;
				case "resolution":
					// The issue counts as closed if a resolution was set before this change.
					result.setClosed(value != null);
					break;
				default:
					// Custom items whose field ID is not configured are ignored.
					if ("custom".equals(item.fieldType)) {
						applyCustomFieldEntry(result, item);
					}
					break;
			}
		}

		return result;
	}

	/** Applies the given custom field entry to the given issue. */
	private void applyCustomFieldEntry(MelnevoIssue result, JiraJsonIssue.HistoryChangeItem item) {
		CustomJiraField customJiraField = customJiraFieldsById.get(item.field);
		if (customJiraField != null) {
			result.setCustomField(customJiraField.getName(), item.fromString);
		}
	}

	/** Parses custom fields from a JsonNode. */
	private ArrayList<String> parseCustomFieldValues(JsonNode fields, String key) {
		ArrayList<String> customFieldValues = new ArrayList<>();

		for (CustomJiraField customField : customFields) {

			String fieldId = customField.getFieldId();
			if (!fields.has(fieldId)) {
				LOGGER.debug("No custom field '" + fieldId + "' in issue " + key);
				// An empty string keeps values aligned by index with
				// CustomJiraField.getNames(customFields).
				customFieldValues.add("");
				continue;
			}

			String value;
			if (customField.isUser()) {
				value = getName(fields, fieldId);
			} else {
				value = getStringOrEmpty(fields, fieldId);
			}

			// The raw sprint value is reduced to the sprint names.
			if (customField.getName().equals(CUSTOM_FIELD_SPRINT_NAME)) {
				String sprintNames = JiraCustomSprintFieldParser.getSprintNamesOrEmpty(value);
				customFieldValues.add(sprintNames);
			} else {
				customFieldValues.add(value);
			}
		}
		return customFieldValues;
	}

	/**
	 * Returns the string value of the given element of the given Json node. For
	 * a missing node, empty string is returned.
	 */
	private static String getStringOrEmpty(JsonNode jsonNode, String element) {
		if (jsonNode == null || jsonNode.isNull()) {
			return "";
		}
		return getStringOrEmpty(jsonNode.get(element));
	}

	/**
	 * Returns the string value of the given Json node. For a missing node,
	 * empty string is returned.
	 */
	/* package */static String getStringOrEmpty(JsonNode jsonElement) {
		if (jsonElement == null || jsonElement.isNull()) {
			return "";
		}

		// Array elements are trimmed, empty ones are skipped, and the rest are joined. Example:
		// ["a ", "", "b"] gives "a, b".
		if (jsonElement.isArray()) {
			StringBuilder builder = new StringBuilder();

			for (JsonNode child : jsonElement) {
				String value = getStringOrEmpty(child);
				getValues(builder, value);
			}
			return builder.toString();
		}

		// For objects, "name" is preferred, then "value". Otherwise the raw JSON text is used.
		if (jsonElement.isObject()) {
			if (jsonElement.has(NAME_KEY)) {
				return getStringOrEmpty(jsonElement, NAME_KEY);
			}

			if (jsonElement.has(VALUE_KEY)) {
				return getStringOrEmpty(jsonElement, VALUE_KEY);
			}

			return jsonElement.toString();
		}

		// Scalars are rendered as JSON text, and the surrounding quotes of strings are removed.
		String result = StringUtils.removeDoubleQuotes(jsonElement.toString());

		if (result.startsWith(DEV_STATUS_PREFIX)) {
			return NOT_SUPPORTED_VALUE;
		}

		return result;
	}


	/** Appends the trimmed value, separated by a comma and a space. */
	private static void getValues(StringBuilder builder, String value) {
		if (StringUtils.isEmpty(value)) {
			return;
		}
		if (builder.length() > 0) {
			builder.append(", ");
		}
		builder.append(value.trim());
	}

	/**
	 * Gets a JsonNode of the given key if it exists. Returns null otherwise.
	 */
	private static JsonNode getObject(JsonNode jsonNode, String element) {
		JsonNode jsonElement = jsonNode.get(element);
		// A JSON null becomes Java null, which getStringOrEmpty turns into "".
		if (jsonElement.isNull()) {
			return null;
		}
		return jsonNode.get(element);
	}

	/**
	 * User fields yield the "name" of the user object, or "" for a null field.
	 */
	private static String getName(JsonNode jsonNode, String element) {
		return getStringOrEmpty(getObject(jsonNode, element), NAME_KEY);
	}

	/** Parses given json string to a JsonNode or throws an exception. */
	/* package */static JsonNode parseJson(String json) throws BugTrackerException {
		try {
			// A null parse result becomes an exception too. Both messages show at most the first
			// 50 characters of the input.
			return Optional.ofNullable(JsonUtils.deserializeFromJson(json))
					.orElseThrow(() -> new BugTrackerException(
							"Could not deserialize json (truncated): " + StringUtils.truncateWithThreeDots(json, 50)));
		} catch (JsonSerializationException e) {
			throw new BugTrackerException(
					"Could not deserialize json (truncated): " + StringUtils.truncateWithThreeDots(json, 50), e);
		}
	}

	@FunctionalInterface
	interface IJiraIssueCreator<T extends MelnevoIssue> {
		T createIssue(JiraJsonIssue jiraIssue, String url, List<String> customFieldNames, List<String> customFieldValues, Map<String, String> typeAbbreviation);
	}


}
