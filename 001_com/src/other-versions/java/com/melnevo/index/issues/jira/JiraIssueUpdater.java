package com.melnevo.index.issues.jira;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.issues.BugTrackerException;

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
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.jira_connector.JiraIssueUpdateConfiguration;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Allows updating issue data of a Jira issue tracker. Instances of this class must be retrieved using
 * {@link #clientFromConnectorFactory(JiraBugTrackerConnectorDescriptor, ExternalCredentialsIndex)} to ensure that
 * given parameters are valid.
 */
public class JiraIssueUpdater {

	// Collection of destinations where data will be injected.
	private final Set<String> destinations;
	private final ExternalCredentials externalCredentials;
	private final List<String> cookies;

	private Map<String, String> customFieldNameToIdMapping;

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Cached per Jira project key for the lifetime of the client, so the permission check runs
	 * only once per project.
	 */
	private final Map<String, Boolean> jiraUserHasProjectAdminPermissionsByProjectCache = new HashMap<>();

	private JiraIssueUpdater(Set<String> destinations, ExternalCredentials externalCredentials,
			List<String> cookies) {
		this.destinations = destinations;
		this.externalCredentials = externalCredentials;
		this.cookies = cookies;
	}

	/** Initialize {@link #customFieldNameToIdMapping}. This is done on creation of the JiraClient instance. */
	private void initializeCustomFieldMapping() throws BugTrackerException {
		try {
			customFieldNameToIdMapping = JiraHttpUtils.validateCustomFieldMapping(destinations,
					externalCredentials.uri, externalCredentials.username,
					externalCredentials.password, cookies);
		} catch (IOException | URISyntaxException | BugTrackerException ex) {
			throw new BugTrackerException(
					"Custom field mapping does not exist although connector had been validated.", ex);
		}
	}

	/**
	 * Update a Jira issue with the given data.
	 *
	 * @param issueId
	 *            Id of the Jira issue.
	 */
	public void updateIssue(String issueId, MelnevoJiraMessageRow message)
			throws IOException, BugTrackerException, URISyntaxException {
		// For an issue ID such as "ABC-123" the project key is "ABC".
		String jiraProjectKey = StringUtils.getFirstPart(issueId, "-");
		String finalDataToSend = buildRequestBody(issueId, message);
		List<NameValuePair> parameters = CollectionUtils.emptyList();
		if (!jiraUserHasProjectAdminPermissionsByProjectCache.containsKey(jiraProjectKey)) {
			jiraUserHasProjectAdminPermissionsByProjectCache.put(jiraProjectKey,
					JiraHttpUtils.hasProjectAdminPermission(cookies, externalCredentials.uri,
							externalCredentials.username, externalCredentials.password, jiraProjectKey));
		}
		// Only users with project admin rights may suppress notifications, so notifyUsers=false is
		// added only when that permission was confirmed.
		if (jiraUserHasProjectAdminPermissionsByProjectCache.get(jiraProjectKey)) {
			parameters = Collections.singletonList(new BasicNameValuePair("notifyUsers", "false"));
		}
		JiraHttpUtils.putEntity(externalCredentials.uri, externalCredentials.username, externalCredentials.password,
				StringUtils.ensureEndsWith("rest/api/2/issue", "/") + issueId, cookies, finalDataToSend, parameters);
	}

	/**
	 * Create and set up a ready to use JiraClient from the given connector descriptor. All additional parameters
	 * necessary are retrieved from the connector.
	 *
	 * @return never {@code null} - build a Jira client instance
	 * @throws StorageException
	 *             If build fails
	 * @throws BugTrackerException
	 *             If build fails
	 */
	public static JiraIssueUpdater clientFromConnectorFactory(JiraBugTrackerConnectorDescriptor connectorDescriptor,
			ExternalCredentialsIndex index) throws StorageException, BugTrackerException {
		CCSMAssert.isNotNull(connectorDescriptor, "Can not create Jira client without connector descriptor.");
		CCSMAssert.isNotNull(index, "Can not create Jira client without external credentials index.");

		ExternalCredentials credentials = getExternalCredentialsFromConnector(connectorDescriptor, index);
		Set<String> destinations = getDestinationsFromConnector(connectorDescriptor);
		List<String> cookies = getCookiesFromConnector(connectorDescriptor);

		JiraIssueUpdater jiraIssueUpdater = new JiraIssueUpdater(destinations, credentials, cookies);
		// Field mapping is resolved once at construction; this fails fast if a configured custom
		// field does not exist on the server.
		jiraIssueUpdater.initializeCustomFieldMapping();
		return jiraIssueUpdater;
	}

	/**
	 * Get the already existing content from the targeted fields and append the new content.
	 *
	 * @return The request body containing the updated content of the targeted fields.
	 */
	@VisibleForTesting
	String buildRequestBody(String issueId, MelnevoJiraMessageRow message) throws BugTrackerException {
		// The current issue is fetched on every update so that field content not written by
		// Melnevo is kept and only this project's line is replaced.
		String fullIssueContent = JiraHttpUtils.getEntityAsJsonString(externalCredentials.uri,
				externalCredentials.username, externalCredentials.password,
				StringUtils.ensureEndsWith("rest/api/2/issue", "/") + issueId,
				cookies);

		JiraIssueUpdatePayloadBuilder payloadBuilder = new JiraIssueUpdatePayloadBuilder();
		for (String destination : destinations) {

			// Each destination gets its own copy because building a field's content prepends a
			// header to the message, and reusing one message would add the header several times.
			MelnevoJiraMessageRow fieldMessage = message.copy();

			if (destination.equals("description")) {
				buildFieldContent(issueId, fieldMessage, destination, fullIssueContent)
						.ifPresent(payloadBuilder::withIssueDescription);
			} else {
				// A configured name with the "customfield_" prefix and one without it look up the
				// same mapping key.
				String customFieldId = customFieldNameToIdMapping.get(StringUtils.stripPrefix(destination,
						"customfield_"));
				Optional<String> customFieldData = buildFieldContent(issueId, fieldMessage, customFieldId,
						fullIssueContent);
				// A destination with no resolved ID is skipped instead of ending the update.
				if (customFieldData.isPresent() && customFieldId != null) {
					payloadBuilder = payloadBuilder.withCustomField(customFieldId, customFieldData.get());
				}
			}
		}
		return payloadBuilder.build();
	}

	private Optional<String> buildFieldContent(String issueId, MelnevoJiraMessageRow message, String destinationField,
			String fullIssueContent)
			throws BugTrackerException {

		JSONObject fields;
		try {
			fields = new JSONObject(fullIssueContent).getJSONObject("fields");
		} catch (JSONException ex) {
			throw new BugTrackerException("No fields in a Jira issue " + issueId + ", or issue does not exist.", ex);
		}

		if (fields.has(destinationField) == false) {
			LOGGER.info("Issue " + issueId + " does not contain requested field " + destinationField + " ("
					+ getClass().getName() + ").");
			return Optional.empty();
		}

		// A field that is present but null gets a new header plus this message.
		if (fields.isNull(destinationField)) {
			message.prependStandardHeader();
			return Optional.of(message.toJiraMessage(true));
		}

		return Optional.of(appendNewContent(message, fields.getString(destinationField)));
	}

	/**
	 * Generates the updated content for the field. Existing entries for the project this runs on are replaced with
	 * the new data.
	 */
	private static String appendNewContent(MelnevoJiraMessageRow newMessage, String destinationFieldOldContent) {
		// The header marks where Melnevo's section starts; text before it belongs to users and
		// is kept unchanged.
		int melnevoInfoStartIndex = destinationFieldOldContent
				.indexOf("Melnevo Info\r\n----\r\n");
		if (melnevoInfoStartIndex != -1) {
			return updateJiraMessageContent(newMessage, destinationFieldOldContent, melnevoInfoStartIndex);
		} else {
			newMessage.prependStandardHeader();
			if (StringUtils.isEmpty(destinationFieldOldContent)) {
				// An empty field gets no leading line break.
				return destinationFieldOldContent.concat(newMessage.toJiraMessage(true));
			} else {
				return destinationFieldOldContent.concat("\r\n").concat(newMessage.toJiraMessage(true));
			}
		}

	}

	/** See {@link #appendNewContent(MelnevoJiraMessageRow, String)}. */
	private static String updateJiraMessageContent(MelnevoJiraMessageRow newMessage,
			String destinationFieldOldContent, int melnevoInfoStartIndex) {
		String nonMelnevoRelatedFieldContent = destinationFieldOldContent.substring(0, melnevoInfoStartIndex);
		String melnevoGeneratedFieldContent = destinationFieldOldContent.substring(melnevoInfoStartIndex);
		List<String> result = new ArrayList<>();

		String[] lines = StringUtils.splitLines(melnevoGeneratedFieldContent);
		// skip the header
		for (int i = StringUtils.splitLines("Melnevo Info\r\n----\r\n").length
				+ 1; i < lines.length; i++) {
			// keep only entries that do not belong to the project for which the analysis is currently running
			if (!lines[i].startsWith(newMessage.getProjectSpecificLinePrefix())) {
				result.add(lines[i] + "\r\n");
			}
		}
		// append the new content for easier sorting
		result.add(newMessage.toJiraMessage(false));
		// Sorting gives a stable order of project lines no matter which project last wrote.
		Collections.sort(result);

		// Add the header back
		for (int i = StringUtils.splitLines("Melnevo Info\r\n----\r\n").length; i >= 0; i--) {
			result.add(0, lines[i] + "\r\n");
		}
		result.add(0, nonMelnevoRelatedFieldContent);

		return StringUtils.concat(result, null);
	}

	/** Get the destinations to update, which is a configuration item of a JiraConnectorDescriptor. */
	@SuppressWarnings("unchecked")
	private static Set<String> getDestinationsFromConnector(JiraBugTrackerConnectorDescriptor connectorDescriptor) {
		JiraIssueUpdateConfiguration jiraIssueUpdateConfiguration = connectorDescriptor
				.retrieveOptionValue("Add to Jira issues");
		if (jiraIssueUpdateConfiguration == null) {
			return Collections.emptySet();
		} else {
			return jiraIssueUpdateConfiguration.getDestinations();
		}
	}

	/** Retrieve cookies from connector. */
	@SuppressWarnings("unchecked")
	private static List<String> getCookiesFromConnector(JiraBugTrackerConnectorDescriptor connectorDescriptor) {
		Object cookies = connectorDescriptor.retrieveOptionValue("Cookies");
		if (cookies == null) {
			return Collections.emptyList();
		} else {
			return (List<String>) cookies;
		}
	}

	/** Reads the credentials from the connector and tries to resolve these against the external credentials index. */
	private static ExternalCredentials getExternalCredentialsFromConnector(
			JiraBugTrackerConnectorDescriptor connectorDescriptor,
			ExternalCredentialsIndex index) throws BugTrackerException, StorageException {
		// A missing account is treated as fatal here, because no request to Jira can be made
		// without credentials.
		AccountCredentials accountCredentials = (AccountCredentials) connectorDescriptor.retrieveOptionValue("Account");
		if (accountCredentials == null) {
			throw new BugTrackerException("Jira connector without credentials encountered.");
		}

		ExternalCredentials result = index.getExternalCredentials(accountCredentials.getAccountIdentifier());
		if (result == null) {
			throw new BugTrackerException("Requested credentials do not exist.");
		} else {
			return result;
		}

	}

	/** Returns the URL of the server we are connecting to. */
	public String getJiraServerUri() {
		return externalCredentials.uri;
	}

	/**
	 * Returns destinations where data will be injected. <code>VisibleForTesting</code>.
	 */
	@VisibleForTesting
	Set<String> getDestinations() {
		return destinations;
	}

	/**
	 * Returns cookies which are used in all requests. <code>VisibleForTesting</code>.
	 */
	@VisibleForTesting
	List<String> getCookies() {
		return cookies;
	}

	/**
	 * Returns {@link #customFieldNameToIdMapping}. <code>VisibleForTesting</code>
	 */
	@VisibleForTesting
	Map<String, String> getCustomFieldNameToIdMapping() {
		return customFieldNameToIdMapping;
	}
}
