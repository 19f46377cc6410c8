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
import java.util.stream.Collectors;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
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
import org.solmerio.engine.service.shared.XmlSerializationUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Connects to IBM RTC to fetch a list of modified work item or to fetch a
 * single work item's changelog history.
 */
public class RtcWorkItemApi implements AutoCloseable {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Duration after which we cancel requests to RTC. */
	private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(30);

	/**
	 * Number of work items that will be retrieved in each request to
	 * Reportable REST API.
	 */
	private static final int CHUNK_SIZE = 1000;

	/**
	 * The fields that will be retrieved from RTC. For a list of possible values,
	 * see the RTC Reportable REST API documentation.
	 * <p>
	 * All fields listed here are fields that are mapped to the Melnevo issue
	 * structure.
	 * <p>
	 * NOTE: The ordering in this list matches the ordering of the fields in
	 * {@link WorkItem}. Please keep that when adding further fields. This allows
	 * reusing POJOs for both the work item list and the work item history endpoint.
	 */
	private static final String FIELD_SELECTOR = "id|summary|@href|description|creationDate|modified|state/(name|group)"
			+ "|owner/name|creator/name|priority/name|severity/name|type/name|tags|teamArea/name";

	/** The base-URL to the RTC instance, e.g. https://rtc.example/ccm. */
	private final String baseUrl;

	/** The shared HttpClient instance. */
	private final CloseableHttpClient client;

	/** The cookie store used by {@link #client}. */
	private final BasicCookieStore cookieStore;

	/** The username to log in to RTC with. */
	private final String username;

	/** The password to log in to RTC with. */
	private final String password;

	/**
	 * Constructor.
	 *
	 * @param baseUrl  The base-URL to the RTC instance, e.g.
	 *                 https://rtc.example/ccm.
	 * @param username The username to log in to RTC with.
	 * @param password The password to log in to RTC with.
	 */
	public RtcWorkItemApi(String baseUrl, String username, String password) throws URISyntaxException {
		// The trailing slash is removed so that appended paths like "/rpt/repository/workitem" do
		// not get a double slash; the cookie store still uses the URI as passed in.
		this.baseUrl = StringUtils.stripSuffix(baseUrl, "/");
		cookieStore = CookiesHandler.getCookieStore(new URI(baseUrl), CollectionUtils.emptyList());
		// Every request shares one client and cookie store, so the session cookie from the login
		// is reused by later GETs.
		client = HttpClientUtils.createHttpClientBuilder(REQUEST_TIMEOUT.toMillis())
				.setDefaultCookieStore(cookieStore)
				.build();

		this.username = username;
		this.password = password;
	}

	/**
	 * Retrieves and parses the RTC work item history XML for the given work item ID.
	 *
	 * @param id                     ID of the work item for which to fetch the
	 *                               history XML
	 * @param customFieldsToQuery    the custom fields that should be queried from
	 *                               the Rest API
	 * @throws BugTrackerException if retrieval or parsing fails
	 */
	public WorkItem.History fetchWorkItemHistory(long id, List<String> customFieldsToQuery)
			throws BugTrackerException {
		URI uri = getWorkItemHistoryRequestUrl(id, customFieldsToQuery);
		String content;
		try {
			// true allows a single login and retry when the session is missing or has expired.
			content = executeGetRequest(uri, true);
		} catch (IOException e) {
			throw new BugTrackerException("Could not fetch history of work item " + id
					+ " from URL " + uri, e);
		}
		try {
			return parseWorkItemHistoryXml(content);
		} catch (IOException e) {
			throw new BugTrackerException(
					"Could not parse history XML of work item " + id
							+ ". Unparsable XML:\n" + content,
					e);
		}
	}

	/**
	 * Retrieves work items of given RTC projects modified since a given timestamp
	 * using the Reportable REST API.
	 */
	public List<WorkItem> fetchModifiedWorkItems(
			List<String> projectNames,
			long minimumModificationTimestamp,
			List<String> customFieldsToQuery,
			String additionalFieldFilter)
			throws BugTrackerException {
		URI uri = getWorkItemListRequestUrl(projectNames, minimumModificationTimestamp, customFieldsToQuery,
				additionalFieldFilter);

		List<WorkItem> workItems = new ArrayList<>();
		// Paging stops at the first empty or missing page; each non-empty page supplies the URI of
		// the next one through its href.
		while (true) {
			String content;
			try {
				content = executeGetRequest(uri, true);
			} catch (IOException e) {
				throw new BugTrackerException("Could not fetch list of modified work items since "
						+ minimumModificationTimestamp + " from URL " + uri, e);
			}
			try {
				WorkItem.PaginatedList list = parseWorkItemListXml(content);
				// A null list, a null item list or an empty item list all end paging normally
				// rather than raising an error.
				if (list != null && list.workItem != null && !list.workItem.isEmpty()) {
					workItems.addAll(list.workItem);

					try {
						uri = new URI(list.href);
					} catch (URISyntaxException e) {
						throw new BugTrackerException(
								"Follow-up URI returned by RTC/Jazz was invalid: " + list.href, e);
					}
				} else {
					break;
				}
			} catch (IOException e) {
				throw new BugTrackerException(
						"Could not parse work item list XML. Unparsable XML:\n" + content, e);
			}
		}
		return workItems;
	}

	/**
	 * Executes a GET request for the given URI and returns the response body (if
	 * the request was successful).
	 * <p>
	 * If the response indicates that a login is required, this client is
	 * authenticated if {@code authIfNecessary} is {@code true} and the request is
	 * retried (with {@code authIfNecessary = false}).
	 */
	private String executeGetRequest(URI uri, boolean authIfNecessary) throws ClientProtocolException, IOException {
		HttpGet request = new HttpGet(uri);

		RequestConfig requestConfig = RequestConfig.custom()
				// redirects should be very rare, only when the API URI was changed
				// but we want them enabled to properly handle them
				.setRedirectsEnabled(true)
				.build();
		request.setConfig(requestConfig);

		// Only the "login required" branch leaves the try block, so the response is closed before
		// the login is sent.
		try (CloseableHttpResponse response = client.execute(request)) {
			if (isSuccessfulResponse(response)) {
				String content = EntityUtils.toString(response.getEntity());
				return content;
			} else if (isLoginRequired(response) && authIfNecessary) {
				LOGGER.info("GET " + uri + " failed because we are not logged in. Logging in.");
			} else {
				String content = EntityUtils.toString(response.getEntity());
				throw new IOException(
						"GET " + uri + " failed: " + response.getStatusLine() + "\nResponse content: " + content);
			}
		}

		// The retry passes false, so a second auth failure throws an IOException instead of
		// recursing forever.
		sendLoginRequests();
		return executeGetRequest(uri, false);
	}

	private static boolean isSuccessfulResponse(CloseableHttpResponse response) {
		Header authRequiredHeader = response.getLastHeader("X-com-ibm-team-repository-web-auth-msg");
		// RTC can answer 200 with an auth-required header instead of data, so a 200 alone does not
		// count as success.
		return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK
				&& (authRequiredHeader == null || !authRequiredHeader.getValue().equals("authrequired"));
	}

	/**
	 * Some login methods return a redirect (302) others also return 2xx success. You
	 * can identify failed authentications on some methods by looking at the
	 * X-com-ibm-team-repository-web-auth-msg header.
	 */
	private static boolean isLoginRequired(CloseableHttpResponse response) {
		// A 302 on a data request is taken as a redirect to the login page, even though redirects
		// are enabled.
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY) {
			return true;
		}
		Header authRequiredHeader = response.getLastHeader("X-com-ibm-team-repository-web-auth-msg");
		return authRequiredHeader != null && authRequiredHeader.getValue().equals("authrequired");
	}

	/**
	 * Tests the connection and authentication.
	 *
	 * @throws BugTrackerException if the login fails
	 */
	public void forceLogin() throws BugTrackerException {
		try {
			sendLoginRequests();
		} catch (IOException e) {
			throw new BugTrackerException("Login failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Authenticates the HttpClient using a preliminary prelogin request to the
	 * Teamserver and the actual j_security_check POST request.
	 */
	private void sendLoginRequests() throws IOException {
		// The prelogin GET sets up the session cookies that the form POST to j_security_check
		// needs.
		String preloginUrl = baseUrl + "/authenticated/identity";
		String loginUrl = baseUrl + "/authenticated/j_security_check";

		HttpGet preloginRequest = new HttpGet(preloginUrl);
		RequestConfig requestConfig = RequestConfig.custom()
				.setRedirectsEnabled(true)
				.setRelativeRedirectsAllowed(true)
				.build();
		preloginRequest.setConfig(requestConfig);
		try {
			CloseableHttpResponse preloginResponse = client.execute(preloginRequest);
			// Only the cookies matter, so the response is closed at once without reading it.
			preloginResponse.close();
		} catch (IOException e) {
			// don't log failed prelogin as error. sometimes it throws, but the following login works
			LOGGER.warn("Prelogin request failed to " + preloginUrl + ". Continuing with login request anyways.", e);
		}

		HttpPost loginRequest = new HttpPost(loginUrl);

		List<NameValuePair> parameters = new ArrayList<>();
		parameters.add(new BasicNameValuePair("j_username", username));
		parameters.add(new BasicNameValuePair("j_password", password));

		loginRequest.setEntity(new UrlEncodedFormEntity(parameters));

		try (CloseableHttpResponse loginResponse = client.execute(loginRequest)) {
			int statusCode = loginResponse.getStatusLine().getStatusCode();
			// Both 200 and 302 count as success, because RTC may redirect after the form login.
			if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_MOVED_TEMPORARILY) {
				String content = EntityUtils.toString(loginResponse.getEntity());
				throw new IOException(
						"Login failed: " + loginResponse.getStatusLine() + "\nResponse content: "
								+ content);
			}
		}
	}

	/**
	 * Returns a URL to the work item history endpoint of the Reportable REST API
	 * for the work item with the given id.
	 */
	private URI getWorkItemHistoryRequestUrl(long id, List<String> customFieldsToQuery) {
		try {
			return new URIBuilder(baseUrl + "/rpt/repository/workitem")
					.addParameter("fields",
							"workitem/workItem[id=" + id + "]/itemHistory/" + createFieldSelectorClause(customFieldsToQuery))
					.build();
		} catch (URISyntaxException e) {
			throw new AssertionError("Programming error. Tried to build invalid URI", e);
		}
	}

	private URI getWorkItemListRequestUrl(List<String> projectNames, long minimumModificationTimestamp,
										  List<String> customFieldsToQuery
			, String additionalFieldFilter) {
		String projectFilter = "";
		// With an empty list no project filter is added, so the query covers work items of all
		// projects.
		if (!projectNames.isEmpty()) {
			// format list of project names
			// E.g.: " and (projectArea/name='ABC' or projectArea/name='DEF')"
			projectFilter = projectNames.stream()
					.collect(Collectors.joining("' or projectArea/name='", " and (projectArea/name='", "')"));
		}

		// additionalFieldFilter must be non-null here; a null value would throw a
		// NullPointerException.
		if (!additionalFieldFilter.isEmpty()) {
			additionalFieldFilter = " and (" + additionalFieldFilter + ")";
		}

		// The timestamp is given in epoch milliseconds and formatted in UTC, and the comparison is
		// strict (modified>).
		ZonedDateTime dateTime = Instant.ofEpochMilli(minimumModificationTimestamp).atZone(ZoneOffset.UTC);
		String formattedTimestamp = WorkItem.TIMESTAMP_FORMATTER.format(dateTime);
		try {
			return new URIBuilder(baseUrl + "/rpt/repository/workitem")
					.addParameter("fields",
							"workitem/workItem[modified>" + formattedTimestamp + projectFilter
									+ additionalFieldFilter + "]/" + createFieldSelectorClause(customFieldsToQuery))
					.addParameter("size", Integer.toString(CHUNK_SIZE)).build();
		} catch (URISyntaxException e) {
			throw new AssertionError("Programming error. Tried to build invalid URI", e);
		}
	}

	/**
	 * Parses a work item history XML document into a {@link WorkItem.History} POJO.
	 */
	/* package */ static WorkItem.History parseWorkItemHistoryXml(String xml) throws IOException {
		// The history XML is wrapped in an outer element; only the inner workItem is returned.
		return XmlSerializationUtils.deserializeFromXML(xml, WorkItem.History.Wrapper.class).workItem;
	}

	/** Parses a work item list XML document into a list of {@link WorkItem} POJOs. */
	/* package */ static WorkItem.PaginatedList parseWorkItemListXml(String xml) throws IOException {
		return XmlSerializationUtils.deserializeFromXML(xml, WorkItem.PaginatedList.class);
	}

	@Override
	public void close() throws IOException {
		client.close();
	}

	private static String createFieldSelectorClause(List<String> customFieldsToQuery) {
		// With no custom fields the allExtensions selector is left out entirely, so no empty
		// bracket filter is sent.
		if (customFieldsToQuery.isEmpty()) {
			return "(" + FIELD_SELECTOR + ")";
		}
		String filter = customFieldsToQuery.stream()
				.collect(Collectors.joining("' or displayName='", "displayName='", "'"));
		return "(" + FIELD_SELECTOR + "|allExtensions[" + filter + "]/(displayName|displayValue))";
	}
}
