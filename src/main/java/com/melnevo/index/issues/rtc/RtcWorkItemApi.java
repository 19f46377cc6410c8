package com.melnevo.index.issues.rtc;

import com.melnevo.core.rest.HttpClientUtils;
import com.melnevo.core.rest.cookie.CookiesHandler;
import com.melnevo.index.issues.BugTrackerException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.service.shared.XmlSerializationUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * REST API for work items in RTC, based on the Reportable REST API.
 */
public class RtcWorkItemApi implements AutoCloseable {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The timeout for HTTP requests. */
	private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(30);

	/** The chunk size for fetching */
	private static final int CHUNK_SIZE = 1000;

	/**
	 * Default fields to fetch into the work item objects.
	 */
	private static final String FIELD_SELECTOR = "id|summary|@href|itemId" + "|description|creationDate|modified"
			+ "|state/(name|group)|owner/name|creator/name" +
			"|priority/name|severity/name|type/name" + "|tags|teamArea/name|parent/id";

	/** Repository base URL */
	private final String baseUrl;

	/** HttpClient used to call the endpoints. */
	private final CloseableHttpClient client;

	/** Username for the login. */
	private final String username;

	/** Password for the login. */
	private final String password;

	/**
	 * Constructor.
	 */
	public RtcWorkItemApi(String baseUrl, String username, String password) throws URISyntaxException {
		// Only one trailing slash is removed, and the cookie store is still built from the raw URL
		// below.
		this.baseUrl = StringUtils.stripSuffix(baseUrl, "/");

		BasicCookieStore cookieStore = CookiesHandler.getCookieStore(new URI(baseUrl), CollectionUtils.emptyList());

		client = HttpClientUtils.createHttpClientBuilder(REQUEST_TIMEOUT.toMillis())
				.setDefaultCookieStore(cookieStore)
				.build();
		this.username = username;
		this.password = password;
	}

	/**
	 * Fetches and parses the history of a work item into individual {@link WorkItem}s.
	 *
	 * @param id            The work item ID.
	 * @param customFields  A list of fields for which the value should be fetched. Expected to have
	 *                      a boolean value indicating if the field is a user-defined extension or not.
	 * @param workItemLinks A list of work item link names that should be fetched.
	 *
	 * @return A list of {@link WorkItem}s in the history of the work item.
	 */
	public List<WorkItem> fetchWorkItemHistory(long id, PairList<String, Boolean> customFields,
											   List<String> workItemLinks)
			throws BugTrackerException {
		URI uri = getWorkItemHistoryRequestUrl(id, customFields, workItemLinks);
		String content;
		try {
			// If the server asks for a login, the request logs in once and then retries.
			content = executeGetRequest(uri, true);
		} catch (IOException e) {
			throw new BugTrackerException("Could not fetch history of work item " + id + " from URL " + uri, e);
		}

		try {
			return RtcWorkItemParser.parseWorkItemHistory(content, customFields);
		} catch (IOException | JsonSerializationException e) {
			// The whole response body is put into the message, which can make the exception text
			// very large.
			throw new BugTrackerException("Could not parse work item history XML. Unparsable XML:\n" + content, e);
		}
	}

	/**
	 * Fetches a list of work items in a single project (or multiple projects),
	 * modified since a given timestamp, in chunks.
	 *
	 * @param projectNames                  Project names to fetch work item list for. Pass an empty list to fetch for all projects.
	 * @param minimumModificationTimestamp  Minimum timestamp for the work item "modified"-attribute.
	 * @param customFields                   A list of fields for which the values should be fetched. Expected to have
	 *                                       a boolean value indicating if the field is a user-defined extension or not.
	 * @param workItemTypes                  The work item types to filter to. Leave empty for all types.
	 * @param additionalFieldFilter          Allows to filter the work item list to entries based on their fields.
	 *                                       It is sent directly to the reportable API and can contain boolean expressions for fields.
	 * @param workItemLinks                  A list of work item link names that should be fetched.
	 *
	 * @return The {@link WorkItem}s.
	 * @throws BugTrackerException if fetching or parsing the work item list fails.
	 */
	public List<WorkItem> fetchModifiedWorkItems(List<String> projectNames,
												 long minimumModificationTimestamp,
												 PairList<String, Boolean> customFields,
												 Set<String> workItemTypes,
												 String additionalFieldFilter,
												 List<String> workItemLinks) throws BugTrackerException {
		// The item type filter is not sent to the server; it is applied client-side to each page.
		URI uri = getWorkItemListRequestUrl(projectNames, minimumModificationTimestamp, customFields,
				additionalFieldFilter, workItemLinks);
		List<WorkItem> workItems = new ArrayList<>();

		// Paging stops only when a page is empty or has no items; each page gives the next page's
		// URL in its href.
		while (true) {
			String content;
			try {
				content = executeGetRequest(uri, true);
			} catch (IOException e) {
				throw new BugTrackerException(
						"Could not fetch list of modified work items since " + minimumModificationTimestamp
								+ " from URL " + uri,
						e);
			}

			try {
				WorkItem.PaginatedList list = RtcWorkItemParser.parseWorkItemList(content, customFields);
				if (list.workItem == null || list.workItem.isEmpty()) {
					// end condition
					break;
				}
				// Type filtering happens after the emptiness check, so a page whose items are all
				// filtered out does not end the paging.
				workItems.addAll(filterWorkItemTypes(list.workItem, workItemTypes));
				// pagination retrieved via the returned link
				try {
					// A null or invalid href aborts the whole fetch, and items already collected
					// are discarded.
					uri = new URI(list.href);
				} catch (URISyntaxException e) {
					throw new BugTrackerException(
							"Follow-up URI returned by RTC/Jazz was invalid: " + list.href, e);
				}
			} catch (IOException | JsonSerializationException e) {
				throw new BugTrackerException("Could not parse work item list XML. Unparsable XML:\n" + content, e);
			}
		}
		return workItems;
	}

	/** Filter the work item type. */
	private static List<WorkItem> filterWorkItemTypes(List<WorkItem> workItems, Set<String> types) {
		if (types == null || types.isEmpty()) {
			return workItems;
		}
		// A work item with no type would fail here when a type filter is set.
		return workItems.stream().filter(workItem -> types.contains(workItem.type.name)).collect(Collectors.toList());
	}

	/**
	 * Executes an HTTP GET request, and returns the contents of the HTTP response.
	 *
	 * @param uri              The URI to send the request to.
	 * @param loginIfRequired  Try to log in if we are not logged in.
	 */
	private String executeGetRequest(URI uri, boolean loginIfRequired) throws IOException {
		HttpGet request = new HttpGet(uri);
		// Redirects are followed for the data request, so a 302 seen here was not followed.
		request.setConfig(RequestConfig.custom().setRedirectsEnabled(true).build());
		try (CloseableHttpResponse response = client.execute(request)) {
			if (isSuccessfulResponse(response)) {
				// The entity is read before the response is closed, because closing it releases
				// the stream.
				return EntityUtils.toString(response.getEntity());
			}
			// The retry call passes false, so a second login failure raises an error instead of
			// recursing without end.
			if (isLoginRequired(response) && loginIfRequired) {
				LOGGER.info("GET " + uri + " failed because we are not logged in. Logging in.");
			} else {
				String content = EntityUtils.toString(response.getEntity());
				throw new IOException("GET " + uri + " failed: " + response.getStatusLine() + "\nResponse content: "
						+ content);
			}
		}

		// Login runs after the failed response has been closed, so the connection is free for
		// reuse.
		sendLoginRequests();

		return executeGetRequest(uri, false);
	}

	/**
	 * Checks if the response is a successful response to a RTC request, i.e.
	 * 200 OK and the authentication request message header missing or different
	 * to "authrequired".
	 */
	private static boolean isSuccessfulResponse(CloseableHttpResponse response) {
		Header authRequiredHeader = response
				.getLastHeader("X-com-ibm-team-repository-web-auth-msg");
		// A 200 response can still be a login page; the header tells the two apart.
		return response.getStatusLine().getStatusCode() == 200 && (authRequiredHeader == null || !authRequiredHeader
				.getValue().equals("authrequired"));
	}

	/**
	 * Checks if a login is required to access a RTC resource based
	 * on a previous response. Either the header is set or we get a 401 or 302 status code.
	 *
	 * @param response The previous response received when sending a request.
	 */
	private static boolean isLoginRequired(CloseableHttpResponse response) {
		// A 302 is taken to mean a redirect to login, since the only other case checked is the
		// header.
		if (response.getStatusLine().getStatusCode() == 302 || response.getStatusLine().getStatusCode() == 401) {
			return true;
		}
		Header authRequiredHeader = response.getLastHeader("X-com-ibm-team-repository-web-auth-msg");
		return authRequiredHeader != null && authRequiredHeader.getValue().equals("authrequired");
	}

	/**
	 * Simple entry point to allow checking validity of authentication details.
	 *
	 * @throws BugTrackerException if the login fails.
	 */
	public void forceLogin() throws BugTrackerException {
		try {
			sendLoginRequests();
		} catch (IOException e) {
			throw new BugTrackerException("Login failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Sends login requests to log in. The requests are sent to URLs built from
	 * the configured base URL.
	 */
	private void sendLoginRequests() throws IOException {
		// The base URL has no trailing slash, so these paths join with exactly one slash.
		String preloginUrl = baseUrl + "/authenticated/identity";
		String loginUrl = baseUrl + "/authenticated/j_security_check";

		// fire weak request to initialize the cookie store
		HttpGet preloginRequest = new HttpGet(preloginUrl);
		// allow relative URLs and redirect
		RequestConfig requestConfig = RequestConfig.custom().setRedirectsEnabled(true)
				.setRelativeRedirectsAllowed(true).build();
		preloginRequest.setConfig(requestConfig);
		try {
			// The prelogin request sets the session cookies that the form login expects; failing
			// it only logs a warning.
			CloseableHttpResponse preloginResponse = client.execute(preloginRequest);
			preloginResponse.close();
		} catch (IOException e) {
			LOGGER.warn(
					"Prelogin request failed to " + preloginUrl + ". Continuing with login request anyways.", e);
		}

		// send login request
		HttpPost loginRequest = new HttpPost(loginUrl);
		List<NameValuePair> parameters = new ArrayList<>();
		parameters.add(new BasicNameValuePair("j_username", username));
		parameters.add(new BasicNameValuePair("j_password", password));
		loginRequest.setEntity(new UrlEncodedFormEntity(parameters));
		try (CloseableHttpResponse loginResponse = client.execute(loginRequest)) {
			int statusCode = loginResponse.getStatusLine().getStatusCode();
			// A 302 counts as success because form login answers with a redirect; bad credentials
			// can still pass this check and only surface on the next GET.
			if (statusCode != 200 && statusCode != 302) {
				String content = EntityUtils.toString(loginResponse.getEntity());
				throw new IOException(
						"Login failed: " + loginResponse.getStatusLine() + "\nResponse content: " + content);
			}
		}
	}

	/**
	 * Creates the request URL for getting a work item history.
	 */
	private URI getWorkItemHistoryRequestUrl(long id, PairList<String, Boolean> customFields, List<String> workItemLinks) {
		try {
			// The work item id is a long and goes straight into the path expression.
			return new URIBuilder(baseUrl + "/rpt/repository/workitem").
				addParameter("fields", "workitem/workItem[id=" + id
					+ "]/itemHistory/" + createFieldSelectorClause(customFields, workItemLinks))
				.build();
		} catch (URISyntaxException e) {
			throw new AssertionError("Programming error. Tried to build invalid URI", e);
		}
	}

	/**
	 * Creates the request URL for getting modified work items.
	 *
	 * @param projectNames                  Project names to filter to. Pass an empty list to include all projects.
	 * @param minimumModificationTimestamp  The minimum "modified" timestamp for the work items.
	 * @param customFields                  A list of fields for which the values should be fetched. Expected to have
	 *                                      a boolean value indicating if the field is a user-defined extension or not.
	 * @param additionalFieldFilter         Additional field filter text, combined with the other conditions by AND.
	 * @param workItemLinks                 A list of work item link names that should be fetched.
	 */
	private URI getWorkItemListRequestUrl(List<String> projectNames, long minimumModificationTimestamp,
										  PairList<String, Boolean> customFields, String additionalFieldFilter, List<String> workItemLinks) {
		String projectFilter = "";
		// Example: names A and B become " and (projectArea/name='A' or projectArea/name='B')".
		// Quotes inside a name are not escaped.
		if (!projectNames.isEmpty()) {
			// projectname in quotation marks to prevent issues with spaces in the name
			// the weird start and end to work with the stream grouping
			projectFilter = projectNames.stream()
					.collect(Collectors.joining("' or projectArea/name='", " and (projectArea/name='", "')"));
		}

		// The filter is wrapped in parentheses, so any OR inside it cannot bypass the date and
		// project conditions.
		if (!additionalFieldFilter.isEmpty()) {
			additionalFieldFilter = " and (" + additionalFieldFilter + ")";
		}

		// RTC/Jazz uses UTC timestamps
		ZonedDateTime dateTime = Instant.ofEpochMilli(minimumModificationTimestamp)
				.atZone(ZoneOffset.UTC);
		// The query compares modified strictly greater, so an item modified exactly at the
		// timestamp is not returned.
		String formattedTimestamp = WorkItem.TIMESTAMP_FORMATTER.format(dateTime);
		try {
			// The size parameter sets the first page to 1000 items; later pages come from the href
			// the server returns.
			return new URIBuilder(baseUrl + "/rpt/repository/workitem")
					.addParameter("fields", "workitem/workItem[modified>"
							+ formattedTimestamp + projectFilter + additionalFieldFilter + "]/" +
							createFieldSelectorClause(customFields, workItemLinks))
					.addParameter("size", Integer.toString(CHUNK_SIZE))
					.build();
		} catch (URISyntaxException e) {
			throw new AssertionError("Programming error. Tried to build invalid URI", e);
		}
	}

	/** Parse the XML into a {@link WorkItem.History}. */
	static WorkItem.History parseWorkItemHistoryXml(String xml) throws IOException {
		return XmlSerializationUtils.deserializeFromXML(xml, WorkItem.History.Wrapper.class).workItem;
	}

	@Override
	public void close() throws IOException {
		// Closing the client ends the login session, because the cookies belong to this client.
		client.close();
	}

	/** Builds the field selector clause from the default fields, the custom fields and the links. */
	private static String createFieldSelectorClause(PairList<String, Boolean> customFields, List<String> workItemLinks) {
		String customFieldSelectors = createCustomFieldSelectors(customFields);
		String workItemLinksFieldFilter = createLinkSelectors(workItemLinks);
		// Custom fields and links are appended with a leading "|", so empty parts leave the
		// default selector unchanged.
		return "(" + FIELD_SELECTOR + customFieldSelectors + workItemLinksFieldFilter + ")";
	}

	/** Builds the field selectors for standard and user-defined custom fields. */
	private static String createCustomFieldSelectors(PairList<String, Boolean> customFields) {
		Map<Boolean, List<Pair<String, Boolean>>> customFieldsUserDefined =
				customFields.stream().collect(Collectors.partitioningBy(ImmutablePair::getSecond));
		List<String> standardCustomFields = customFieldsUserDefined.get(false)
				.stream().map(ImmutablePair::getFirst).toList();
		List<String> userDefinedCustomFields = customFieldsUserDefined.get(true)
				.stream().map(ImmutablePair::getFirst).toList();
		String standardCustomFieldFilter = createFieldSelectorsForStandardCustomFields(standardCustomFields);
		String userDefinedCustomFieldFilter = createFieldSelectorsForUserDefinedCustomFields(userDefinedCustomFields);
		return standardCustomFieldFilter + userDefinedCustomFieldFilter;
	}

	/** Produces a field selector for all standard custom fields of the work item. */
	private static String createFieldSelectorsForStandardCustomFields(List<String> customFields) {
		if (customFields.isEmpty()) {
			return "";
		}
		return customFields.stream().collect(Collectors.joining("/*|", "|", "/*"));
	}

	/**
	 * Produces a field selector for all user-defined extensions with the given display names,
	 * selecting their display name and display value.
	 */
	private static String createFieldSelectorsForUserDefinedCustomFields(List<String> customFields) {
		if (customFields.isEmpty()) {
			return "";
		}
		// Example: names X and Y give "|allExtensions[displayName='X' or
		// displayName='Y']/(displayName|displayValue)".
		return customFields.stream()
				.collect(Collectors.joining("' or displayName='",
						// we escape the spaces in the field name with quotation marks
						"|allExtensions[displayName='", "']/(displayName|displayValue)"));
	}

	/**
	 * Produces a field selector for all work item links specified by link type.
	 *
	 * @param links The links to generate selectors for.
	 */
	private static String createLinkSelectors(List<String> links) {
		if (links.isEmpty()) {
			return "";
		}
		// All link names go into one auditableLinks predicate that is joined with OR.
		return links.stream()
				// name is for the field name, the other ones for the value of the item
				.collect(Collectors.joining("' or name='",
						"|auditableLinks[name='",
						"']/(name|sourceRef/referencedItem/itemId|targetRef/(uri|referencedItem/itemId|referenceType/literal))"));
	}

}
