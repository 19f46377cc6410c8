/*
 * Fetches and updates Jira data through its REST API over HTTP. GET requests go through
 * getEntityAsJsonString, which checks the status code and the X-AUSERNAME header and returns the
 * response body as a string. Public readers then pass that string to checkJsonResponseForErrors,
 * deserialize it with JsonUtils and reduce it to a map: field names to IDs or types, project keys
 * to names, or a yes/no for admin permission. putEntity sends a JSON body with PUT instead and
 * reports a failed status using the response body. Every call builds and closes its own HTTP
 * client, so no connection state is shared between calls.
 */
package com.melnevo.index.issues.jira;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.melnevo.core.rest.HttpClientUtils;
import com.melnevo.index.issues.BugTrackerException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Provides methods for accessing the Jira HTTP API */
public class JiraHttpUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Also used as the JSON property name of the issue fields object in JiraJsonIssue, so both
	 * classes rely on the same key.
	 */
	public static final String JIRA_ISSUE_FIELDS_KEY = "fields";

	/**
	 * These REST paths have no leading slash; buildUri appends them to the base URL's path after
	 * making sure that path ends with a slash.
	 */
	public static final String JIRA_REST_API_ISSUE_URL_PREFIX = "rest/api/2/issue";

	public static final String JIRA_REST_API_FIELDS_URL = "rest/api/2/field";

	/*
	 * This http header returns the actual username used in the request.
	 * Therefore, if the response is equal to the username send in the request, then authorization was successful.
	 */
	static final String HTTP_RESPONSE_USERNAME_HEADER = "X-AUSERNAME";
	/**
	 * Returns the list of projects that getProjectNamesByKey reduces to a key-to-name map.
	 */
	public static final String JIRA_REST_API_PROJECT_URL = "rest/api/2/project";

	public static final String JIRA_REST_API_MY_PERMISSIONS_URL = "rest/api/2/mypermissions";

	/**
	 * Serves as both the repeated query parameter name sent in the request and the top-level key
	 * read from the response in hasProjectAdminPermission.
	 */
	private static final String JIRA_PERMISSIONS_ATTRIBUTE = "permissions";


	/**
	 * Convenience helper to get the entity found at the provided suffix as a JSON string.
	 */
	public static String getEntityAsJsonString(String jiraUrl, String username, String password, String path,
											   List<String> cookies) throws BugTrackerException {
		// An empty parameter list makes buildUri produce a URI with no query string.
		return getEntityAsJsonString(jiraUrl, username, password, path, cookies, CollectionUtils.emptyList());
	}

	private static String getEntityAsJsonString(String jiraUrl, String username, String password, String path,
												List<String> cookies, List<NameValuePair> parameters) throws BugTrackerException {
		// try-with-resources closes the client on every exit path, including the exceptions thrown
		// below. The builder is given a one-minute setting.
		try (CloseableHttpClient httpclient = HttpClientUtils
				.createHttpClientBuilder(DateUtils.minutesToMilliseconds(1)).build()) {
			URI uri = buildUri(jiraUrl, path, parameters);
			HttpClientContext context = HttpClientUtils.getContext(jiraUrl, username, password, cookies);
			CloseableHttpResponse response = HttpClientUtils.executeGet(httpclient, uri, context);
			// The status is checked before the username header, so an error status is reported as
			// such rather than as a username mismatch.
			HttpClientUtils.checkStatusCode(response.getStatusLine(), "Jira", uri, BugTrackerException::new);
			validateJiraResponseUsername(username, response);

			// A successful status with no body still counts as a failure, so callers always
			// receive a non-null string.
			if (response.getEntity() == null) {
				throw new BugTrackerException("Jira response did not contain a message entity.");
			}
			return EntityUtils.toString(response.getEntity());
		} catch (IOException | URISyntaxException e) {
			// Malformed URLs and I/O failures are wrapped, so callers only have to handle
			// BugTrackerException.
			throw new BugTrackerException("Unable to retrieve entity as JSON string for Jira URL: " + jiraUrl, e);
		}
	}

	/**
	 * Convenience helper to put a new entity to the provided URL found at the provided suffix as a JSON string.
	 * This method throws an error if status code is not HTTP 2xx
	 */
	public static void putEntity(String jiraUrl, String username, String password, String path, List<String> cookies,
								 String message, List<NameValuePair> parameters) throws IOException, URISyntaxException, BugTrackerException {
		// Unlike the GET path, URI and I/O errors are not wrapped here and reach the caller as
		// they are.
		URI uri = buildUri(jiraUrl, path, parameters);
		HttpClientContext httpClientContext = HttpClientUtils.getContext(jiraUrl, username, password, cookies);
		try (CloseableHttpClient httpClient = HttpClientUtils.createHttpClientBuilder(DateUtils.minutesToMilliseconds(1))
				.build()) {
			CloseableHttpResponse response = HttpClientUtils.executePut(httpClient, uri, httpClientContext, message,
					ContentType.APPLICATION_JSON);
			// PUT responses skip the username header check that GET responses go through.
			checkResponseSuccessfulOrThrowError(response, uri);
		}
	}

	/**
	 * Check if put response was successful otherwise throw an error.
	 */
	private static void checkResponseSuccessfulOrThrowError(CloseableHttpResponse response, URI uri)
			throws IOException, BugTrackerException {
		// The entity is taken before the status check so that its body can become the error
		// message if the check fails.
		HttpEntity responseEntity = response.getEntity();
		try {
			HttpClientUtils.checkStatusCode(response.getStatusLine(), "Jira", uri, BugTrackerException::new);
		} catch (BugTrackerException ex) {
			// On a non-2xx status with a body, the body text becomes the new message and the
			// status exception becomes its cause. Without a body, the original exception is
			// rethrown.
			if (responseEntity != null) {
				String responseBodyMessage = EntityUtils.toString(responseEntity);
				throw new BugTrackerException(responseBodyMessage, ex);
			} else {
				throw ex; // throw without body message
			}
		}
	}

	private static URI buildUri(String jiraUrl, String path, List<NameValuePair> parameters) throws URISyntaxException {
		URIBuilder uriBuilder = new URIBuilder(jiraUrl);
		// The base path is kept and the relative path is appended. For example, base path "/jira"
		// with "rest/api/2/field" gives "/jira/rest/api/2/field". An empty base path gives
		// "/rest/api/2/field".
		uriBuilder.setPath(StringUtils.ensureEndsWith(StringUtils.emptyIfNull(uriBuilder.getPath()), "/") + path);
		// Replaces any query already present in jiraUrl with the given parameters.
		uriBuilder.setParameters(parameters);
		return uriBuilder.build();
	}

	/**
	 * Checks whether username in Jira HTTP Response equals the name used in the HTTP request.
	 */
	static void validateJiraResponseUsername(String username, CloseableHttpResponse response)
			throws BugTrackerException {
		Header responseUsername = response.getFirstHeader(HTTP_RESPONSE_USERNAME_HEADER);
		try {
			// The check is skipped when the request username is empty or the header is absent.
			// Otherwise the header is URL-decoded as UTF-8 and compared ignoring case, so "A%20b"
			// matches "a b".
			if (!username.isEmpty() && responseUsername != null && !username.equalsIgnoreCase(
					URLDecoder.decode(responseUsername.getValue(), FileSystemUtils.UTF8_ENCODING))) {
				throw new BugTrackerException("Jira response contains " + responseUsername.getValue()
						+ " instead of request username " + username + ". Maybe credentials are wrong or "
						+ "HTTP basic auth did not reach the jira server.");
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java runtime must support, so this branch is not expected
			// to run.
			CCSMAssert.fail("UTF-8 encoding not supported. This should not be possible!");
		}
	}

	private static Map<String, String> getCustomFieldMapping(String url, String username, String password,
															 List<String> cookies, boolean textAreaOnly) throws BugTrackerException {
		// Reads the same field endpoint as getFieldTypes, and each call makes its own request.
		String json = getEntityAsJsonString(url, username, password, JIRA_REST_API_FIELDS_URL, cookies);
		checkJsonResponseForErrors("retrieving custom fields", json);
		FieldDetails[] allFieldDetails;
		try {
			allFieldDetails = JsonUtils.deserializeFromJson(json, FieldDetails[].class);
			Map<String, String> mapping = new HashMap<>();
			for (FieldDetails fieldDetails : allFieldDetails) {
				// && binds tighter than ||: without the textarea filter every field is kept, and
				// with it only custom string fields with a schema and a textarea custom URI are
				// kept.
				if (!textAreaOnly || fieldDetails.isCustom() && fieldDetails.hasSchema()
						&& fieldDetails.getType().equals("string") && fieldDetails.getCustomUri().contains("textarea")) {
					// Keyed by display name. If two fields share a name, the later one in the
					// response wins.
					mapping.put(fieldDetails.getName(), fieldDetails.getId());
				}
			}
			return mapping;
		} catch (SolmeRioException e) {
			throw new BugTrackerException("Failed to deserialize Jira response!", e);
		}
	}

	/**
	 * Extracts the types of the fields with the provided IDs as keyed object types.
	 */
	public static Map<String, EKeyedObjectType> getFieldTypes(String url, String username, String password,
															  List<String> cookies, Set<String> fieldIds) throws BugTrackerException {
		String json = getEntityAsJsonString(url, username, password, JIRA_REST_API_FIELDS_URL, cookies);
		checkJsonResponseForErrors("retrieving field types", json);
		try {
			FieldDetails[] allFieldDetails = JsonUtils.deserializeFromJson(json, FieldDetails[].class);
			Map<String, EKeyedObjectType> mapping = new HashMap<>();
			for (FieldDetails fieldDetails : allFieldDetails) {
				String fieldId = fieldDetails.getId();
				// Only fields whose ID was requested and which have a schema are included.
				// Requested IDs that Jira does not know are left out silently.
				if (fieldIds.contains(fieldId)) {
					if (fieldDetails.hasSchema()) {
						String fieldName = fieldDetails.getName();
						// The name is cut at the first slash, so "Team/Area" is stored as "Team".
						// The map is keyed by this shortened name, so different fields can
						// overwrite each other.
						if (fieldName.contains("/")) {
							fieldName = fieldName.substring(0, fieldName.indexOf("/"));
						}
						String fieldType = fieldDetails.getType();
						EKeyedObjectType keyedFieldType = getEKeyedObjectType(fieldType);
						mapping.put(fieldName, keyedFieldType);
					}
				}
			}
			return mapping;
		} catch (SolmeRioException e) {
			throw new BugTrackerException("Failed to deserialize Jira response!", e);
		}
	}

	@Nonnull
	private static EKeyedObjectType getEKeyedObjectType(String fieldType) {
		// fieldType must not be null, because a switch on a null String throws. "array" maps to
		// STRING_LIST, "datetime" maps to DATE, and any other type, such as "number" or "date",
		// maps to STRING.
		switch (fieldType) {
			case "array" -> {
				return EKeyedObjectType.STRING_LIST;
			}
			case "datetime" -> {
				return EKeyedObjectType.DATE;
			}
			default -> {
				return EKeyedObjectType.STRING;
			}
		}
	}

	/**
	 * Checks the given JSON response for error messages created by Jira.
	 */
	public static void checkJsonResponseForErrors(String contextAction, String jsonResponse)
			throws BugTrackerException {
		// A body starting with "<" is treated as HTML and its tags are replaced by spaces, so
		// "<p>Denied</p>" becomes " Denied ". Bodies that match neither prefix pass without an
		// exception.
		if (jsonResponse.startsWith("<")) {
			// error message in HTML format
			throw new BugTrackerException("Failed to " + contextAction + ": "
					+ jsonResponse.replaceAll("<.*?>", " "));
		} else if (jsonResponse.startsWith("{\"errorMessages\":")) {
			try {
				// If the error object has an unexpected shape, the fallback below reports the
				// first 100 characters of the raw response instead.
				JiraErrorMessages errorMessages = JsonUtils.deserializeFromJson(jsonResponse, JiraErrorMessages.class);
				throw new BugTrackerException("Failed to " + contextAction + ": "
						+ StringUtils.concat(errorMessages.errorMessages, " "));
			} catch (SolmeRioException e) {
				// Seems to have another sub structure than what we can handle, so we'll just use the raw response in
				// this case.
				throw new BugTrackerException("Failed to " + contextAction + ": "
						+ StringUtils.abbreviate(jsonResponse, 100));
			}
		}
	}

	/**
	 * Retrieves the projects from Jira and returns a map from project key to project name.
	 */
	public static Map<String, String> getProjectNamesByKey(List<String> cookies, String url, String username,
														   String password) throws BugTrackerException {
		String json = getEntityAsJsonString(url, username, password, JIRA_REST_API_PROJECT_URL, cookies);
		checkJsonResponseForErrors("retrieving projects", json);
		try {
			// The type of the anonymous TypeReference is inferred from the target variable, so the
			// JSON must be an array of project objects.
			List<JiraProject> jiraProjects = JsonUtils.deserializeFromJson(json, new TypeReference<>() {
			});
			Map<String, String> projectNameByKey = new HashMap<>();
			// If keys repeat, the last project listed wins.
			jiraProjects.forEach(
					jiraProject -> projectNameByKey.put(jiraProject.getKey(), jiraProject.getName()));

			return projectNameByKey;
		} catch (SolmeRioException e) {
			String message = "Invalid JSON when loading projects from Jira: " + StringUtils.truncate(json, 100, "...");
			LOGGER.error(message);
			throw new BugTrackerException(message, e);
		}
	}

	/**
	 * Returns *true* iff the current user has project admin rights for the given project key.
	 */
	public static boolean hasProjectAdminPermission(List<String> cookies, String url, String username,
													String password, String projectKey) throws BugTrackerException {
		List<NameValuePair> parameters = new ArrayList<>();
		// Sends projectKey once and the permissions parameter once for each of the three names, as
		// repeated query parameters.
		parameters.add(new BasicNameValuePair("projectKey", projectKey));

		List<String> permissionsToCheckFor = Arrays.asList("ADMINISTER", "ADMINISTER_PROJECTS", "PROJECT_ADMIN");
		permissionsToCheckFor.forEach(permissionName -> parameters.add(new BasicNameValuePair(JIRA_PERMISSIONS_ATTRIBUTE, permissionName)));

		String json = getEntityAsJsonString(url, username, password, JIRA_REST_API_MY_PERMISSIONS_URL, cookies,
				parameters);
		checkJsonResponseForErrors("retrieving projects", json);
		try {
			// The expected shape is an object whose "permissions" entry maps each permission name
			// to an object carrying a havePermission flag.
			Map<String, Map<String, JiraPermission>> permissions = JsonUtils.deserializeFromJson(json, new TypeReference<>() {
			});

			if (!permissions.containsKey(JIRA_PERMISSIONS_ATTRIBUTE)) {
				return false;
			}
			Map<String, JiraPermission> jiraPermissions = permissions.get(JIRA_PERMISSIONS_ATTRIBUTE);

			// Any single one of the three permissions is enough. Names missing from the response
			// count as not granted.
			for (String permission : permissionsToCheckFor) {
				if (jiraPermissions.containsKey(permission) && jiraPermissions.get(permission).isHavePermission()) {
					return true;
				}
			}
			return false;
		} catch (SolmeRioException e) {
			String message = "Invalid JSON when loading projects from Jira: " + StringUtils.truncate(json, 100, "...");
			LOGGER.error(message);
			throw new BugTrackerException(message, e);
		}
	}

	/**
	 * Error message(s) as provided by Jira within a JSON object.
	 */
	private static class JiraErrorMessages {

		/**
		 * Jackson fills this private field through the annotation. It is read only inside
		 * checkJsonResponseForErrors.
		 */
		@JsonProperty("errorMessages")
		private String[] errorMessages;
	}

	/**
	 * Gets the mapping from custom field names to IDs.
	 */
	public static Map<String, String> getCustomFieldMapping(String url, String username, String password,
															List<String> cookies) throws BugTrackerException {
		// Without the textarea filter the map contains every field Jira reports, built-in ones
		// included.
		return getCustomFieldMapping(url, username, password, cookies, false);
	}

	/**
	 * Checks whether all custom fields in the given custom field configuration are valid textarea custom fields
	 * of
	 * this Jira instance.
	 *
	 * @return returns a map of all textarea custom fields found in the connected Jira
	 * @throws BugTrackerException if the custom fields are invalid
	 */
	public static Map<String, String> validateCustomFieldMapping(Set<String> destinationConfig, String url,
																 String username, String password, List<String> cookies)
			throws BugTrackerException {
		// Null arguments fail an assertion here, before any request is made.
		if (destinationConfig == null || url == null || username == null || password == null || cookies == null) {
			CCSMAssert.fail("Invalid method arguments.");
		}
		// Works on a copy so the caller's set is not modified. "description" is never validated.
		Set<String> destinations = new HashSet<>(destinationConfig);
		destinations.remove("description");
		// The "customfield_" prefix is removed wherever it appears, so "customfield_Release Notes"
		// is looked up as "Release Notes" among the field names in the mapping.
		destinations = destinations.stream()
				.map(destinationName -> destinationName.replace("customfield_", ""))
				.collect(Collectors.toSet());

		Map<String, String> customFieldMapping = getCustomFieldMapping(url, username, password, cookies, true);

		for (String destination : destinations) {
			// Throws on the first destination with no textarea field of that name. On success the
			// whole textarea mapping is returned, not only the requested entries.
			if (customFieldMapping.get(destination) == null) {
				throw new BugTrackerException("Could not find requested custom field '" +
						destination + "' in Jira server, or provided custom field is not a textarea. Please" +
						" check provided custom field names.");
			}
		}

		return customFieldMapping;
	}
}
