package com.melnevo.index.issues.jira.client;

import com.melnevo.index.issues.BugTrackerException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.NameValuePair;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A REST client to interact with the main Jira REST API.
 */
public class JiraClient {

	public static final String JIRA_ISSUE_FIELDS_KEY = "fields";
	private static final String REST_API_PREFIX = "rest/api/2/";
	/** REST API path to the Issues endpoint. */
	public static final String JIRA_REST_API_ISSUE_URL_PREFIX = REST_API_PREFIX + "issue";
	public static final String JIRA_REST_API_FIELDS_URL = REST_API_PREFIX + "field";
	static final String HTTP_RESPONSE_USERNAME_HEADER = "X-AUSERNAME";
	public static final String JIRA_REST_API_PROJECT_URL = REST_API_PREFIX + "project";
	public static final String JIRA_REST_API_MY_PERMISSIONS_URL = REST_API_PREFIX + "mypermissions";
	static final String JIRA_PERMISSIONS_ATTRIBUTE = "permissions";

	/**
	 * Lookup of the rate limiting client of a specific Jira instance, keyed by the normalized instance URL.
	 */
	private static final Map<String, RateLimitingJiraClient> CLIENT_BY_JIRA_INSTANCE = new ConcurrentHashMap<>();

	/**
	 * All callers that reach the same normalized instance URL share one RateLimitingJiraClient, so
	 * its limits apply to that Jira instance as a whole.
	 */
	private static RateLimitingJiraClient lookupJiraClientByUrl(@NonNull String jiraUrl) {
		// Normalizing before the lookup keeps variants of one instance URL, such as those with
		// trailing slashes or a REST path, from getting separate clients.
		jiraUrl = normalizeUrl(jiraUrl);
		// computeIfAbsent on the ConcurrentHashMap creates at most one client per key, even when
		// several threads ask for it at the same time. Clients are never removed from the map.
		return CLIENT_BY_JIRA_INSTANCE.computeIfAbsent(jiraUrl, RateLimitingJiraClient::new);
	}

	/**
	 * Produces the map key by cutting the URL at the REST API prefix and then removing any
	 * trailing slashes.
	 */
	private static @NonNull String normalizeUrl(@NonNull String jiraUrl) {
		jiraUrl = StringUtils.getFirstPart(jiraUrl, REST_API_PREFIX);
		while (jiraUrl.endsWith("/")) {
			jiraUrl = StringUtils.stripSuffix(jiraUrl, "/");
		}

		return jiraUrl;
	}

	private static RateLimitingJiraClient lookupJiraClientByUrl(URI jiraUri) {
		return lookupJiraClientByUrl(
				jiraUri.getScheme() + "://" + jiraUri.getHost()
						+ (jiraUri.getPort() == -1 ? "" : ":" + jiraUri.getPort()) + jiraUri.getPath());
	}

	/** Fetches an entity from Jira and returns the contents as {@link String}. */
	public static String getEntityAsJsonString(String jiraUrl, String username, String password, String path,
			List<String> cookies) throws BugTrackerException {
		// The URL string selects the shared per-instance client. Credentials, path and cookies are
		// passed through for this one call.
		return lookupJiraClientByUrl(jiraUrl).getEntityAsJsonString(username, password, path, cookies);

	}

	/** Executes an HTTP PUT of the message on the specified path. */
	public static void putEntity(String jiraUrl, String username, String password, String path, List<String> cookies,
			String message, List<NameValuePair> parameters) throws IOException, URISyntaxException, BugTrackerException {
		lookupJiraClientByUrl(jiraUrl).putEntity(username, password, path, cookies, message, parameters);
	}

	/** Returns the Jira custom field data types for the given Jira field IDs. Case sensitive! */
	public static Map<String, EKeyedObjectType> getFieldTypes(String jiraUrl, String username, String password,
			List<String> cookies, Set<String> fieldIds) throws BugTrackerException {
		return lookupJiraClientByUrl(jiraUrl).getFieldTypes(username, password, cookies, fieldIds);
	}

	/**
	 * Fetches Jira issues for the current configuration and start index and parses the fetched issues dto. If needed a
	 * fetching error is rethrown as BugTrackerException.
	 */
	public static String fetchAndParseIssuesJson(CloseableHttpClient httpclient, HttpClientContext context, URI uri)
			throws IOException, BugTrackerException {
		// No instance URL string is given here, so the shared client is looked up from the request
		// URI itself.
		return lookupJiraClientByUrl(uri).fetchAndIssuesJson(httpclient, context, uri);
	}

	/** Fetches the configured Jira project keys mapped to names. */
	public static Map<String, String> getProjectNamesByKey(String jiraUrl, String username, String password,
			List<String> cookies) throws BugTrackerException {
		return lookupJiraClientByUrl(jiraUrl).getProjectNamesByKey(username, password, cookies);
	}

	/**
	 * Verifies that the user has administrator permissions for the given Jira project.
	 */
	public static boolean hasProjectAdminPermission(String jiraUrl, String username, String password,
			List<String> cookies, String projectKey) throws BugTrackerException {
		return lookupJiraClientByUrl(jiraUrl).hasProjectAdminPermission(username, password, cookies, projectKey);
	}

	/** Fetches the custom fields mapped to readable names. */
	public static Map<String, String> getCustomFieldMapping(String jiraUrl, String username, String password,
			List<String> cookies) throws BugTrackerException {
		return lookupJiraClientByUrl(jiraUrl).getCustomFieldMapping(username, password, cookies);
	}

	/** Fetches the custom fields mapped to readable names and verifies that the destination configuration matches. */
	public static Map<String, String> validateCustomFieldMapping(String jiraUrl, String username, String password,
			List<String> cookies, Set<String> destinationConfig) throws BugTrackerException {
		return lookupJiraClientByUrl(jiraUrl).validateCustomFieldMapping(username, password, cookies, destinationConfig);
	}

	/**
	 * Fetches the total amount of Jira issues for the given configuration and start index.
	 */
	public static String getTotalIssuesJson(String jiraUrl, CloseableHttpClient httpclient, HttpClientContext context,
			URIBuilder builder) throws IOException, URISyntaxException, BugTrackerException {
		// The client is selected by the jiraUrl argument, not by the builder's URI.
		return lookupJiraClientByUrl(jiraUrl).getTotalIssuesJson(httpclient, context, builder);
	}
}
