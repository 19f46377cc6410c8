package com.melnevo.index.issues.jira;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.jira.JiraJsonIssue.HistoryChangeItem;
import com.melnevo.index.issues.jira.JiraJsonIssue.HistoryEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parses a Json to list of JiraJsonIssue.
 *
 * @param <T>
 *            MelnevoIssue or subclass of it.
 */
public class JiraIssueParser<T extends MelnevoIssue> {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The "total" json node */
	private static final String TOTAL_ISSUES_KEY = "total";

	/** JSON key of the issues list */
	private static final String ISSUES_KEY = "issues";

	/** JSON key of a name */
	private static final String NAME_KEY = "name";

	/** JSON key of a value */
	private static final String VALUE_KEY = "value";

	/**
	 * Prefix of custom field values which are not supported.
	 */
	private static final String DEV_STATUS_PREFIX = "{summaryBean=com.atlassian.jira.plugin.devstatus";

	/**
	 * Value used instead of a custom field value which is not supported.
	 */
	private static final String NOT_SUPPORTED_VALUE = "Unsupported value";

	private static final String FIELDS_KEY = "fields";
	private static final String COMMA = ",";
	private static final String CUSTOM_FIELD_SPRINT_NAME = "Sprint";

	/** List of requested issue fields. */
	public static final List<String> FIELDS = Arrays.asList("summary", "assignee", "reporter", "description", "created",
			"updated", "status", "resolution", "priority", "issuetype", "issuelinks", "components", "fixVersions",
			"labels");

	/** Jira's URL for the details of a single issue. */
	private final String detailsUrl;

	/** The custom fields. */
	private final List<CustomJiraField> customFields;

	/** The custom fields in a map by their id. */
	private final Map<String, CustomJiraField> customJiraFieldsById;

	/** Used to retrieve previous data about issues. */
	private final JiraSynchronizerBase<T> jiraSynchronizer;

	/**
	 * Constructor.
	 * 
	 * @param url
	 *            Jira's url excluding query parameters.
	 * @param customFields
	 *            the names of custom fields that should be retrieved.
	 * @param jiraSynchronizer
	 *            used to retrieve previous data about issues.
	 */
	public JiraIssueParser(String url, List<CustomJiraField> customFields, JiraSynchronizerBase<T> jiraSynchronizer) {
		detailsUrl = url;
		this.customFields = customFields;
		this.jiraSynchronizer = jiraSynchronizer;

		// Collectors.toMap throws IllegalStateException if two custom fields share an id, so field
		// ids must be unique.
		customJiraFieldsById = customFields.stream()
				.collect(Collectors.toMap(CustomJiraField::getFieldId, customField -> customField));
	}

	/**
	 * Parses the JSON response string and returns the total number of issues and a list of the contained issues.
	 * 
	 * @param json
	 *            The JSON object that has been sent from the server.
	 * @param faultTolerant
	 *            Processing will continue for individual issue parsing errors if set.
	 * @param startTimestamp
	 *            is used as the lower boundary for the history of new issues.
	 * @param lastScanTimestamp
	 *            is used as the lower boundary for the history of already known issues.
	 * @throws BugTrackerException
	 *             is thrown if the JSON cannot be parsed
	 */
	public Pair<Integer, List<T>> parseJson(String json, boolean faultTolerant, long startTimestamp,
			long lastScanTimestamp, Map<String, String> typeToAbbreviation) throws BugTrackerException {
		try {
			JsonNode parseResult = JsonUtils.deserializeFromJson(json);
			if (parseResult == null) {
				// Only the first 20 characters go into this message, but the wrapping exception
				// below includes the whole JSON.
				throw new SolmeRioException(
						"Could not deserialize json (truncated): " + StringUtils.truncateWithThreeDots(json, 20));
			}

			return parseIssuesWithHistory(faultTolerant, parseResult, startTimestamp, lastScanTimestamp, json,
					typeToAbbreviation);
		} catch (SolmeRioException e) {
			throw new BugTrackerException("Could not parse json object from " + json, e);
		}
	}

	/** Parses the JSON string to a tree, or throws a {@link BugTrackerException} if it is no valid JSON. */
	/* package */ static JsonNode parseJson(String json) throws BugTrackerException {
		String message = "Could not deserialize json (truncated): " + StringUtils.truncateWithThreeDots(json, 50);
		try {
			return Optional.ofNullable(JsonUtils.deserializeFromJson(json))
					.orElseThrow(() -> new BugTrackerException(message));
		} catch (SolmeRioException e) {
			throw new BugTrackerException(message, e);
		}
	}

	/**
	 * Converts an issue-list JSON to a list of issues including their entire view throughout history
	 */
	private Pair<Integer, List<T>> parseIssuesWithHistory(boolean faultTolerant, JsonNode jsonNode,
			long startTimestamp, long lastScanTimestamp, String json, Map<String, String> typeToAbbreviation)
			throws BugTrackerException, StorageException {
		// we assume that if the total information is there, everything else is
		JsonNode totalIssuesElement = jsonNode.get(TOTAL_ISSUES_KEY);
		List<T> issues = new ArrayList<>();
		int totalIssues;
		// A missing "total" yields zero issues, and the issue list is then not read at all.
		if (totalIssuesElement == null) {
			LOGGER.error("Total issues information not available. Response was "
					+ json.substring(0, Math.min(json.length(), 200)) + "...");
			totalIssues = 0;
		} else {
			totalIssues = jsonNode.get(TOTAL_ISSUES_KEY).asInt();
			// Cast assumes "issues" is an array whenever "total" is present; a missing array would
			// fail here.
			List<JsonNode> issuesJsonNodes = convertToJsonNodes((ArrayNode) jsonNode.get(ISSUES_KEY));
			List<MelnevoIssueId> includedIssueIds = extractIssueIds(issuesJsonNodes);
			// One lookup for the whole page decides which issues are new; new issues get history
			// back to startTimestamp, known ones only since lastScanTimestamp.
			Set<MelnevoIssueId> newIssues = jiraSynchronizer.filterToUnknownIssues(includedIssueIds);
			for (JsonNode jiraIssue : issuesJsonNodes) {
				issues.addAll(parseIssueWithHistory(jiraIssue, faultTolerant, startTimestamp, lastScanTimestamp,
						newIssues, typeToAbbreviation));
			}
		}
		return new Pair<>(totalIssues, issues);
	}

	/**
	 * extracts the keys of the provided {@link JsonNode}s.
	 */
	private List<MelnevoIssueId> extractIssueIds(List<JsonNode> issuesJsonNodes) {
		List<MelnevoIssueId> includedKeys = new ArrayList<>();
		for (JsonNode node : issuesJsonNodes) {
			JsonNode key = node.get("key");
			if (key != null) {
				String id = key.asText();
				MelnevoIssueId issueId = new MelnevoIssueId(jiraSynchronizer.getConnectorId(), id);
				includedKeys.add(issueId);
			}
		}
		return includedKeys;
	}

	/**
	 * filters malformed entries in the jsonArray and converts <code>JsonNode</code> to <code>List</code>
	 */
	private static List<JsonNode> convertToJsonNodes(ArrayNode issuesArray) {
		List<JsonNode> issuesJsonNodes = new ArrayList<>();
		for (int i = 0; i < issuesArray.size(); i++) {
			JsonNode jiraIssue = issuesArray.get(i);
			if (!jiraIssue.isObject()) {
				LOGGER.warn("Expected json object but found " + jiraIssue + ". Ignoring this issue.");
			} else {
				issuesJsonNodes.add(jiraIssue);
			}
		}
		return issuesJsonNodes;
	}

	/**
	 * Involves all information from changelog and therefore may return multiple {@link MelnevoIssue}s for an
	 * individual issue.
	 */
	private List<T> parseIssueWithHistory(JsonNode jsonNode, boolean faultTolerant, long startTimestamp,
			long lastScanTimestamp, Set<MelnevoIssueId> newIssues, Map<String, String> typeToAbbreviation)
			throws BugTrackerException {
		try {
			// The node is serialized and deserialized again to bind it to JiraJsonIssue.
			JiraJsonIssue jiraIssue = JsonUtils.deserializeFromJson(jsonNode.toString(), JiraJsonIssue.class);

			String key = jiraIssue.key;

			ArrayList<String> customFieldValues = parseCustomFieldValues(getObject(jsonNode, FIELDS_KEY), key);

			// Custom field names and parsed values are passed as parallel lists;
			// parseCustomFieldValues adds exactly one value per field, even if empty, to keep them
			// aligned.
			T melnevoIssue = jiraSynchronizer.createIssue(jiraIssue, detailsUrl + key,
					CustomJiraField.getNames(customFields), customFieldValues, typeToAbbreviation);

			// Without a changelog only the current state is returned, whatever the timestamps.
			if (jiraIssue.changeLog == null) {
				return Collections.singletonList(melnevoIssue);
			}
			boolean isNew = newIssues.contains(melnevoIssue.getId());
			long notBeforeTimestamp = lastScanTimestamp;
			if (isNew) {
				notBeforeTimestamp = startTimestamp;
			}

			return processIssueHistory(melnevoIssue, jiraIssue.changeLog, notBeforeTimestamp, isNew);
		} catch (SolmeRioException e) {
			// In fault-tolerant mode one bad issue is dropped and the rest of the page still gets
			// parsed.
			if (faultTolerant) {
				LOGGER.warn("Skip issue", e);
				LOGGER.debug("JSON object is: " + jsonNode);
				return Collections.emptyList();
			} else {
				throw new BugTrackerException("Problem when parsing: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * traverses the issue's change log in reverse chronological order, adapting a copy of the current state with the
	 * changes it encounters in each step. For each history entry not older than the given timestamp, the state after
	 * the change is added to the result.
	 *
	 * Entries with identical timestamps are merged into one.
	 *
	 * If requested, the state immediately before the given timestamp is added as well.
	 */
	private List<T> processIssueHistory(T issue, JiraJsonIssue.ChangeLog changeLog, long notBeforeTimestamp,
			boolean addEntryAtBoundaryTimestamp) {
		List<T> result = new ArrayList<>();

		// Starts with the current state; each later step replaces it with a clone, so the issues
		// already stored in result are not changed afterwards.
		T issueCopy = issue;
		T previous = null;
		Optional<HistoryEntry> boundaryEntry = Optional.empty();

		// the 'histories' may be missing
		if (changeLog.histories != null) {
			List<HistoryEntry> histories = sortAndMergeChangeLog(changeLog);
			for (HistoryEntry historyEntry : histories) {
				// Entries are newest first, so the first older entry ends the walk; for example
				// with notBefore 100 and entries at 300, 200, 50, states stamped 300 and 200 are
				// emitted and 50 becomes the boundary.
				if (historyEntry.created.getTime() < notBeforeTimestamp) {
					// CASE 1: we found the entry just prior the "not before timestamp"
					boundaryEntry = Optional.of(historyEntry);
					// Older entries are not processed
					break;
				}

				// Stamping the state with the change time records the state that held from this
				// change onward.
				issueCopy.setUpdated(historyEntry.created.getTime());
				result.add(issueCopy);
				previous = issueCopy;

				issueCopy = applyHistoryEntry(issueCopy, historyEntry);
			}
		}

		// For new issues, the state in effect at the boundary is stamped at notBeforeTimestamp,
		// giving a baseline; it needs at least one newer entry and one older one.
		if (addEntryAtBoundaryTimestamp && previous != null && boundaryEntry.isPresent()) {
			// This will be the issue just before the boundary timestamp
			issueCopy.setUpdated(notBeforeTimestamp);
			result.add(issueCopy);
		} else if (issueCopy.getCreated() >= notBeforeTimestamp
				&& (previous == null || previous.getUpdated() > issueCopy.getCreated())) {
			// CASE 2: this is catching the creation of an issue that was created within the processing timeframe.
			// The state is not added if a later state was already added with the same update timestamp.
			issueCopy.setUpdated(issueCopy.getCreated());
			result.add(issueCopy);
		}

		return result;
	}

	/**
	 * Sorts the changelog entries in reverse chronological order and merges successive entries in case their
	 * timestamps are identical.
	 */
	private static List<HistoryEntry> sortAndMergeChangeLog(JiraJsonIssue.ChangeLog changeLog) {
		// Descending by creation time; equal timestamps end up next to each other so they can be
		// merged below.
		List<HistoryEntry> histories = CollectionUtils.sort(Arrays.asList(changeLog.histories),
				Comparator.comparing((HistoryEntry entry) -> entry.created).reversed());

		List<HistoryEntry> result = new ArrayList<>();

		for (HistoryEntry history : histories) {
			// A new time frame starts only when the timestamp is strictly older; equal ones are
			// merged into the last entry.
			if (result.isEmpty() || CollectionUtils.getLast(result).created.after(history.created)) {
				// initialize or simply add the entry for a new time frame
				result.add(history);
				continue;
			}
			// merge history-entry into last time frame
			CollectionUtils.getLast(result).mergeIn(history);
		}
		return result;
	}

	/**
	 * Modifies the current issue's state by applying all changes the provided historyEntry contains. A clone of this
	 * issue is used, so the parameter instance is left unchanged.
	 */
	private T applyHistoryEntry(T issue, HistoryEntry historyEntry) {
		@SuppressWarnings("unchecked")
		T result = (T) SerializationUtils.cloneBySerialization(issue);

		for (HistoryChangeItem item : historyEntry.items) {
			// fromString is the value before the change, since the walk goes backwards in time.
			String value = item.fromString;
			switch (item.field) {
			case "summary":
				result.setSubject(value);
				break;
			case "assignee":
				result.setAssignee(value);
				break;
			case "reporter":
				result.setAuthor(value);
				break;
			case "status":
				result.setStatus(value);
				break;
			case "resolution":
				// A null former resolution means the issue was open before this change.
				result.setClosed(value != null);
				break;
			default:
				// Custom fields are changed only if they are configured; unknown custom ids are
				// ignored.
				if ("custom".equals(item.fieldType)) {
					applyCustomFieldEntry(result, item);
				}
				break;
			}
		}
		return result;
	}

	private void applyCustomFieldEntry(MelnevoIssue result, HistoryChangeItem item) {
		CustomJiraField customJiraField = customJiraFieldsById.get(item.field);
		if (customJiraField != null) {
			result.setCustomField(customJiraField.getName(), item.fromString);
		}
	}

	/**
	 * Returns a list containing all custom fields defined in this parser's {@link #customFields}
	 *
	 * @param jsonNode
	 *            The parent {@link JsonNode} that contains all custom fields
	 * @param key
	 *            Jira-Key of current issue (for logging)
	 * @return List of all mapped custom fields -&gt; the actual content is extracted via recursive calls of
	 *         {@link #getStringOrEmpty(JsonNode)}. Before that, specific handling for internal data representations
	 *         (like users or the agile sprint) is done.
	 */
	private ArrayList<String> parseCustomFieldValues(JsonNode jsonNode, String key) {
		ArrayList<String> customFieldValues = new ArrayList<>();

		for (CustomJiraField customField : customFields) {
			String fieldId = customField.getFieldId();

			// check if the json contains the field at all
			if (!jsonNode.has(fieldId)) {
				LOGGER.debug("No custom field '" + fieldId + "' in issue " + key);
				customFieldValues.add("");
				continue;
			}

			String value;
			if (customField.isUser()) {
				// We want the username instead of the internal full name
				value = getName(jsonNode, fieldId);
			} else {
				value = getStringOrEmpty(jsonNode, fieldId);
			}
			// Matched by display name "Sprint", not by field id.
			if (customField.getName().equals(CUSTOM_FIELD_SPRINT_NAME)) {
				// The sprint-object cannot be easily parsed -> post-process the parsed String
				String sprintNames = JiraCustomSprintFieldParser
						.getSprintNamesOrEmpty(value);
				customFieldValues.add(sprintNames);
				continue;
			}
			customFieldValues.add(value);
		}
		return customFieldValues;
	}

	/**
	 * if the element is not found or <code>NULL</code> return "" otherwise the non encoded String
	 */
	private static String getStringOrEmpty(JsonNode jsonNode, String element) {
		// Null parent or JSON null yields "" rather than an exception.
		if (jsonNode == null || jsonNode.isNull()) {
			return "";
		}

		JsonNode jsonElement = jsonNode.get(element);
		return getStringOrEmpty(jsonElement);
	}

	/**
	 * if the element is not found or <code>NULL</code> return "" otherwise the non encoded String
	 */
	static String getStringOrEmpty(JsonNode jsonElement) {
		if (jsonElement == null || jsonElement.isNull()) {
			return "";
		}
		if (jsonElement.isArray()) {
			StringBuilder builder = new StringBuilder();

			Iterator<JsonNode> iterator = jsonElement.iterator();
			while (iterator.hasNext()) {
				JsonNode child = iterator.next();
				String value = getStringOrEmpty(child);
				getValues(builder, value);
			}
			return builder.toString();
		}
		// Objects prefer "name", then "value"; otherwise the raw JSON text is returned.
		if (jsonElement.isObject()) {
			if (jsonElement.has(NAME_KEY)) {
				return getStringOrEmpty(jsonElement, NAME_KEY);
			}
			if (jsonElement.has(VALUE_KEY)) {
				return getStringOrEmpty(jsonElement, VALUE_KEY);
			}

			return jsonElement.toString();
		}
		String result = StringUtils.removeDoubleQuotes(jsonElement.toString());
		// Values carrying this prefix are replaced by a fixed placeholder instead of the raw text.
		if (result.startsWith(DEV_STATUS_PREFIX)) {
			return NOT_SUPPORTED_VALUE;
		}
		return result;
	}

	/**
	 * appends the String value to the builder adding ", " before the value, if the builder already contains something
	 * and nothing otherwise
	 */
	private static void getValues(StringBuilder builder, String value) {
		// Empty child values are skipped, so an array of [a, "", b] gives "a, b".
		if (StringUtils.isEmpty(value)) {
			return;
		}
		if (builder.length() > 0) {
			builder.append(", ");
		}

		builder.append(value.trim());
	}

	/**
	 * if the element is <code>NULL</code> return <code>NULL</code> otherwise the JSon node of the sub element
	 */
	private static JsonNode getObject(JsonNode jsonNode, String element) {
		JsonNode jsonElement = jsonNode.get(element);
		// Throws NullPointerException if the element is missing, as get then returns null; only
		// JSON null is mapped to null.
		if (jsonElement.isNull()) {
			return null;
		}

		return jsonNode.get(element);
	}

	private static String getName(JsonNode jsonNode, String element) {
		return getStringOrEmpty(getObject(jsonNode, element), NAME_KEY);
	}
}
