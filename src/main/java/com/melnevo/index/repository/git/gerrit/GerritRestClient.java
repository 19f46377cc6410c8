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
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.index.shared.InteractionLogMessage;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateUtils;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

/** Client to interact with a Gerrit instance using the Gerrit REST API. */
public class GerritRestClient extends RestClientBase {

	/** The logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The HTTP request logger */
	private static final HttpLoggingInterceptor.Logger HTTP_REQUEST_LOGGER = LOGGER::debug;

	/**
	 * Media type given to the rewritten response body after the prefix is stripped.
	 */
	private static final String JSON_MEDIA_TYPE = "text/json";
	/**
	 * Gerrit puts this prefix in front of its JSON responses. It must be removed before any JSON
	 * parsing.
	 */
	private static final String JSON_BUG_PREFIX = ")]}'\n";

	/** The Retrofit interface to access the Gerrit REST API. */
	private final IGerritRestApi gerritRestApi;

	/**
	 * Returns raw bodies, so getProjects can check the body is valid JSON and show the server's
	 * text when it is not.
	 */
	private final IGerritRestApi gerritRestApiWithoutObjectMapper;

	/** HTTP error code to in case a requested resource was not found */
	private static final int GERRIT_CHANGE_NOT_FOUND = 404;

	/** The date format used to communicate with the Gerrit API. */
	private static final DateTimeFormatter GERRIT_API_DATE_FORMAT =
			DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS Z");

	/**
	 * Creates a new Gerrit client.
	 *
	 * @param cookieStringList The cookie list in the format:
	 *                         (&lt;fully-qualified-domain-name&gt;:)?&lt;cookie-name&gt;=&lt;cookie-value&gt;
	 */
	public GerritRestClient(String url, String userName, String password, List<String> cookieStringList,
							int readTimeoutSeconds, ERestClientAuthenticationMode authenticationMode) {
		super(url, userName, password);
		gerritRestApi = createGerritRestApi(cookieStringList, readTimeoutSeconds, authenticationMode);
		gerritRestApiWithoutObjectMapper = createGerritRestApiWithoutObjectMapper(cookieStringList, readTimeoutSeconds,
				authenticationMode);
	}

	/** Returns a list of all available projects. */
	public Collection<ProjectInfo> getProjects() throws ConnectorValidationException {
		try {
			// A non-2xx status, a body that is not JSON, or a failure to parse all become
			// ConnectorValidationException, so validation reports the cause.
			Response<ResponseBody> response = gerritRestApiWithoutObjectMapper.getProjects().execute();
			if (!response.isSuccessful()) {
				throw new ConnectorValidationException("Could not connect to review API! HTTP Status Code " + response.code());
			}
			String body = response.body().string();
			if (!JsonUtils.isValidJson(body)) {
				throw new ConnectorValidationException(
						"Could not connect to review API! The following response was returned trying to"
								+ " " + "fetch" + " " + "all" + " projects:\n" + body);
			}
			Map<String, ProjectInfo> projects =
					JsonUtils.deserializeFromJson(body, new TypeReference<Map<String, ProjectInfo>>() {
					});
			// The map keys are dropped. Callers match on ProjectInfo.id instead.
			return projects.values();
		} catch (SolmeRioException | IOException e) {
			throw new ConnectorValidationException(e);
		}
	}

	/** Returns a list of all open changes. */
	public List<ChangeInfo> getOpenChanges(String projectId) throws ServiceCallException {
		return fetchWithPaging((pagingOffset) -> getOpenChangesWithPaging(projectId, pagingOffset));
	}

	private List<ChangeInfo> getOpenChangesWithPaging(String projectId, int pagingOffset) throws ServiceCallException {
		return RestClientUtils.execute(gerritRestApi.queryChanges("status:open project:" + projectId, "ALL_REVISIONS", pagingOffset));
	}

	/**
	 * Returns a summary of all open changes starting after the given start timestamp. The returned list
	 * is not limited in size and therefore might be large.
	 */
	public List<ChangeInfo> getOpenChangesAfter(String projectId, long startTimestamp) throws ServiceCallException {
		ZonedDateTime date = DateUtils.createZonedDateTimeForTimestamp(startTimestamp);
		return fetchWithPaging(pagingOffset -> getOpenChangesAfterWithOffset(projectId, date, pagingOffset));
	}

	/**
	 * The offset is the number of results gathered so far. For example, pages of 500 and then 120
	 * ask for offsets 0, 500 and 620. Fetching stops when a page comes back empty or its last
	 * entry has moreChanges false. An empty first page ends the loop immediately.
	 */
	private static List<ChangeInfo> fetchWithPaging(CollectionUtils.FunctionWithException<Integer,
			List<ChangeInfo>, ServiceCallException> toFetch) throws ServiceCallException {
		ArrayList<ChangeInfo> results = new ArrayList<>();
		boolean fetchAgain = false;
		do {
			List<ChangeInfo> page = toFetch.apply(results.size());
			results.addAll(page);
			// Only the last entry of the most recent page is checked. An empty page ends the loop.
			fetchAgain = !page.isEmpty() && CollectionUtils.getLast(page).moreChanges;
		} while (fetchAgain);
		return results;
	}

	/**
	 * Returns a map from file paths to details regarding all files that have been changed in the given
	 * patch set.
	 *
	 * @param changeId   The identifier of the change request
	 * @param commitHash The name of the revision/commit.
	 * @return A map with key {@link String} (file path) and value {@link FileInfo}
	 */
	public Map<String, FileInfo> getChangedFiles(String changeId,
												 String commitHash) throws ServiceCallException {
		return RestClientUtils.execute(gerritRestApi.getChangedFiles(changeId, commitHash));
	}

	private List<ChangeInfo> getOpenChangesAfterWithOffset(String projectId, ZonedDateTime startDate, int pagingOffset)
			throws ServiceCallException {
		return RestClientUtils.execute(gerritRestApi.queryChanges("status:open project:" + projectId + " after:\"" + encodeDateAsUrl(GERRIT_API_DATE_FORMAT.format(startDate)) + "\""
						, "CURRENT_REVISION", pagingOffset));
	}

	/**
	 * Returns a list of all changes starting after the given start timestamp and before the given
	 * end timestamp. The returned list is not limited in size and therefore might be large.
	 */
	public List<ChangeInfo> getChangesBetween(String projectId, long startTimestamp, long endTimestamp)
			throws ServiceCallException {
		ZonedDateTime startDate = DateUtils.createZonedDateTimeForTimestamp(startTimestamp);
		ZonedDateTime endDate = DateUtils.createZonedDateTimeForTimestamp(endTimestamp);
		return fetchWithPaging(pagingOffset -> getChangesBetweenWithOffset(projectId, startDate, endDate,
				pagingOffset));
	}

	private List<ChangeInfo> getChangesBetweenWithOffset(String projectId, ZonedDateTime startDate,
														 ZonedDateTime endDate, int startNumber)
			throws ServiceCallException {
		DateTimeFormatter apiFormat = GERRIT_API_DATE_FORMAT;

		//Escape + for urls or gerrit will convert it to whitespace which breaks the query
		String formattedStartDate = encodeDateAsUrl(apiFormat.format(startDate));
		String formattedEndDate = encodeDateAsUrl(apiFormat.format(endDate));

		// No status filter is used, so changes in any state within the date range are returned,
		// together with all revisions.
		return RestClientUtils.execute(gerritRestApi.queryChanges(
						"project:" + projectId + " after:\"" + formattedStartDate + "\"" + " before:\"" + formattedEndDate + "\"",
						"ALL_REVISIONS",
						startNumber));
	}

	private static String encodeDateAsUrl(String date) {
		return date.replace("+", "%2B");
	}

	/** Uploads a review for the given change and commit. */
	public void uploadReview(String changeId, String commitHash,
							 ReviewInput reviewInput) throws ServiceCallException {
		try {
			RestClientUtils.execute(gerritRestApi.uploadReview(changeId, commitHash, reviewInput));
			LOGGER.info(LoggingUtils.INTERACTION, new InteractionLogMessage("Uploaded review: " +
					reviewInput.getMessage(), url, changeId + "/" + commitHash));
		} catch (ServiceCallException e) {
			// A 404 is only logged and the upload is skipped. Any other error is passed on to the
			// caller.
			if (e.getStatusCode() == GERRIT_CHANGE_NOT_FOUND) {
				LOGGER.warn(LoggingUtils.INTERACTION, "Could not upload review to Gerrit for commit " + commitHash +
						". Probably change " + changeId + " is a draft.\n" + e.getMessage());
			} else {
				throw e;
			}
		}
	}

	/** Creates a Retrofit instance for the Gerrit REST Api. */
	private IGerritRestApi createGerritRestApi(List<String> cookieStringList,
											   int readTimeoutSeconds, ERestClientAuthenticationMode authenticationMode) {
		HttpLoggingInterceptor logging = new HttpLoggingInterceptor(HTTP_REQUEST_LOGGER);
		// BASIC logs only the request line and response status, not bodies, at debug level.
		logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

		OkHttpClient client = RestClientUtils.createHttpClientWithCookies(url, userName, password,
				cookieStringList, readTimeoutSeconds, authenticationMode,
				logging, GerritRestClient::jsonBugfixInterceptor);

		Retrofit retrofit = new Retrofit.Builder().baseUrl(url).client(client).addConverterFactory(
				JacksonConverterFactory.create(JsonUtils.getObjectMapper())).build();
		return retrofit.create(IGerritRestApi.class);
	}

	/** Strips the JSON prefix Gerrit puts in front of its responses. */
	private static okhttp3.Response jsonBugfixInterceptor(Interceptor.Chain chain) throws IOException {
		// The whole body is read into memory and replaced. The response status and headers are
		// kept.
		okhttp3.Response response = chain.proceed(chain.request());
		String body = response.body().string();
		// Bodies without the prefix pass through unchanged, so error pages are not altered.
		if (body.startsWith(JSON_BUG_PREFIX)) {
			body = body.substring(JSON_BUG_PREFIX.length());
		}

		return response.newBuilder().body(ResponseBody.create(body, MediaType.parse(JSON_MEDIA_TYPE))).build();
	}

	private IGerritRestApi createGerritRestApiWithoutObjectMapper(List<String> cookieStringList,
																  int readTimeoutSeconds, ERestClientAuthenticationMode authenticationMode) {
		OkHttpClient client = RestClientUtils.createHttpClientWithCookies(url, userName, password,
				cookieStringList, readTimeoutSeconds, authenticationMode,
				GerritRestClient::jsonBugfixInterceptor);

		// No converter is registered here, so calls through this instance must use ResponseBody.
		Retrofit retrofit = new Retrofit.Builder().baseUrl(url).client(client).build();
		return retrofit.create(IGerritRestApi.class);
	}

	/** Returns change details for the given Gerrit change. */
	public ChangeInfo getChangeDetails(String changeId) throws ServiceCallException {
		return RestClientUtils.execute(gerritRestApi.getChangeDetail(changeId));
	}

	/** Retrieves Gerrit Comments for a change Gerrit */
	public Map<String, List<CommentInfo>> getChangeComments(String changeId) throws ServiceCallException {
		return RestClientUtils.execute(gerritRestApi.getChangeComments(changeId));
	}
}
