package com.melnevo.index.issues.jira;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.jira.client.JiraClient;
import com.melnevo.index.merge_request.MergeRequestUtils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.jira_connector.JiraIssueUpdateConfiguration;
import org.solmerio.engine.index.shared.InteractionLogMessage;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client to update Jira issues.
 */
public class JiraIssueUpdater {

	private static final Logger LOGGER = LogManager.getLogger();

	private final Set<String> destinations;
	private Map<String, String> customFieldNameToIdMapping;
	private final ExternalCredentials externalCredentials;
	private final List<String> cookies;
	/** Cache containing as key projectKey and as value whether the credentials have admin permissions or not. */
	private final Map<String, Boolean> jiraUserHasProjectAdminPermissionsByProjectCache = new HashMap<>();

	private JiraIssueUpdater(Set<String> destinations, ExternalCredentials externalCredentials, List<String> cookies) {
		this.destinations = destinations;
		this.externalCredentials = externalCredentials;
		this.cookies = cookies;
	}

	private void initializeCustomFieldMapping() throws BugTrackerException {
		try {
			customFieldNameToIdMapping = JiraClient.validateCustomFieldMapping(externalCredentials.uri,
					externalCredentials.username, externalCredentials.password, cookies, destinations);
		} catch (BugTrackerException e) {
			// The connector is expected to have validated the mapping already, so a failure here
			// is reported as an inconsistent state.
			throw new BugTrackerException("Custom field mapping does not exist although connector had been validated.",
					e);
		}
	}

	/**
	 * Create a request to add the Melnevo Jira Message to the Jira issue.
	 */
	public void updateIssue(String issueId, MelnevoJiraMessageRow message)
			throws IOException, BugTrackerException, URISyntaxException, ServiceCallException {

		// Null means the table content is unchanged and nothing needs to be sent.
		String finalDataToSend = buildRequestBody(issueId, message);

		if (finalDataToSend == null) {
			LOGGER.info(LoggingUtils.INTERACTION,
					new InteractionLogMessage(
							"Issue " + issueId + " was not updated as table content did not change  (" + getClass()
									.getName() + ").", externalCredentials.uri, issueId));
			return;
		}

		List<NameValuePair> parameters = new ArrayList<>();
		String jiraProjectKey = StringUtils.getFirstPart(issueId, "-");
		// Admin rights are looked up once per project key and cached for the life of this updater;
		// the key is the part of the issue id before the first "-".
		if (!jiraUserHasProjectAdminPermissionsByProjectCache.containsKey(jiraProjectKey)) {
			jiraUserHasProjectAdminPermissionsByProjectCache.put(jiraProjectKey, JiraClient.hasProjectAdminPermission(
					externalCredentials.uri, externalCredentials.username, externalCredentials.password, cookies,
					jiraProjectKey));
		}
		// Only project admins may send "notifyUsers=false", so the parameter is left out otherwise
		// and the default notification applies.
		if (Boolean.TRUE.equals(jiraUserHasProjectAdminPermissionsByProjectCache.get(jiraProjectKey))) {
			parameters.add(new BasicNameValuePair("notifyUsers", "false"));
		}
		MergeRequestUtils.performServiceCallWithLogging(
				"push new information on issue " + issueId + ": " + message.toJiraMessage(false),
				externalCredentials.uri, issueId, ignored ->
						JiraClient.putEntity(externalCredentials.uri, externalCredentials.username,
								externalCredentials.password,
								StringUtils.ensureEndsWith("rest/api/2/issue", "/") + issueId,
								cookies, finalDataToSend, parameters));
	}

	/**
	 * Creates an updater from the credentials, destinations and cookies of the given Jira connector.
	 */
	public static JiraIssueUpdater clientFromConnectorFactory(JiraBugTrackerConnectorDescriptor connectorDescriptor,
			ExternalCredentialsIndex index)
			throws StorageException, BugTrackerException {
		CCSMAssert.isNotNull(connectorDescriptor, "Can not create Jira client without connector descriptor.");
		CCSMAssert.isNotNull(index, "Can not create Jira client without external accounts index.");

		ExternalCredentials credentials = getExternalCredentialsFromConnector(connectorDescriptor, index);
		Set<String> destinations = getDestinationsFromConnector(connectorDescriptor);
		List<String> cookies = getCookiesFromConnector(connectorDescriptor);

		JiraIssueUpdater jiraIssueUpdater = new JiraIssueUpdater(destinations, credentials, cookies);
		// The mapping is resolved at creation, so buildRequestBody can rely on it being set;
		// failure here aborts creation.
		jiraIssueUpdater.initializeCustomFieldMapping();

		return jiraIssueUpdater;
	}

	/**
	 * Gets the content of the issue and converts it into a request body.
	 * Might be null if the updating would not lead to any changes on the issue.
	 */
	@VisibleForTesting
	@Nullable String buildRequestBody(String issueId, MelnevoJiraMessageRow message) throws BugTrackerException {
		String fullIssueContent = JiraClient.getEntityAsJsonString(externalCredentials.uri,
				externalCredentials.username, externalCredentials.password,
				StringUtils.ensureEndsWith("rest/api/2/issue", "/") + issueId, cookies);

		JiraIssueUpdatePayloadBuilder payloadBuilder = new JiraIssueUpdatePayloadBuilder();
		JSONObject fields = tryToGetJSONAttribute(fullIssueContent, "fields", issueId);
		for (String destination : destinations) {
			// Each destination gets its own copy because building content may prepend a header to
			// the message, which must not leak into the next destination.
			MelnevoJiraMessageRow fieldMessage = message.copy();
			if (destination.equals("description")) {
				buildFieldContent(issueId, fieldMessage, destination, fields)
						.ifPresent(payloadBuilder::withIssueDescription);
			} else {
				// A null id (unmapped name) makes buildFieldContent log and return empty, and the
				// null check below then skips the field.
				String customFieldId = customFieldNameToIdMapping
						.get(StringUtils.stripPrefix(destination, "customfield_"));
				Optional<String> customFieldData = buildFieldContent(issueId, fieldMessage, customFieldId, fields);
				if (customFieldData.isPresent() && customFieldId != null) {
					payloadBuilder = payloadBuilder.withCustomField(customFieldId, customFieldData.get());
				}
			}
		}
		JSONObject newIssueFields = payloadBuilder.getIssueFields();
		// Comparing against the fetched fields avoids a write, and the notification that may go
		// with it, when nothing would change.
		if (anyFieldHasChanged(newIssueFields, fields)) {
			return payloadBuilder.build();
		}
		return null;
	}

	/**
	 * Tries to access an Json nested field, throws a clean an exception message if it fails.
	 */
	private static JSONObject tryToGetJSONAttribute(String issueContentJson, String fieldsKey, String issueId)
			throws BugTrackerException {
		try {
			return new JSONObject(issueContentJson).getJSONObject(fieldsKey);
		} catch (JSONException ex) {
			throw new BugTrackerException("No fields in a Jira issue " + issueId + ", or issue does not exist.", ex);
		}
	}

	/**
	 * Checks if any of the fields have been changed.
	 */
	private static boolean anyFieldHasChanged(JSONObject newIssueFields, JSONObject oldIssueFields) {
		// Keys only in the old fields are ignored; only fields this update sets are compared.
		return newIssueFields.keySet().stream()
				.anyMatch(key -> !newIssueFields.get(key).equals(oldIssueFields.get(key)));
	}

	/**
	 * Identifies the target fields for updating and updates their content.
	 * Will return Optional.empty() if the field does not exist in the ticket, thus is does not have to be
	 * updated later on.
	 */
	private Optional<String> buildFieldContent(String issueId, MelnevoJiraMessageRow message,
			String destinationField,
			JSONObject fields) throws BugTrackerException {
		// Fields absent from the issue are skipped rather than created, so the update never adds
		// fields the issue does not have.
		if (!fields.has(destinationField)) {
			LOGGER.info(LoggingUtils.INTERACTION, new InteractionLogMessage(
					"Issue " + issueId + " does not contain requested field " + destinationField
							+ " (" + getClass().getName() + ").", externalCredentials.uri, issueId));
			return Optional.empty();
		}
		// A present but null field gets a fresh message with header and no old content to merge.
		if (fields.isNull(destinationField)) {
			message.prependStandardHeader();
			return Optional.of(message.toJiraMessage(true));
		}
		return Optional.of(appendNewContent(message, fields.getString(destinationField)));
	}

	/**
	 * If the field already contains findings (from Melnevo) then
	 * calls {@link #updateJiraMessageContent(MelnevoJiraMessageRow, String, int)} in order to update the content
	 * otherwise just
	 * appends the content.
	 */
	private static String appendNewContent(MelnevoJiraMessageRow newMessage, String destinationFieldOldContent) {
		// The header with its CRLF line endings marks where Melnevo content starts; without it
		// the message is appended as a new block.
		int melnevoInfoStartIndex = destinationFieldOldContent.indexOf("Melnevo Info\r\n----\r\n");
		if (melnevoInfoStartIndex != -1) {
			return updateJiraMessageContent(newMessage, destinationFieldOldContent, melnevoInfoStartIndex);
		}
		newMessage.prependStandardHeader();
		// An empty field gets no leading line break, so the header starts at the very beginning.
		if (StringUtils.isEmpty(destinationFieldOldContent)) {
			return destinationFieldOldContent.concat(newMessage.toJiraMessage(true));
		}
		return destinationFieldOldContent.concat("\r\n").concat(newMessage.toJiraMessage(true));
	}

	/**
	 * Updates the content of the field, assumes the Melnevo part starts with the Melnevo Info header.
	 * Makes sure that the results are sorted.
	 */
	private static String updateJiraMessageContent(MelnevoJiraMessageRow newMessage,
			String destinationFieldOldContent,
			int melnevoInfoStartIndex) {
		String nonMelnevoRelatedFieldContent = destinationFieldOldContent.substring(0, melnevoInfoStartIndex);
		// We keep everything as it was in the field before the Melnevo Messages
		String melnevoGeneratedFieldContent = destinationFieldOldContent.substring(melnevoInfoStartIndex);
		List<String> result = new ArrayList<>();
		String[] lines = StringUtils.splitLines(melnevoGeneratedFieldContent);

		// skip the header lines and the line following them
		int index = StringUtils.splitLines("Melnevo Info\r\n----\r\n").length + 1;
		while (index < lines.length) {
			// if someone adds another row in the same column, we might replace it here, but that is okay.
			if (!lines[index].startsWith(newMessage.getProjectSpecificLinePrefix())) {
				result.add(lines[index] + "\r\n");
			}
			index++;
		}
		result.add(newMessage.toJiraMessage(false));

		// Sorting happens before the header lines are reinserted at the front, so the header
		// always stays above the sorted rows.
		Collections.sort(result);
		// add the header lines and the line following them from the original field back in
		index = StringUtils.splitLines("Melnevo Info\r\n----\r\n").length;
		while (index >= 0) {
			result.add(0, lines[index] + "\r\n");
			index = index - 1;
		}
		// Text before the Melnevo block goes first and unchanged, so user-written content above
		// the table is preserved.
		result.add(0, nonMelnevoRelatedFieldContent);
		return StringUtils.concat(result, null);
	}

	/**
	 * Gets the destination fields (e.g. description) to which the table should be pushed.
	 */
	private static Set<String> getDestinationsFromConnector(JiraBugTrackerConnectorDescriptor connectorDescriptor) {
		JiraIssueUpdateConfiguration jiraIssueUpdateConfiguration = (JiraIssueUpdateConfiguration) connectorDescriptor
				.retrieveOptionValue("Add to Jira issues");
		if (jiraIssueUpdateConfiguration == null) {
			// Without update configuration there are no destinations, and buildRequestBody then
			// builds no field content.
			return Collections.emptySet();
		}
		return jiraIssueUpdateConfiguration.getDestinations();
	}

	/**
	 * Gets the field with given name if it exists and returns its content, if present. Otherwise, returns empty
	 * cookies.
	 */
	private static List<String> getCookiesFromConnector(JiraBugTrackerConnectorDescriptor connectorDescriptor) {
		Object cookies = connectorDescriptor
				.retrieveOptionValue("Cookies");
		// Missing cookies become an empty list so callers never receive null.
		if (cookies == null) {
			return Collections.emptyList();
		}

		@SuppressWarnings("unchecked") List<String> theList = (List<String>) cookies;
		return theList;
	}

	/**
	 * Get credentials from connector.
	 */
	private static ExternalCredentials getExternalCredentialsFromConnector(
			JiraBugTrackerConnectorDescriptor connectorDescriptor, ExternalCredentialsIndex index)
			throws BugTrackerException, StorageException {
		AccountCredentials accountCredentials = (AccountCredentials) connectorDescriptor
				.retrieveOptionValue("Account");
		// Both a missing account option and an unknown account identifier stop creation with an
		// exception.
		if (accountCredentials == null) {
			throw new BugTrackerException("Jira connector without credentials encountered.");
		}
		ExternalCredentials result = index.getExternalCredentials(accountCredentials.getAccountIdentifier());
		if (result == null) {
			throw new BugTrackerException("Requested credentials do not exist.");
		}
		return result;
	}

	/**
	 * Get URI of the Jira server.
	 */
	public String getJiraServerUri() {
		return externalCredentials.uri;
	}

	@VisibleForTesting
	Set<String> getDestinations() {
		return destinations;
	}

	@VisibleForTesting
	List<String> getCookies() {
		return cookies;
	}

	@VisibleForTesting
	Map<String, String> getCustomFieldNameToIdMapping() {
		return customFieldNameToIdMapping;
	}
}
