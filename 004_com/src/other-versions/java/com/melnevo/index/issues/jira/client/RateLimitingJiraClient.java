package com.melnevo.index.issues.jira.client;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.annotations.VisibleForTesting;
import com.melnevo.core.rest.HttpClientUtils;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.jira.FieldDetails;
import com.melnevo.index.issues.jira.JiraPermission;
import com.melnevo.index.issues.jira.JiraProject;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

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
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DurationUtils;
import org.solmerio.lib.commons.net.UrlUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Client to extract JIRA data.
 */
/* package */ class RateLimitingJiraClient {

	/**
	 * The timeout for the HTTP requests
	 */
	private static final Duration TIMEOUT = DurationUtils.ONE_MINUTE;

	/**
	 * The base URL of the repository (for a Jira repository this is the base URL of the REST API service endpoints)
	 */
	private final @NonNull String jiraUrl;

	/**
	 * Every method shares one RateLimiter per client, so the limits hold only within this
	 * instance.
	 */
	public RateLimitingJiraClient(@NonNull String jiraUrl) {
		this.jiraUrl = jiraUrl;
	}

	private static final Logger LOGGER = LogManager.getLogger();

	private final RateLimiter rateLimiter = new RateLimiter();

	/**
	 * Retrieves the JSON entity from a GET request as a string.
	 */
	public String getEntityAsJsonString(String username, String password, String path, List<String> cookies)
			throws BugTrackerException {
		return getEntityAsJsonString(username, password, path, cookies, CollectionUtils.emptyList());
	}

	/**
	 * Retrieves the JSON entity from a GET request as a string.
	 */
	private String getEntityAsJsonString(String username, String password, String path, List<String> cookies,
			List<NameValuePair> parameters) throws BugTrackerException {
		// A new HTTP client is built for each request, with a one-minute timeout, and closed when
		// the request ends.
		try (CloseableHttpClient httpclient = HttpClientUtils.createHttpClientBuilder(TIMEOUT.toMillis()).build()) {
			URI uri = buildUri(path, parameters);
			HttpClientContext context = HttpClientUtils.getContext(jiraUrl, username, password, cookies);
			// The response is closed by try-with-resources after its body has been read into a
			// string.
			try (CloseableHttpResponse response = rateLimiter.execute(httpclient, uri, new HttpGet(context))) {
				// Errors are checked in this order: status code, then username header, then the
				// entity. An error status therefore shows up before a missing body does.
				HttpClientUtils.checkStatusCode(response.getStatusLine(), "Jira", uri, BugTrackerException::new);

				validateJiraResponseUsername(username, response);

				if (response.getEntity() == null) {
					throw new BugTrackerException("Jira response did not contain a message entity.");
				}

				return EntityUtils.toString(response.getEntity());
			}
		} catch (IOException | URISyntaxException e) {
			throw new BugTrackerException("Unable to retrieve entity as JSON string for Jira URL: " + jiraUrl, e);
		}
	}

	/**
	 * Puts an entity at the given path as a JSON string.
	 */
	public void putEntity(String username, String password, String path, List<String> cookies, String message,
			List<NameValuePair> parameters) throws IOException, URISyntaxException, BugTrackerException {
		URI uri = buildUri(path, parameters);
		HttpClientContext httpClientContext = HttpClientUtils.getContext(jiraUrl, username, password, cookies);
		// The response is declared after the client, so it is closed first.
		try (CloseableHttpClient httpClient = HttpClientUtils.createHttpClientBuilder(TIMEOUT.toMillis()).build();
				CloseableHttpResponse response = rateLimiter.execute(
						httpClient,
						uri,
						new HttpPut(httpClientContext, message, ContentType.APPLICATION_JSON))) {
			checkResponseSuccessfulOrThrowError(response, uri);
		}
	}

	/**
	 * Takes the response and checks if the status code reveals an issue. If there is an issue, extracts the error
	 * messages and creates a {@link BugTrackerException} which is then thrown.
	 */
	private static void checkResponseSuccessfulOrThrowError(CloseableHttpResponse response, URI uri)
			throws IOException, BugTrackerException {
		HttpEntity responseEntity = response.getEntity();
		// The entity is read only when the status check fails, so that the server's error text
		// becomes the exception message.
		try {
			HttpClientUtils.checkStatusCode(response.getStatusLine(), "Jira", uri, BugTrackerException::new);
		} catch (BugTrackerException ex) {
			if (responseEntity != null) {
				String responseBodyMessage = EntityUtils.toString(responseEntity);
				throw new BugTrackerException(responseBodyMessage, ex);
			}
			throw ex;
		}
	}

	/**
	 * Constructs the URI to the resource at the given path
	 */
	private URI buildUri(String path, List<NameValuePair> parameters) throws URISyntaxException {
		URIBuilder uriBuilder = new URIBuilder(jiraUrl);
		// Adds a slash to the base path before appending, so a base with or without a trailing
		// slash gives the same URI. The path argument should therefore not start with a slash.
		uriBuilder.setPath(StringUtils.ensureEndsWith(StringUtils.emptyIfNull(uriBuilder.getPath()), "/") + path);
		uriBuilder.setParameters(parameters);
		return uriBuilder.build();
	}

	/**
	 * If a basic auth is provided we can check if the jira server uses the same username as provided and if the basic
	 * auth reached the server at all.
	 */
	@VisibleForTesting
	/* package */ static void validateJiraResponseUsername(String username, CloseableHttpResponse response)
			throws BugTrackerException {
		Header responseUsername = response.getFirstHeader("X-AUSERNAME");
		// Runs only when a username was given and Jira sent the header. The header value is
		// URL-decoded and compared ignoring case, so a missing header passes.
		if (!username.isEmpty() && responseUsername != null && !username
				.equalsIgnoreCase(UrlUtils.decodeFromUtf8(responseUsername.getValue()))) {
			throw new BugTrackerException("Jira response contains " + responseUsername.getValue()
					+ " instead of request username " + username
					+ ". Maybe credentials are wrong or HTTP basic auth did not reach the jira server.");
		}
	}

	/** Loads a mapping from field names to field IDs from the given Jira server. */
	private Map<String, String> getCustomFieldMapping(String username, String password, List<String> cookies,
			boolean textAreaOnly) throws BugTrackerException {
		// Reads the field list through the same rate limiter as all other calls.
		String json = getEntityAsJsonString(username, password, "rest/api/2/field", cookies);
		checkJsonResponseForErrors("retrieving custom fields", json);
		try {
			FieldDetails[] allFieldDetails = JsonUtils.deserializeFromJson(json, FieldDetails[].class);

			Map<String, String> mapping = new HashMap<>();
			for (FieldDetails fieldDetails : allFieldDetails) {
				// When textAreaOnly is true, only custom string fields whose custom URI contains
				// "textarea" are kept. Later fields with the same name replace earlier ones.
				if (!textAreaOnly || (fieldDetails.isCustom() && fieldDetails.hasSchema() && fieldDetails.getType()
						.equals("string") && fieldDetails.getCustomUri().contains("textarea"))) {
					mapping.put(fieldDetails.getName(), fieldDetails.getId());
				}
			}
			return mapping;
		} catch (SolmeRioException e) {
			throw new BugTrackerException("Failed to deserialize Jira response!", e);
		}
	}

	/**
	 * Loads a mapping from field names to their types for the fields with the given IDs.
	 */
	public Map<String, EKeyedObjectType> getFieldTypes(String username, String password, List<String> cookies,
			Set<String> fieldIds) throws BugTrackerException {
		String json = getEntityAsJsonString(username, password, "rest/api/2/field", cookies);
		checkJsonResponseForErrors("retrieving field types", json);
		try {
			FieldDetails[] allFieldDetails = JsonUtils.deserializeFromJson(json, FieldDetails[].class);
			Map<String, EKeyedObjectType> mapping = new HashMap<>();
			for (FieldDetails fieldDetails : allFieldDetails) {
				String fieldId = fieldDetails.getId();
				if (fieldIds.contains(fieldId) && fieldDetails.hasSchema()) {
					String fieldName = fieldDetails.getName();
					// Names that are the same before the first slash go to one key, and the last
					// one wins.
					if (fieldName.contains("/")) {
						// Only the part of the name before the first "/" is used
						fieldName = fieldName.substring(0, fieldName.indexOf("/"));
					}

					String fieldType = fieldDetails.getType();
					EKeyedObjectType keyedFieldType = getEKeyedObjectType(fieldType);
					mapping.put(fieldName, keyedFieldType);
				}
			}
			return mapping;
		} catch (SolmeRioException e) {
			throw new BugTrackerException("Failed to deserialize Jira response!", e);
		}
	}

	private static @NonNull EKeyedObjectType getEKeyedObjectType(String fieldType) {
		// Any type other than "array" or "datetime" is treated as STRING.
		switch (fieldType) {
		case "array":
			return EKeyedObjectType.STRING_LIST;
		case "datetime":
			return EKeyedObjectType.DATE;
		default:
			return EKeyedObjectType.STRING;
		}
	}

	/** Check if a JSON response from Jira contains error messages. */
	public static void checkJsonResponseForErrors(String contextAction, String jsonResponse)
			throws BugTrackerException {
		// A body starting with "<" is taken as HTML, such as a login or error page. Its tags are
		// replaced by spaces for the message.
		if (jsonResponse.startsWith("<")) {
			throw new BugTrackerException("Failed to " + contextAction + ": " + jsonResponse.replaceAll("<.*?>", " "));
		}
		// Matches only when errorMessages is the first key, with no whitespace before it. The try
		// block always throws, since a parse error is turned into a truncated message.
		if (jsonResponse.startsWith("{\"errorMessages\":")) {
			try {
				JiraErrorMessages errorMessages = JsonUtils.deserializeFromJson(jsonResponse,
						JiraErrorMessages.class);
				throw new BugTrackerException(
						"Failed to " + contextAction + ": " + StringUtils.concat(errorMessages.errorMessages, " "));
			} catch (SolmeRioException e) {
				throw new BugTrackerException(
						"Failed to " + contextAction + ": " + StringUtils.truncateWithEllipsis(jsonResponse, 100));
			}

		}
	}

	/** Returns the names of the projects available in the JIRA instance by their key. */
	public Map<String, String> getProjectNamesByKey(String username, String password, List<String> cookies)
			throws BugTrackerException {
		String json = getEntityAsJsonString(username, password, "rest/api/2/project", cookies);
		checkJsonResponseForErrors("retrieving projects", json);
		try {
			List<JiraProject> jiraProjects = JsonUtils.deserializeFromJson(json,
					new TypeReference<List<JiraProject>>() {
					});

			Map<String, String> projectNameByKey = new HashMap<>();
			// Projects with the same key keep the name of the last one.
			jiraProjects
					.forEach(jiraProject -> projectNameByKey.put(jiraProject.getKey(), jiraProject.getName()));

			return projectNameByKey;
		} catch (SolmeRioException e) {
			String message =
					"Invalid JSON when loading projects from Jira: " + StringUtils.truncateWithThreeDots(json, 100);
			LOGGER.error(message);
			throw new BugTrackerException(message, e);
		}
	}

	/**
	 * Returns whether the user has project admin permissions for the given project via a JIRA REST call.
	 */
	public boolean hasProjectAdminPermission(String username, String password, List<String> cookies, String projectKey)
			throws BugTrackerException {
		List<NameValuePair> parameters = new ArrayList<>();
		parameters.add(new BasicNameValuePair("projectKey", projectKey));
		// Sends one "permissions" parameter for each name, repeating the same key.
		List<String> permissionsToCheckFor = Arrays.asList("ADMINISTER", "ADMINISTER_PROJECTS", "PROJECT_ADMIN");
		permissionsToCheckFor.forEach(permissionName -> {
			parameters.add(new BasicNameValuePair("permissions", permissionName));
		});

		String json = getEntityAsJsonString(username, password, "rest/api/2/mypermissions", cookies, parameters);
		checkJsonResponseForErrors("retrieving projects", json);
		try {
			Map<String, Map<String, JiraPermission>> permissions = JsonUtils.deserializeFromJson(json,
					new TypeReference<Map<String, Map<String, JiraPermission>>>() {
					});

			if (!permissions.containsKey("permissions")) {
				// Unexpected case since we have tested that the server response does not contain errors at this point
				return false;
			}
			Map<String, JiraPermission> jiraPermissions = permissions.get("permissions");
			for (String permission : permissionsToCheckFor) {
				if (jiraPermissions.containsKey(permission)) {
					// It is enough that the user has one of the checked permissions
					if (jiraPermissions.get(permission).isHavePermission()) {
						return true;
					}
				}
			}
			return false;
		} catch (SolmeRioException e) {
			String message =
					"Invalid JSON when loading projects from Jira: " + StringUtils.truncateWithThreeDots(json, 100);
			LOGGER.error(message);
			throw new BugTrackerException(message, e);
		}

	}

	private static class JiraErrorMessages {
		/** Error messages received in the JSON */
		@JsonProperty(value = "errorMessages")
		private String[] errorMessages;
	}

	/**
	 * Fetches the custom field mapping containing name as key and id as value.
	 *
	 * @param cookies only used for jira cookie-based authentication. If
	 * basic auth is used this parameter should be omitted.
	 */
	public Map<String, String> getCustomFieldMapping(String username, String password, List<String> cookies)
			throws BugTrackerException {
		return getCustomFieldMapping(username, password, cookies, false);
	}

	/**
	 * Tries to validate the custom fields in the destination config setting by fetching the custom-field list from the
	 * jira server and checking all the destination for missing or invalid values.
	 *
	 * @param destinationConfig
	 * the destinationConfig part in the json file (contains a list of key-value pairs with jira-title and destination
	 * field)
	 * @param cookies only used for jira cookie-based authentication. If basic auth is used this
	 * parameter should be omitted.
	 * @return a custom-field mapping from JIRA custom-field name to JIRA custom-field id.
	 */
	public Map<String, String> validateCustomFieldMapping(String username, String password, List<String> cookies,
			Set<String> destinationConfig) throws BugTrackerException {
		// The null check runs before the copy so that null arguments fail the assertion.
		if (destinationConfig == null || username == null || password == null || cookies == null) {
			CCSMAssert.fail("Invalid method arguments.");
		}
		Set<String> destinations = new HashSet<>(destinationConfig);

		// this destination is not a custom-field, so just exclude it from validation
		destinations.remove("description");
		// destination contains the jira custom-field-id or destination name
		destinations = destinations.stream()
				.map(destinationName -> destinationName.replace("customfield_", ""))
				.collect(Collectors.toSet());

		Map<String, String> customFieldMapping = getCustomFieldMapping(username, password, cookies, true);
		for (String destination : destinations) {
			if (customFieldMapping.get(destination) == null) {
				throw new BugTrackerException("Could not find requested custom field '" + destination
						+ "' in Jira server, or provided custom field is not a textarea. Please check provided custom field names.");
			}
		}
		return customFieldMapping;
	}

	/**
	 * The status code is not checked here, so an error page is caught only by the JSON content
	 * check.
	 */
	public String fetchAndIssuesJson(CloseableHttpClient httpclient, HttpClientContext context, URI uri)
			throws IOException, BugTrackerException {
		try (CloseableHttpResponse response = rateLimiter.execute(httpclient, uri, new HttpGet(context))) {
			String json = EntityUtils.toString(response.getEntity());
			checkJsonResponseForErrors("fetching issues", json);
			return json;
		}
	}

	public String getTotalIssuesJson(CloseableHttpClient httpclient, HttpClientContext context, URIBuilder builder)
			throws IOException, URISyntaxException, BugTrackerException {
		// Asks for zero results so that only the total count comes back. This changes the caller's
		// builder.
		builder.setParameter("maxResults", "0");
		try (CloseableHttpResponse response = rateLimiter.execute(httpclient, builder.build(), new HttpGet(context))) {
			String json = EntityUtils.toString(response.getEntity());
			// The null check on the body comes after toString, which needs a non-null entity.
			if (json == null) {
				throw new BugTrackerException(
						"Got null response when retrieving number of issues. URI was: " + builder.build());
			}
			checkJsonResponseForErrors("retrieving total issues", json);
			return json;
		}
	}

	public @NonNull String getJiraUrl() {
		return jiraUrl;
	}
}
