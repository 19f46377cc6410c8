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
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.net.UrlUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Wrapper around http requests to a Jira server that uses a {@link RateLimiter} for the http requests. */
class RateLimitingJiraClient {
	/**
	 * Base URL of Jira instance, without anything after the virtual-directory.
	 */
	private final @NonNull String jiraUrl;

	/**
	 * Creates a new Jira client.
	 */
	@SuppressWarnings("SameParameterValue")
	public RateLimitingJiraClient(@NonNull String jiraUrl) {
		this.jiraUrl = jiraUrl;
	}

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Used for rate limiting requests to the Jira server to avoid calling it too often in quick successions. See
	 * {@link #getEntityAsJsonString(String, String, String, List)}.
	 */
	private final RateLimiter rateLimiter = new RateLimiter();

	/**
	 * Returns the entity found under the given path as JSON string.
	 *
	 * @param path
	 *            the path under which the entity is to be found.
	 */
	public String getEntityAsJsonString(String username, String password, String path, List<String> cookies)
			throws BugTrackerException {
		return getEntityAsJsonString(username, password, path, cookies, CollectionUtils.emptyList());
	}

	/**
	 * Like {@link #getEntityAsJsonString(String, String, String, List)} but allows to provide key-value pairs.
	 *
	 * @param path
	 *            the path under which the entity is to be found.
	 * @param parameters
	 *            the parameters of the item to fetch. May contain entries with {@code null} values for valueless
	 *            parameters.
	 */
	private String getEntityAsJsonString(String username, String password, String path, List<String> cookies,
			List<NameValuePair> parameters) throws BugTrackerException {
		try {
			try (CloseableHttpClient httpclient = HttpClientUtils
					.createHttpClientBuilder(DateUtils.minutesToMilliseconds(1)).build()) {
				URI uri = buildUri(path, parameters);
				HttpClientContext context = HttpClientUtils.getContext(jiraUrl, username, password, cookies);
				// Every request goes through the shared rate limiter, so concurrent callers of
				// this client are throttled together even though each call builds its own HTTP
				// client.
				CloseableHttpResponse response = rateLimiter.execute(httpclient, uri, new HttpGet(context));
				// The status is checked before the username header, so a rejected request reports
				// the HTTP error rather than a username mismatch.
				HttpClientUtils.checkStatusCode(response.getStatusLine(), "Jira", uri, BugTrackerException::new);
				// A successful status alone does not prove the request ran as the configured user.
				// This catches responses whose reported user differs from the one that was sent.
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
	 * Like {@link #getEntityAsJsonString(String, String, String, List, List)} but a {@code PUT}-request with a JSON
	 * string as body (not application/x-www-form-urlencoded encoding), thus the given parameters only go into the
	 * URI query.
	 */
	public void putEntity(String username, String password, String path, List<String> cookies, String message,
			List<NameValuePair> parameters) throws IOException, URISyntaxException, BugTrackerException {
		URI uri = buildUri(path, parameters);
		HttpClientContext httpClientContext = HttpClientUtils.getContext(jiraUrl, username, password, cookies);

		try (CloseableHttpClient httpClient = HttpClientUtils
				.createHttpClientBuilder(DateUtils.minutesToMilliseconds(1)).build()) {

			CloseableHttpResponse response = rateLimiter.execute(httpClient, uri,
					new HttpPut(httpClientContext, message, ContentType.APPLICATION_JSON));

			checkResponseSuccessfulOrThrowError(response, uri);
		}
	}

	/**
	 * Parses the response from the HTTP request in order to return any Jira-sent error messages to the client in a
	 * useful BugTrackerException.
	 */
	private static void checkResponseSuccessfulOrThrowError(CloseableHttpResponse response, URI uri)
			throws IOException, BugTrackerException {
		HttpEntity responseEntity = response.getEntity();
		try {
			HttpClientUtils.checkStatusCode(response.getStatusLine(), "Jira", uri, BugTrackerException::new);
		} catch (BugTrackerException ex) {
			if (responseEntity != null) {
				// Reading the body here consumes the entity. When it is present, the Jira text
				// becomes the message and the status error is kept as the cause.
				String responseBodyMessage = EntityUtils.toString(responseEntity);
				throw new BugTrackerException(responseBodyMessage, ex);
			}
			throw ex;
		}
	}

	private URI buildUri(String path, List<NameValuePair> parameters) throws URISyntaxException {
		URIBuilder uriBuilder = new URIBuilder(jiraUrl);
		uriBuilder.setPath(StringUtils.ensureEndsWith(StringUtils.emptyIfNull(uriBuilder.getPath()), "/") + path);
		// Replaces any query already present in the base URL. Entries with a null value become
		// valueless parameters. Repeated names such as "permissions" are kept as separate query
		// entries.
		uriBuilder.setParameters(parameters);
		return uriBuilder.build();
	}

	/**
	 * Checks the Jira response header to ensure all relevant headers are in the response to avoid hard to track down
	 * errors. It double-checks the username coming from the request parameter with the response Jira returns as it
	 * could be a misconfigured proxy or a problem with Jira itself.
	 */
	@VisibleForTesting
	static void validateJiraResponseUsername(String username, CloseableHttpResponse response)
			throws BugTrackerException {
		Header responseUsername = response.getFirstHeader("X-AUSERNAME");

		// The check is skipped when no username was sent (empty string) or when Jira omits the
		// header. The header value is URL-decoded and compared case-insensitively, so "J%C3%B6rg"
		// matches "jörg".
		if (!username.isEmpty() && responseUsername != null
				&& !username.equalsIgnoreCase(UrlUtils.decodeFromUtf8(responseUsername.getValue()))) {
			throw new BugTrackerException("Jira response contains " + responseUsername.getValue()
					+ " instead of request username " + username
					+ ". Maybe credentials are wrong or HTTP basic auth did not " + "reach the jira server.");
		}
	}

	/**
	 * Retrieves field names and their IDs on the given Jira server.
	 */
	private Map<String, String> getCustomFieldMapping(String username, String password, List<String> cookies,
			boolean textAreaOnly) throws BugTrackerException {
		String json = getEntityAsJsonString(username, password, "rest/api/2/field", cookies);
		checkJsonResponseForErrors("retrieving custom fields", json);

		try {
			FieldDetails[] allFieldDetails = JsonUtils.deserializeFromJson(json, FieldDetails[].class);
			Map<String, String> mapping = new HashMap<>();
			for (FieldDetails fieldDetails : allFieldDetails) {
				// With textAreaOnly false, every field is mapped. Otherwise only custom string
				// fields with a schema whose custom URI contains "textarea" are mapped. If names
				// collide, a later field overwrites an earlier one.
				if (!textAreaOnly
						|| (fieldDetails.isCustom() && fieldDetails.hasSchema() && fieldDetails.getType().equals("string")
								&& (fieldDetails.getCustomUri()).contains("textarea"))) {
					mapping.put(fieldDetails.getName(), fieldDetails.getId());
				}
			}
			return mapping;
		} catch (SolmeRioException e) {
			throw new BugTrackerException("Failed to deserialize Jira response!", e);
		}
	}

	/**
	 * Retrieves known field IDs and their types on the given Jira server.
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
				// Fields without a schema are skipped because their type cannot be read.
				if (fieldIds.contains(fieldId) && fieldDetails.hasSchema()) {
					String fieldName = fieldDetails.getName();
					// Only the part of the name before the first "/" is kept. For example, "Story
					// Points/Estimate" becomes "Story Points". Fields that shorten to the same
					// name overwrite each other in the map.
					if (fieldName.contains("/")) {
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
		switch (fieldType) {
		case "datetime":
			return EKeyedObjectType.DATE;
		case "array":
			return EKeyedObjectType.STRING_LIST;
		case "string":
		// Any type other than "datetime" or "array", including unknown ones, is treated as a plain
		// string.
		default:
			return EKeyedObjectType.STRING;
		}
	}

	public static void checkJsonResponseForErrors(String contextAction, String jsonResponse)
			throws BugTrackerException {
		// A body starting with "<" is taken to be an HTML page, such as a login or proxy page,
		// rather than JSON. Tags are replaced by spaces so the text stays readable in the message.
		if (jsonResponse.startsWith("<")) {
			throw new BugTrackerException(
					"Failed to " + contextAction + ": " + jsonResponse.replaceAll("<.*?>", " "));
		}

		// Only a body that begins exactly with this key, with no leading whitespace, is recognised
		// as a Jira error object.
		if (jsonResponse.startsWith("{\"errorMessages\":")) {
			try {
				JiraErrorMessages errorMessages = JsonUtils.deserializeFromJson(jsonResponse,
						JiraErrorMessages.class);
				// This throw sits inside the try, but it is not a SolmeRioException, so the catch
				// below does not intercept it.
				throw new BugTrackerException(
						"Failed to " + contextAction + ": " + StringUtils.concat(errorMessages.errorMessages, " "));
			} catch (SolmeRioException e) {
				// When the error body cannot be parsed, at most 100 characters of the raw response
				// are shown instead.
				throw new BugTrackerException("Failed to " + contextAction + ": "
						+ StringUtils.truncateWithEllipsis(jsonResponse, 100));
			}
		}
	}

	/**
	 * Retrieves all available projects at the given Jira server.
	 */
	public Map<String, String> getProjectNamesByKey(String username, String password, List<String> cookies)
			throws BugTrackerException {
		String json = getEntityAsJsonString(username, password, "rest/api/2/project", cookies);
		checkJsonResponseForErrors("retrieving projects", json);

		try {
			List<JiraProject> jiraProjects = JsonUtils.deserializeFromJson(json,
					new TypeReference<>() {
					});
			Map<String, String> projectNameByKey = new HashMap<>();
			jiraProjects.forEach(jiraProject -> {
				projectNameByKey.put(jiraProject.getKey(), jiraProject.getName());
			});
			return projectNameByKey;
		} catch (SolmeRioException e) {
			String message = "Invalid JSON when loading projects from Jira: "
					+ StringUtils.truncateWithThreeDots(json, 100);
			LOGGER.error(message);
			throw new BugTrackerException(message, e);
		}
	}

	/**
	 * Checks whether the given user has project admin permissions. Request requires "Browse projects" global
	 * permission.
	 *
	 * @param projectKey
	 *            Short project name, e.g. "TS" not "Melnevo"
	 */
	public boolean hasProjectAdminPermission(String username, String password, List<String> cookies, String projectKey)
			throws BugTrackerException {
		List<NameValuePair> parameters = new ArrayList<>();
		parameters.add(new BasicNameValuePair("projectKey", projectKey));
		// Any one of these permissions counts as admin rights. The same list is sent as repeated
		// "permissions" query parameters and then checked in the response.
		List<String> permissionsToCheckFor = Arrays.asList("ADMINISTER", "ADMINISTER_PROJECTS", "PROJECT_ADMIN");
		permissionsToCheckFor.forEach(permissionName -> {
			parameters.add(new BasicNameValuePair("permissions", permissionName));
		});
		String json = getEntityAsJsonString(username, password, "rest/api/2/mypermissions", cookies, parameters);
		checkJsonResponseForErrors("retrieving projects", json);

		try {
			Map<String, Map<String, JiraPermission>> permissions = JsonUtils.deserializeFromJson(json,
					new TypeReference<>() {
					});
			// A response without a "permissions" object is treated as no permission rather than as
			// an error.
			if (!permissions.containsKey("permissions")) {
				return false;
			}
			Map<String, JiraPermission> jiraPermissions = permissions.get("permissions");
			for (String permission : permissionsToCheckFor) {
				// A permission missing from the response is treated as not granted.
				if (jiraPermissions.containsKey(permission) && jiraPermissions.get(permission).isHavePermission()) {
					return true;
				}
			}
			return false;
		} catch (SolmeRioException e) {
			String message = "Invalid JSON when loading projects from Jira: "
					+ StringUtils.truncateWithThreeDots(json, 100);
			LOGGER.error(message);
			throw new BugTrackerException(message, e);
		}
	}

	/**
	 * Jira 'errorMessages' JSON entity
	 */
	private static class JiraErrorMessages {

		@JsonProperty("errorMessages")
		private String[] errorMessages;
	}

	/**
	 * Returns a map from custom field names to IDs for the Jira instance.
	 */
	public Map<String, String> getCustomFieldMapping(String username, String password, List<String> cookies)
			throws BugTrackerException {
		return getCustomFieldMapping(username, password, cookies, false);
	}

	/**
	 * Retrieves available custom fields and either returns the same or throws an exception if given fields do not
	 * exist.
	 */
	public Map<String, String> validateCustomFieldMapping(String username, String password, List<String> cookies,
			Set<String> destinationConfig) throws BugTrackerException {
		// A null argument fails the assertion. The empty set is still copied afterwards, so it is
		// accepted.
		if (destinationConfig == null || username == null || password == null || cookies == null) {
			CCSMAssert.fail("Invalid method arguments.");
		}
		// The set is copied so that the removal below does not modify the caller's set.
		Set<String> destinations = new HashSet<>(destinationConfig);

		// "description" is a built-in field, not a custom text area, so it is never looked up.
		destinations.remove("description");
		// The "customfield_" prefix is stripped from each destination before lookup. Lookup uses
		// the names returned as map keys, so a destination is only found if the stripped value
		// equals a field name.
		destinations = destinations.stream().map(destinationName -> destinationName.replace("customfield_", ""))
				.collect(Collectors.toSet());

		Map<String, String> customFieldMapping = getCustomFieldMapping(username, password, cookies, true);
		for (String destination : destinations) {
			// Any single destination that is missing or is not a text area fails the whole
			// validation.
			if (customFieldMapping.get(destination) == null) {
				throw new BugTrackerException("Could not find requested custom field '" + destination
						+ "' in Jira server, or provided custom field is not a textarea. "
						+ "Please check provided custom field names.");
			}
		}
		// The full text-area mapping is returned, not just the requested destinations.
		return customFieldMapping;
	}

	/** Performs an http request to the Jira server and returns the response. */
	public String fetchAndIssuesJson(CloseableHttpClient httpclient, HttpClientContext context, URI uri)
			throws IOException, BugTrackerException {
		// The entity is read without checking the status code or a null entity, so only an HTML or
		// errorMessages body is detected as an error.
		String json = EntityUtils.toString(rateLimiter.execute(httpclient, uri, new HttpGet(context)).getEntity());
		checkJsonResponseForErrors("fetching issues", json);
		return json;
	}

	/**
	 * Requests only the issue count, not the actual issues, to determine the total issue count for the given
	 * request.
	 */
	public String getTotalIssuesJson(CloseableHttpClient httpclient, HttpClientContext context, URIBuilder builder)
			throws BugTrackerException, IOException, URISyntaxException {
		// This overwrites any existing maxResults on the caller's builder, so later use of that
		// builder also fetches zero issues unless the parameter is reset.
		builder.setParameter("maxResults", "0");
		String json = EntityUtils
				.toString(rateLimiter.execute(httpclient, builder.build(), new HttpGet(context)).getEntity());

		// A null body is reported with the request URI for diagnosis.
		if (json == null) {
			throw new BugTrackerException(
					"Got null response when retrieving number of issues. " + "URI was: " + builder.build());
		}

		checkJsonResponseForErrors("retrieving total issues", json);
		return json;
	}

	/** Returns the url of the Jira server referenced by this client. */
	public @NonNull String getJiraUrl() {
		return jiraUrl;
	}
}
