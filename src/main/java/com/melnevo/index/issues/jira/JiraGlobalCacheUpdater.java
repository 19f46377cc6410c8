package com.melnevo.index.issues.jira;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.common.annotations.VisibleForTesting;
import com.melnevo.core.rest.HttpClientUtils;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.jira.client.JiraClient;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DurationUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Contains the logic to periodically update the cached issue content of a Jira server for a configuration.
 */
public class JiraGlobalCacheUpdater {

	/** Number of threads to perform Jira queries. */
	private static final Integer NUMBER_OF_QUERY_THREADS = Integer.getInteger("com.melnevo.jira.threads", 2);

	/** Timeout in minutes for each thread to retrieve its content. */
	private static final int THREAD_TIMEOUT_IN_MINUTES = 120;

	/** Timeout of a single retrieval request. See also {@link #THREAD_TIMEOUT_IN_MINUTES}. */
	private static final long RETRIEVAL_TIMEOUT_MILLIS = Duration.ofMinutes(5).toMillis();

	/**
	 * Maximum number of issues per request.
	 */
	private static final Integer ISSUE_CHUNK_SIZE = 100;

	/**
	 * What to append to the base path to get the full issue search URL
	 */
	private static final String SEARCH_PATH = "rest/api/2/search";

	private static final Logger LOGGER = LogManager.getLogger();

	private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

	private final JiraConnectionConfiguration configuration;

	private final long pollingIntervalSeconds;

	private final JiraGlobalCacheIndex index;

	public JiraGlobalCacheUpdater(JiraConnectionConfiguration configuration,
			long pollingIntervalSeconds, JiraGlobalCacheIndex index) {
		this.configuration = configuration;
		this.pollingIntervalSeconds = pollingIntervalSeconds;
		this.index = index;
	}

	/** Performs a possibly needed cache update for the given configuration. */
	public void updateCacheDataIfNeeded() throws StorageException, BugTrackerException {
		long lastGlobalUpdateTimestamp = index.getLastUpdateTimestamp(configuration.getConfigurationId());
		// The up-to-date check runs once without the lock so callers in the same polling interval
		// return cheaply, and again under the lock because another job may have finished an update
		// while this one waited.
		if (isGlobalDataUpToDate(lastGlobalUpdateTimestamp)) {
			return;
		}

		Lock lock = index.obtainCacheUpdateLock();
		lock.lock();
		try {
			lastGlobalUpdateTimestamp = index.getLastUpdateTimestamp(configuration.getConfigurationId());
			if (isGlobalDataUpToDate(lastGlobalUpdateTimestamp)) {
				return;
			}

			// The time is taken before retrieval starts, so issues changed during a long update
			// are picked up again by the next update instead of being missed.
			long currentTime = Instant.now().toEpochMilli();
			performCacheUpdate(lastGlobalUpdateTimestamp);

			// The timestamp is only stored when retrieval succeeded; on an exception the next call
			// repeats the update from the old timestamp.
			index.setLastUpdateTimestamp(configuration.getConfigurationId(), currentTime);
		} finally {
			lock.unlock();
		}
	}

	/** Returns whether the cache data has already been updated in this polling interval. */
	private boolean isGlobalDataUpToDate(long lastGlobalUpdateTimestamp) {
		if (lastGlobalUpdateTimestamp == -1) {
			return false;
		}
		long currentPollingIntervalMillis = Instant.now().toEpochMilli() - lastGlobalUpdateTimestamp;

		// Example: with a 600 second interval, an update 599 999 ms ago counts as current and one
		// 600 000 ms ago does not.
		return currentPollingIntervalMillis < pollingIntervalSeconds * 1000;
	}

	/**
	 * Retrieves and stores the issues of the Jira projects that changed since the given timestamp.
	 */
	private void performCacheUpdate(long lastScanTimestamp) throws BugTrackerException {

		Set<String> projects = getStillExistingProjects();
		if (projects.isEmpty() && !configuration.getProjects().isEmpty()) {
			LOGGER.warn("None of the configured Jira projects are present on the Jira server");
			return;
		}

		int totalIssues = getTotalIssues(lastScanTimestamp, projects);

		LOGGER.info("Issues to retrieve: " + totalIssues);

		if (totalIssues == 0) {
			LOGGER.info("Nothing to do");
			return;
		}

		// A new pool is created per update and shut down in finally, so no threads remain after an
		// update or a failure.
		ExecutorService executor = Executors.newFixedThreadPool(NUMBER_OF_QUERY_THREADS);
		try {
			List<Future<Throwable>> retrievedIssueFutures = createAndStartRetrieverCallables(executor,
					lastScanTimestamp, totalIssues, projects);

			for (Future<Throwable> future : retrievedIssueFutures) {
				// Each future may wait up to the thread timeout on its own, so the whole update
				// can take longer than a single timeout when there are several chunks.
				Throwable throwable = future.get(THREAD_TIMEOUT_IN_MINUTES, TimeUnit.MINUTES);
				if (throwable != null) {
					// The first failed chunk aborts the update, and the last update timestamp then
					// stays unchanged.
					throw new BugTrackerException(throwable.getMessage(), throwable);
				}
			}
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			throw new BugTrackerException("Error during issue retrieval", e);
		} finally {
			executor.shutdown();
		}
	}

	/**
	 * Retrieves project information again and tries to gracefully handle project names that have been deleted in Jira.
	 * <p>
	 * Allows projects to either be configured using their project name or their key.
	 */
	private Set<String> getStillExistingProjects() throws BugTrackerException {
		Map<String, String> projectNamesByJiraKey = JiraClient.getProjectNamesByKey(configuration.getUrl(),
				configuration.getUsername(), configuration.getPassword(), configuration.getCookieStringList());

		Set<String> projectNames = new HashSet<>(projectNamesByJiraKey.values());
		// A configured project is present if it matches either a Jira key or a project name; only
		// the others are reported as missing.
		HashSet<String> missingProjects =
				CollectionUtils
						.differenceSet(configuration.getProjects(), projectNames, projectNamesByJiraKey.keySet());
		if (!missingProjects.isEmpty()) {
			LOGGER.warn(() -> "Some Jira projects are no longer present on the Jira server: " + StringUtils
					.concat(missingProjects, ", "));
		}

		// If no configured project still exists, the set is empty and the query then has no
		// project restriction.
		return CollectionUtils.filterToSet(configuration.getProjects(),
				projectKeyOrName -> projectNamesByJiraKey.containsKey(projectKeyOrName) ||
						projectNames.contains(projectKeyOrName));
	}

	/** Returns the total number of issues for all the projects that need updating. */
	private Integer getTotalIssues(long lastScanTimestamp, Set<String> projects) throws BugTrackerException {
		try (CloseableHttpClient httpclient = HttpClientUtils
				.createHttpClientBuilder(DurationUtils.ONE_MINUTE.toMillis()).build()) {
			HttpClientContext context = getContext();
			URIBuilder builder = getURIBuilder(lastScanTimestamp, projects, configuration.getIssueTypes());
			String json = JiraClient.getTotalIssuesJson(configuration.getUrl(), httpclient, context, builder);
			return extractTotalIssuesFromJson(json);
		} catch (IOException | URISyntaxException e) {
			throw new BugTrackerException("Error during retrieval of issue count", e);
		}
	}

	/**
	 * Extract the number of issues available in the given json.
	 */
	@VisibleForTesting
	/* package */ static int extractTotalIssuesFromJson(String json) throws BugTrackerException {
		JsonNode jsonNode = JiraIssueParser.parseJson(json);
		JsonNode totalIssuesElement = jsonNode.get("total");
		if (totalIssuesElement == null) {
			throw new BugTrackerException("No information about totals found in returned json (truncated): " +
					StringUtils.truncateWithThreeDots(json, 50));
		}

		// A missing "total" is an error, but a non-numeric value gives 0 through asInt, which ends
		// the update with nothing to do.
		return totalIssuesElement.asInt();
	}


	/** Creates the HTTP client context for the configured Jira connection. */
	private HttpClientContext getContext() throws URISyntaxException {
		return HttpClientUtils
				.getContext(configuration.getUrl(), configuration.getUsername(), configuration.getPassword(),
						configuration.getCookieStringList());
	}

	/**
	 * Builds a URIBuilder for the search path and query params corresponding to the passed timestamp.
	 *
	 * @param projects the projects to query.
	 */
	private URIBuilder getURIBuilder(long lastScanTimestamp, Set<String> projects, Collection<String> issueTypes)
			throws URISyntaxException {

		List<String> fields = new ArrayList<>();
		fields.addAll(CustomJiraField.getFieldIds(configuration.getResolvedCustomJiraFields()));
		fields.addAll(JiraIssueParser.FIELDS);

		URIBuilder builder = new URIBuilder(configuration.getUrl());
		builder.setPath(builder.getPath() + SEARCH_PATH)
				.setParameter("jql", createIssueQueryString(projects, lastScanTimestamp,
						(DateFormat) dateFormat.clone(), issueTypes))
				.setParameter("fields", StringUtils.concat(fields, ","));
		return builder;
	}

	/**
	 * Compose query string for querying Jira's REST API.
	 */
	@VisibleForTesting
	/* package */ static String createIssueQueryString(Set<String> projects, long lastScanTimestamp,
			DateFormat dateFormat, Collection<String> issueTypes) {
		StringBuilder jqlQuery = new StringBuilder();

		String projectQuery = projects.stream().map(project -> "project = '" + escapeJqlString(project) + "'")
				.collect(Collectors.joining(" OR "));
		// With no projects the project clause is left out, so the query does not begin with empty
		// parentheses.
		if (!StringUtils.isEmpty(projectQuery)) {
			jqlQuery.append('(').append(projectQuery).append(')');
		}

		if (issueTypes != null && !issueTypes.isEmpty()) {
			String issueTypeNameQuery = issueTypes.stream().map(issueType -> "'" + escapeJqlString(issueType) + "'")
					.collect(Collectors.joining(","));
			appendAndIfNonEmpty(jqlQuery);
			jqlQuery.append("issueType in (").append(issueTypeNameQuery).append(")");
		}

		// A timestamp of -1 means no earlier scan, so there is no date restriction and everything
		// is retrieved.
		if (lastScanTimestamp > -1) {
			appendAndIfNonEmpty(jqlQuery);

			// Only the day is used, so issues updated earlier on that day are retrieved again.
			String formattedDate = dateFormat.format(new Date(lastScanTimestamp));

			jqlQuery.append("updated >= ");
			jqlQuery.append(formattedDate);
		}
		return jqlQuery.toString();
	}

	/** Escapes backslashes and single quotes for use inside a single-quoted JQL string. */
	private static String escapeJqlString(String value) {
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	private static void appendAndIfNonEmpty(StringBuilder jqlQuery) {
		if (jqlQuery.length() > 0) {
			jqlQuery.append(" AND ");
		}
	}

	private List<Future<Throwable>> createAndStartRetrieverCallables(
			ExecutorService executor, long lastScanTimestamp, int totalIssues, Set<String> projects) {
		List<Future<Throwable>> futures = new ArrayList<>();

		// Example: 250 issues with chunk size 100 give the ranges 0-100, 100-200 and 200-250.
		for (int start = 0; start < totalIssues; start += ISSUE_CHUNK_SIZE) {
			int finalStartCopy = start;
			int end = Math.min(start + ISSUE_CHUNK_SIZE, totalIssues);
			// Each task builds its own URIBuilder, because retrieveAndStoreIssues sets parameters
			// on it and a shared builder would be changed by several threads at once.
			futures.add(executor.submit(() -> retrieveAndStoreIssues(finalStartCopy, end,
					getURIBuilder(lastScanTimestamp, projects, configuration.getIssueTypes()))));
		}

		return futures;
	}

	/**
	 * Queries the given range of issues from Jira and stores them in the index. Returns the error that occurred or
	 * null on success.
	 */
	private Throwable retrieveAndStoreIssues(int issueStartIndex, int issueEndIndex, URIBuilder builder) {
		try (CloseableHttpClient httpclient = HttpClientUtils.createHttpClientBuilder(RETRIEVAL_TIMEOUT_MILLIS)
				.build()) {
			builder.setParameter("startAt", Integer.toString(issueStartIndex));
			builder.setParameter("maxResults", Integer.toString(issueEndIndex - issueStartIndex));
			builder.setParameter("expand", "changelog");

			String json = JiraClient.fetchAndParseIssuesJson(httpclient, getContext(), builder.build());
			index.updateIssueData(configuration.getConfigurationId(), splitJsonToIssues(json),
					Instant.now().toEpochMilli());
		} catch (Throwable t) {
			return t;
		}

		return null;
	}

	/** Splits the given json into individual issues Map of issue key to issue json content. */
	@VisibleForTesting
	/* package */ static PairList<String, String> splitJsonToIssues(String json) throws BugTrackerException {
		JsonNode jsonNode = JiraIssueParser.parseJson(json);
		List<JsonNode> issuesJsonNodes = convertToJsonNodes((ArrayNode) jsonNode.get("issues"));

		PairList<String, String> issueKeyToJson = new PairList<>();
		for (JsonNode issueNode : issuesJsonNodes) {
			JsonNode key = issueNode.get("key");
			// Issues without a key cannot be stored under an issue key, so they are skipped and
			// the rest of the chunk is kept.
			if (key == null) {
				LOGGER.warn("Ignoring malformed Jira ticket JSON without key field: " +
						StringUtils.truncateWithThreeDots(json, 50));
				continue;
			}
			String id = key.asText();
			issueKeyToJson.add(id, issueNode.toString());
		}
		return issueKeyToJson;
	}

	private static List<JsonNode> convertToJsonNodes(ArrayNode issuesArray) {
		List<JsonNode> issuesJsonNodes = new ArrayList<>();
		for (int i = 0; i < issuesArray.size(); i++) {
			JsonNode jiraIssue = issuesArray.get(i);
			if (!jiraIssue.isObject()) {
				LOGGER.warn("Expected json object but found " + jiraIssue + ". Ignoring this issue.");
				continue;
			}

			issuesJsonNodes.add(jiraIssue);
		}
		return issuesJsonNodes;
	}

}
