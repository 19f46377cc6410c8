package com.melnevo.index.repository.git.gerrit;

import com.fasterxml.jackson.core.type.TypeReference;
import com.melnevo.core.rest.RestClientUtils;
import com.melnevo.index.repository.git.gerrit.data.ChangeInfo;
import com.melnevo.index.repository.git.gerrit.data.CommentInfo;
import com.melnevo.index.repository.git.gerrit.data.FileInfo;
import com.melnevo.index.repository.git.gerrit.data.ProjectInfo;
import com.melnevo.index.repository.git.gerrit.data.ReviewInput;
import com.melnevo.index.utils.RestClientBase;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateUtils;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

/** REST client for the Gerrit API. */
public class GerritRestClient extends RestClientBase {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final HttpLoggingInterceptor.Logger HTTP_REQUEST_LOGGER = LOGGER::debug;

	/** Customized media type (extended JSON) used in REST communication by Gerrit. */
	private static final String JSON_MEDIA_TYPE = "text/json";

	/** Prefix at the beginning of Gerrit's REST responses. */
	private static final String JSON_BUG_PREFIX = ")]}'\n";

	/** Gerrit REST conntroller used by endpoints using the object mapper. */
	private final IGerritRestApi gerritRestApi;

	/** Gerrit REST conntroller used by endpoints that need some custom deserialization logic. */
	private final IGerritRestApi gerritRestApiWithoutObjectMapper;

	/** Status code returned by Gerrit when a change for a review upload is not found. */
	private static final int GERRIT_CHANGE_NOT_FOUND = 404;

	/** The format used for date queries. */
	private static final DateTimeFormatter GERRIT_API_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS Z");

	/** Creates the client for the Gerrit API. */
	public GerritRestClient(String url, String userName, String password, List<String> cookieStringList, int readTimeoutSeconds, ERestClientAuthenticationMode authenticationMode) {
		super(url, userName, password);
		gerritRestApi = createGerritRestApi(cookieStringList, readTimeoutSeconds, authenticationMode);
		gerritRestApiWithoutObjectMapper = createGerritRestApiWithoutObjectMapper(cookieStringList, readTimeoutSeconds, authenticationMode);
	}

	/**
	 * Gets Gerrit projects as a Collection of ProjectInfo. To do so, a JSON string response is mapped to a Collection&lt;ProjectInfo&gt;.
	 */
	public Collection<ProjectInfo> getProjects() throws ConnectorValidationException {
		try {
			// This uses the API without the Jackson converter, so the raw body can be checked as
			// JSON before it is mapped. An HTML login page, for example, then produces a readable
			// error instead of a parse failure.
			Response<ResponseBody> response = gerritRestApiWithoutObjectMapper.getProjects().execute();
			if (!response.isSuccessful()) {
				throw new ConnectorValidationException("Could not connect to review API! HTTP Status Code " + response.code());
			}

			// The body is assumed non-null on a successful response.
			String body = response.body().string();
			if (!JsonUtils.isValidJson(body)) {
				throw new ConnectorValidationException(
						"Could not connect to review API! " + "The following response was returned trying to fetch all projects:\n" + body);
			}

			// Gerrit returns projects as an object keyed by project name. Only the values are
			// kept.
			Map<String, ProjectInfo> projects = JsonUtils.deserializeFromJson(body, new TypeReference<Map<String, ProjectInfo>>() {
			});
			return projects.values();
		} catch (SolmeRioException | IOException e) {
			throw new ConnectorValidationException(e);
		}
	}

	/** Gets the list of open changes for a project. */
	public List<ChangeInfo> getOpenChanges(String projectId) throws ServiceCallException {
		return fetchWithPaging(pagingOffset -> getOpenChangesWithPaging(projectId, pagingOffset));
	}

	/**
	 * Gets the list of open changes for a project that start at start number (helpful for paging through a collection of
	 * changes).
	 */
	private List<ChangeInfo> getOpenChangesWithPaging(String projectId, int pagingOffset) throws ServiceCallException {
		// CURRENT_REVISION asks Gerrit to include the current revision of each change. The offset
		// is the number of changes already fetched.
		return RestClientUtils.execute(
				gerritRestApi.queryChanges("status:open project:" + projectId, "CURRENT_REVISION", pagingOffset));
	}

	/**
	 * Fetch all open changes after the given date.
	 */
	public List<ChangeInfo> getOpenChangesAfter(String projectId, long startTimestamp) throws ServiceCallException {
		ZonedDateTime date = DateUtils.createZonedDateTimeForTimestamp(startTimestamp);
		return fetchWithPaging(pagingOffset -> getOpenChangesAfterWithOffset(projectId, date, pagingOffset));
	}

	/**
	 * Helper method to query consecutive pages from gerrit repeatedly, until no more changes are returned.
	 */
	private static List<ChangeInfo> fetchWithPaging(
			CollectionUtils.FunctionWithException<Integer, List<ChangeInfo>, ServiceCallException> toFetch)
			throws ServiceCallException {
		ArrayList<ChangeInfo> results = new ArrayList<>();

		boolean fetchAgain = false;
		do {
			// Keep fetching while the last returned change signals that more changes are available.
			List<ChangeInfo> page = toFetch.apply(results.size());
			results.addAll(page);
			// The next page starts at the number of results collected so far. Paging continues
			// only while the last change of the most recent page has moreChanges set. An empty
			// page ends the loop.
			fetchAgain = !page.isEmpty() && CollectionUtils.getLast(page).moreChanges;
		} while (fetchAgain);

		return results;
	}

	/**
	 * Gets detailed information about the files changed for one revision of a Gerrit change. To do so, a JSON string
	 * response is mapped to a Gerrit FileInfo object.
	 */
	public Map<String, FileInfo> getChangedFiles(String changeId, String commitHash) throws ServiceCallException {
		return RestClientUtils.execute(gerritRestApi.getChangedFiles(changeId, commitHash));
	}

	/** Gets the list of open changes for a project that started after a given date. */
	private List<ChangeInfo> getOpenChangesAfterWithOffset(String projectId, ZonedDateTime startDate, int pagingOffset) throws ServiceCallException {
		return RestClientUtils.execute(
				gerritRestApi.queryChanges("status:open project:" + projectId + " after:\"" + encodeDateAsUrl(GERRIT_API_DATE_FORMAT.format(startDate)) + "\"",
						"CURRENT_REVISION", pagingOffset));
	}

	/**
	 * Gets a list of changes for a project between the given dates. Applies paging and ensures that all responses are
	 * collected, if more than one page is retrieved.
	 */
	public List<ChangeInfo> getChangesBetween(String projectId, long startTimestamp, long endTimestamp) throws ServiceCallException {
		ZonedDateTime startDate = DateUtils.createZonedDateTimeForTimestamp(startTimestamp);
		ZonedDateTime endDate = DateUtils.createZonedDateTimeForTimestamp(endTimestamp);
		return fetchWithPaging(pagingOffset -> getChangesBetweenWithOffset(projectId, startDate, endDate, pagingOffset));
	}

	/** Gets the list of changes for a project between the given dates that start at start number (helpful for paging through a collection of changes). */
	private List<ChangeInfo> getChangesBetweenWithOffset(String projectId, ZonedDateTime startDate, ZonedDateTime endDate, int startNumber)
			throws ServiceCallException {
		DateTimeFormatter apiFormat = GERRIT_API_DATE_FORMAT;
		String formattedStartDate = encodeDateAsUrl(apiFormat.format(startDate));
		String formattedEndDate = encodeDateAsUrl(apiFormat.format(endDate));
		return RestClientUtils.execute(
				gerritRestApi.queryChanges("project:" + projectId + " after:\"" + formattedStartDate + "\" before:\"" + formattedEndDate + "\"",
						"CURRENT_REVISION", startNumber));
	}

	/**
	 * Encodes a date so that it can be placed between quotes in an URL but still understandable by gerrit
	 */
	private static String encodeDateAsUrl(String date) {
		// Only "+" is escaped, because it would otherwise be read as a space in the query. For
		// example, "2020-01-01 10:00:00.000 +0100" keeps its spaces but becomes "%2B0100".
		return date
				// encode the plus sign of the timezone offset
				.replace("+", "%2B");
	}

	/**
	 * Uploads a review to Gerrit. If the change mentioned in the review doesn't exist anymore on Gerrit, then we don't
	 * throw an exception.
	 */
	public void uploadReview(String changeId, String commitHash, ReviewInput reviewInput) throws ServiceCallException {
		try {
			RestClientUtils.execute(gerritRestApi.uploadReview(changeId, commitHash, reviewInput));
		} catch (ServiceCallException exception) {
			// A 404 means the change cannot be found. It is logged as a warning and swallowed,
			// while every other status is rethrown.
			if (exception.getStatusCode() == GERRIT_CHANGE_NOT_FOUND) {
				LOGGER.warn(
						"Could not upload review to Gerrit for commit " + commitHash + ". Probably change " + changeId + " is a draft.\n" + exception
								.getMessage());
			} else {
				throw exception;
			}
		}
	}

	/** Creates a Retrofit instance. */
	private IGerritRestApi createGerritRestApi(List<String> cookieStringList, int readTimeoutSeconds, ERestClientAuthenticationMode authenticationMode) {
		HttpLoggingInterceptor logging = new HttpLoggingInterceptor(HTTP_REQUEST_LOGGER);
		// BASIC logs only the request and response lines, at debug level through
		// HTTP_REQUEST_LOGGER.
		logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
		OkHttpClient client = RestClientUtils
				.createHttpClientWithCookies(url, userName, password, cookieStringList, readTimeoutSeconds, authenticationMode,
						new Interceptor[] { logging, GerritRestClient::jsonBugfixInterceptor });
		Retrofit retrofit = new Retrofit.Builder().baseUrl(url).client(client).addConverterFactory(JacksonConverterFactory.create(JsonUtils.getObjectMapper()))
				.build();
		return retrofit.create(IGerritRestApi.class);
	}

	/** Removes the JSON thingy at the start of the response. */
	private static okhttp3.Response jsonBugfixInterceptor(Interceptor.Chain chain) throws IOException {
		okhttp3.Response response = chain.proceed(chain.request());
		// Reading the body consumes it, so a new body must be built for downstream converters. The
		// whole response is held in memory as a string.
		String body = response.body().string();
		// Gerrit prefixes JSON responses with JSON_BUG_PREFIX. It is stripped only when present,
		// so plain bodies pass through unchanged.
		if (body.startsWith(JSON_BUG_PREFIX)) {
			body = body.substring(JSON_BUG_PREFIX.length());
		}
		// Every response is rebuilt with the "text/json" media type, whatever type the server
		// sent.
		return response.newBuilder().body(ResponseBody.create(MediaType.parse(JSON_MEDIA_TYPE), body)).build();
	}

	/** Creates a Retrofit instance without object mapper. */
	private IGerritRestApi createGerritRestApiWithoutObjectMapper(List<String> cookieStringList, int readTimeoutSeconds,
			ERestClientAuthenticationMode authenticationMode) {
		OkHttpClient client = RestClientUtils.createHttpClientWithCookies(url, userName, password, cookieStringList, readTimeoutSeconds,
				authenticationMode, new Interceptor[] { GerritRestClient::jsonBugfixInterceptor });
		Retrofit retrofit = new Retrofit.Builder().baseUrl(url).client(client).build();
		return retrofit.create(IGerritRestApi.class);
	}

	/** Gets detailed information about a Gerrit change. */
	public ChangeInfo getChangeDetails(String changeId) throws ServiceCallException {
		return RestClientUtils.execute(gerritRestApi.getChangeDetail(changeId));
	}

	/** Downloads all existing comments of a change (for each file and revision). */
	public Map<String, List<CommentInfo>> getChangeComments(String changeId) throws ServiceCallException {
		return RestClientUtils.execute(gerritRestApi.getChangeComments(changeId));
	}
}
