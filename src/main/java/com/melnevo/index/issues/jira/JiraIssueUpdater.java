/*
 * Writes Melnevo information into fields of an existing Jira issue through the Jira REST API.
 * Instances come only from clientFromConnectorFactory, which reads credentials, destination fields
 * and cookies from a connector descriptor and then fetches the custom field mapping before
 * returning. updateIssue fetches the issue and builds one JSON body for all destinations through
 * buildRequestBody, buildFieldContent, appendNewContent and updateJiraMessageContent. It then
 * sends that body with a PUT, and a per-instance cache of project admin permissions decides
 * whether Jira is asked not to notify users.
 */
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
 * Jira client that can update Jira issues.
 */
public class JiraIssueUpdater {

	/**
	 * List of Jira fields to which new Melnevo Information should be added.
	 */
	private final Set<String> destinations;

	/**
	 * Identifiers that are necessary for authentication with Jira.
	 */
	private final ExternalCredentials externalCredentials;

	/**
	 * List of cookies used to access the Jira API.
	 */
	private final List<String> cookies;

	/**
	 * The custom field mapping from user-friendly names to technical custom field IDs.
	 */
	private Map<String, String> customFieldNameToIdMapping;

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Holds the result of the first admin permission query for each Jira project key, so later
	 * updates in the same project reuse it instead of asking Jira again; entries are never removed
	 * for the life of the instance.
	 */
	private final Map<String, Boolean> jiraUserHasProjectAdminPermissionsByProjectCache = new HashMap<>();

	private JiraIssueUpdater(Set<String> destinations, ExternalCredentials externalCredentials, List<String> cookies) {
		this.destinations = destinations;
		this.externalCredentials = externalCredentials;
		this.cookies = cookies;
	}

	/**
	 * Asks Jira for the technical IDs of the configured destinations and stores them; any
	 * BugTrackerException is rethrown with a message about the missing mapping, keeping the
	 * original as cause.
	 */
	private void initializeCustomFieldMapping() throws BugTrackerException {
		try {
			customFieldNameToIdMapping = JiraClient
					.validateCustomFieldMapping(externalCredentials.uri, externalCredentials.username,
							externalCredentials.password, cookies, destinations);
		} catch (BugTrackerException ex) {
			throw new BugTrackerException(
					"Custom field mapping does not exist although connector had been validated.", ex);
		}
	}

	/**
	 * Adds additional information to a Jira issue.
	 *
	 * @param issueId the id of the Jira issue that should be updated.
	 * @param message the message to save to Jira.
	 */
	public void updateIssue(String issueId, MelnevoJiraMessageRow message)
			throws IOException, BugTrackerException, URISyntaxException, ServiceCallException {
		// The project key is the first part of the issue id before "-", e.g. "ABC-123" gives
		// "ABC", and keys the permission cache.
		String jiraProjectKey = StringUtils.getFirstPart(issueId,
				"-");
		// The body is built first, and building it fetches the issue, so a failed fetch or parse
		// stops the call before any permission query or PUT.
		String finalDataToSend = buildRequestBody(issueId, message);

		List<NameValuePair> parameters = new ArrayList<>();
		if (!jiraUserHasProjectAdminPermissionsByProjectCache.containsKey(jiraProjectKey)) {
			jiraUserHasProjectAdminPermissionsByProjectCache.put(jiraProjectKey,
					JiraClient.hasProjectAdminPermission(externalCredentials.uri, externalCredentials.username,
							externalCredentials.password, cookies,
							jiraProjectKey)
			);
		}

		// Notifications are switched off only for a project admin; otherwise the request carries
		// no query parameters.
		if (jiraUserHasProjectAdminPermissionsByProjectCache.get(jiraProjectKey)) {
			// Suppress Jira notifications for this update
			parameters.add(new BasicNameValuePair("notifyUsers", "false"));
		}

		// The PUT goes to the server URI plus "rest/api/2/issue/" and the issue id, e.g.
		// "rest/api/2/issue/ABC-123", with the body built above; the lambda ignores its argument.
		MergeRequestUtils.performServiceCallWithLogging(
				"push new information on issue " + issueId + ": " + message.toJiraMessage(false),
				externalCredentials.uri, issueId,
				nothing -> JiraClient.putEntity(externalCredentials.uri, externalCredentials.username,
						externalCredentials.password,
						StringUtils.ensureEndsWith("rest/api/2/issue", "/") + issueId, cookies,
						finalDataToSend, parameters));
	}

	/**
	 * Generate Jira client config based on the given connector descriptor.
	 */
	public static JiraIssueUpdater clientFromConnectorFactory(JiraBugTrackerConnectorDescriptor connectorDescriptor,
															  ExternalCredentialsIndex index)
			throws StorageException, BugTrackerException {
		CCSMAssert.isNotNull(connectorDescriptor, "Can not create Jira client without connector descriptor.");
		CCSMAssert.isNotNull(index, "Can not create Jira client without external credentials index.");
		ExternalCredentials credentials = getExternalCredentialsFromConnector(connectorDescriptor, index);
		Set<String> destinations = getDestinationsFromConnector(connectorDescriptor);
		List<String> cookies = getCookiesFromConnector(connectorDescriptor);
		JiraIssueUpdater jiraIssueUpdater = new JiraIssueUpdater(destinations, credentials, cookies);
		// The mapping is fetched before the instance is returned because buildRequestBody reads it
		// for every destination other than the description.
		jiraIssueUpdater.initializeCustomFieldMapping();
		return jiraIssueUpdater;
	}

	/**
	 * Generates a json representation of what the Jira field content has to be after adding the
	 * additional information. This depends on whether the Jira field already contains Melnevo
	 * information.
	 */
	@VisibleForTesting
	String buildRequestBody(String issueId, MelnevoJiraMessageRow message) throws BugTrackerException {
		String fullIssueContent = JiraClient.getEntityAsJsonString(externalCredentials.uri,
				externalCredentials.username, externalCredentials.password,
				StringUtils.ensureEndsWith("rest/api/2/issue", "/") + issueId, cookies);
		JiraIssueUpdatePayloadBuilder payloadBuilder = new JiraIssueUpdatePayloadBuilder();
		for (String destination : destinations) {
			// Each destination works on its own copy because building a field may prepend a header
			// to the message, which must not carry over into the next field.
			MelnevoJiraMessageRow fieldMessage = message.copy();
			if (destination.equals("description")) {
				buildFieldContent(issueId, fieldMessage, destination, fullIssueContent)
						.ifPresent(payloadBuilder::withIssueDescription);
			} else {
				// A leading "customfield_" is stripped before the lookup, so "customfield_X" and
				// "X" hit the same mapping key.
				String customFieldId = customFieldNameToIdMapping.get(StringUtils.stripPrefix(destination, "customfield_"));
				Optional<String> customFieldData = buildFieldContent(issueId, fieldMessage, customFieldId, fullIssueContent);
				// A field joins the payload only when the issue has it and the mapping gave an ID.
				if (customFieldData.isPresent() && customFieldId != null) {
					payloadBuilder = payloadBuilder.withCustomField(customFieldId, customFieldData.get());
				}
			}
		}
		return payloadBuilder.build();
	}

	/**
	 * Returns the new text for one field of the fetched issue: empty when the issue lacks the key
	 * (logged as an interaction), header plus message when the field is JSON null, and the old
	 * text extended by appendNewContent otherwise.
	 */
	private Optional<String> buildFieldContent(String issueId, MelnevoJiraMessageRow message,
											   String destinationField,
											   String fullIssueContent) throws BugTrackerException {
		JSONObject fields;
		try {
			fields = new JSONObject(fullIssueContent).getJSONObject("fields");
		} catch (JSONException ex) {
			throw new BugTrackerException("No fields in a Jira issue " + issueId + ", or issue does not exist.", ex);
		}
		if (!fields.has(destinationField)) {
			LOGGER.info(LoggingUtils.INTERACTION,
					new InteractionLogMessage("Issue " + issueId + " does not contain requested field "
							+ destinationField + " (" + this.getClass().getName() + ").", externalCredentials.uri,
							issueId)
			);
			return Optional.empty();
		} else if (fields.isNull(destinationField)) {
			message.prependStandardHeader();
			return Optional.of(message.toJiraMessage(true));
		} else {
			return Optional.of(appendNewContent(message, fields.getString(destinationField)));
		}
	}

	/**
	 * A "Melnevo Info" line followed by a "----" line, both CRLF-terminated, marks an earlier
	 * Melnevo section, and its position splits user text from generated text.
	 */
	private static String appendNewContent(MelnevoJiraMessageRow newMessage,
										   String destinationFieldOldContent) {
		int melnevoInfoStartIndex = destinationFieldOldContent
				.indexOf("Melnevo Info\r\n----\r\n");
		if (melnevoInfoStartIndex != -1) {
			// Case where information with a previous Melnevo Info section should be added again
			return updateJiraMessageContent(newMessage, destinationFieldOldContent, melnevoInfoStartIndex);
		} else {
			// Case where there is no contribution from Melnevo yet
			newMessage.prependStandardHeader();
			// Empty old content gets the headed message with no leading break; otherwise a CRLF
			// separates them, e.g. "Foo" becomes "Foo\r\n" followed by the message.
			if (StringUtils.isEmpty(destinationFieldOldContent)) {
				return destinationFieldOldContent.concat(newMessage.toJiraMessage(true));
			} else {
				return destinationFieldOldContent.concat("\r\n")
						.concat(newMessage.toJiraMessage(true));
			}
		}
	}

	/**
	 * Keeps the text before the section, the header lines and the one line after them as they
	 * were, drops earlier entries with this message's project prefix, adds the new entry and sorts
	 * the entries in String order.
	 */
	private static String updateJiraMessageContent(MelnevoJiraMessageRow newMessage,
												   String destinationFieldOldContent,
												   int melnevoInfoStartIndex) {
		String nonMelnevoRelatedFieldContent = destinationFieldOldContent.substring(0, melnevoInfoStartIndex);
		String melnevoGeneratedFieldContent = destinationFieldOldContent.substring(melnevoInfoStartIndex);

		List<String> result = new ArrayList<>();

		String[] lines = StringUtils.splitLines(melnevoGeneratedFieldContent);
		// Skips the header lines ("Melnevo Info" and "----") plus one more line, so the loop
		// starts at the first existing entry. For a split result of 2 lines the first entry read
		// is lines[3].
		for (int i = StringUtils.splitLines("Melnevo Info\r\n----\r\n").length + 1; i < lines.length; i++) {
			// Dropping lines with the same project prefix makes the new entry replace that
			// project's previous one instead of duplicating it.
			if (!lines[i].startsWith(newMessage.getProjectSpecificLinePrefix())) {
				result.add(lines[i] + "\r\n");
			}
		}
		result.add(newMessage.toJiraMessage(false));

		Collections.sort(result);

		// Inserting at index 0 while counting down restores the leading lines in their original
		// order: for a split result of 2 it inserts lines[2], lines[1], lines[0], giving lines[0],
		// lines[1], lines[2], the same lines the first loop skipped.
		for (int i = StringUtils
				.splitLines("Melnevo Info\r\n----\r\n").length;
			 i >= 0; i--) {
			result.add(0, lines[i] + "\r\n");
		}
		// The text before the Melnevo section is put back untouched and always comes first.
		result.add(0, nonMelnevoRelatedFieldContent);

		return StringUtils.concat(result, null);
	}

	/**
	 * Without the "Add to Jira issues" option the updater has no destinations, and
	 * buildRequestBody adds no field to the payload.
	 */
	private static Set<String> getDestinationsFromConnector(JiraBugTrackerConnectorDescriptor connectorDescriptor) {
		JiraIssueUpdateConfiguration jiraIssueUpdateConfiguration = (JiraIssueUpdateConfiguration) connectorDescriptor
				.retrieveOptionValue("Add to Jira issues");
		if (jiraIssueUpdateConfiguration == null) {
			return Collections.emptySet();
		}
		return jiraIssueUpdateConfiguration.getDestinations();
	}

	private static List<String> getCookiesFromConnector(JiraBugTrackerConnectorDescriptor connectorDescriptor) {
		Object cookies = connectorDescriptor.retrieveOptionValue("Cookies");
		if (cookies == null) {
			return Collections.emptyList();
		}
		return (List<String>) cookies;
	}

	/**
	 * A missing "Account" option and an account absent from the index both end in
	 * BugTrackerException instead of a null result.
	 */
	private static ExternalCredentials getExternalCredentialsFromConnector(
			JiraBugTrackerConnectorDescriptor connectorDescriptor, ExternalCredentialsIndex index)
			throws BugTrackerException, StorageException {
		AccountCredentials accountCredentials =
				(AccountCredentials) connectorDescriptor.retrieveOptionValue("Account");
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
	 * Returns the uri of the Jira server.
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
