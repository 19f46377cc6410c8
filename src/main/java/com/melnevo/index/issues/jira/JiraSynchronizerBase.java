package com.melnevo.index.issues.jira;

import com.melnevo.core.rest.HttpClientUtils;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;
import com.melnevo.index.issues.jira.client.JiraClient;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Java base class for import steps retrieving the list of issues from Jira.
 */
public abstract class JiraSynchronizerBase<T extends MelnevoIssue> extends IssueTrackerSynchronizerBase<T> {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The cookies. Optional parameter. A list. Any number is ok.
	 */
	@StepParameter(value = "cookies", optional = true)
	private final List<String> cookieStringList = new ArrayList<String>();

	/** Optional parameter to retrieve only issues of certain types from the server */
	public static final String ISSUE_TYPES_PARAMETER_NAME = "issue-types-name";

	/** Optional parameter to retrieve only issues of certain types from the server */
	@StepParameter(value = ISSUE_TYPES_PARAMETER_NAME, optional = true)
	private PairList<String, String> issueTypes = new PairList<>();

	/**
	 * The number of parallel queries used to retrieve Jira items.
	 */
	private static final Integer NUMBER_OF_QUERY_THREADS = Integer.getInteger("com.melnevo.jira.threads", 2);

	/**
	 * The number of minutes before the synchronization is cancelled due to a
	 * timeout
	 */
	private static final int THREAD_TIMEOUT_IN_MINUTES = 120;

	/** Path name of the JSON API */
	private static final String SEARCH_PATH = "rest/api/2/search";

	/** Path name of the Api for issues */
	private static final String ISSUE_PATH = "browse/";

	/** Date format used in the JQL query for the update time stamp. */
	private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * List of custom JIRA fields/customfields (names and types). To work with
	 * this we must know their internal ids.
	 */
	private final List<CustomJiraField> customJiraFields = new ArrayList<>();

	/**
	 * Retrieves custom Jira fields and determines the field types.
	 */
	@Override
	protected void init() throws BugTrackerException {
		// Custom fields must be converted first, because the custom field type lookup below reads
		// the ids and names collected in customJiraFields.
		convertCustomFields();
		determineStandardFieldTypeMappings();
		determineCustomFieldTypeMappings();
	}

	/** {@inheritDoc} */
	@Override
	public void reportNewIssues(List<T> issues) throws StorageException {
		// Reporting is serialized across all Jira synchronizers.
		synchronized (JiraSynchronizerBase.class) {
			super.reportNewIssues(issues);
		}
	}

	/**
	 * Queries the Jira rest api to determine field types that must be known when
	 * parsing the issues fields (e.g. string vs user)
	 */
	private void determineStandardFieldTypeMappings() throws BugTrackerException {
		Map<String, EKeyedObjectType> fieldTypes = JiraClient.getFieldTypes(url, userName, password, cookieStringList,
				new HashSet<>(JiraIssueParser.FIELDS));
		addFieldTypeMappings(fieldTypes);
	}

	/** Determines the field types for the custom fields (e.g. int vs string). */
	private void determineCustomFieldTypeMappings() throws BugTrackerException {
		Map<String, EKeyedObjectType> fieldTypes = JiraClient.getFieldTypes(url, userName, password, cookieStringList,
				CollectionUtils.mapToSet(customJiraFields, CustomJiraField::getFieldId));
		addFieldTypeMappings(fieldTypes);
	}

	/**
	 * Converts custom fields from name/value to id/value, because this is what we
	 * receive from JIRA.
	 */
	private void convertCustomFields() throws BugTrackerException {
		// With no configured custom fields, no request to the server for the field mapping is
		// made.
		if (customFields.isEmpty()) {
			return;
		}

		try {
			Map<String, String> customFieldMapping = JiraClient.getCustomFieldMapping(url, userName, password,
					cookieStringList);

			for (Pair<String, Boolean> pair : customFields) {
				String customFieldName = pair.getFirst();
				// The name "project" is skipped with a warning rather than failing the whole
				// initialization.
				if (customFieldName.equals("project")) {
					LOGGER.warn(
							"It is not possible to select 'project' as a custom field, because it is reserved for the Jira project.");
					continue;
				}
				String customFieldId = customFieldMapping.get(pair.getFirst());
				// An unknown custom field name fails initialization, so a misspelled field stops
				// the synchronization instead of being silently dropped.
				if (customFieldId == null) {
					throw new BugTrackerException("Custom field does not exist: " + customFieldName);
				}

				CustomJiraField customField = new CustomJiraField(customFieldName, customFieldId, pair.getSecond());
				customJiraFields.add(customField);
			}
		} catch (BugTrackerException e) {
			throw new BugTrackerException("Error during retrieving of custom fields", e);
		}
	}

	@Override
	protected void retrieveAndReportUpdatedIssues(long lastScanTimestamp) throws BugTrackerException {
		// The pool is created before the try block so that the finally clause always shuts it
		// down, including on the early return when there are no issues.
		ExecutorService executor = Executors.newFixedThreadPool(NUMBER_OF_QUERY_THREADS);
		try {
			Set<String> projects = getStillExistingProjects();
			if (projects.isEmpty() && !this.projects.isEmpty()) {
				LOGGER.warn("None of the configured Jira projects are present on the Jira server");
				return;
			}
			int totalIssues = getTotalIssues(lastScanTimestamp, projects);
			LOGGER.info("Issues to retrieve: " + totalIssues);
			if (totalIssues == 0) {
				LOGGER.info("Nothing to do");
				return;
			}

			List<Future<Throwable>> retrievedIssueFutures = createAndStartRetrieverCallables(executor, lastScanTimestamp, totalIssues,
					projects, issueTypes.getFirstList());

			for (Future<Throwable> future : retrievedIssueFutures) {
				// Futures are awaited in submission order, each with its own timeout, so the total
				// wait can exceed 120 minutes when several chunks are slow. A retriever reports
				// failure by returning a Throwable rather than throwing, and the first non-null
				// one aborts the loop.
				Throwable throwable = future.get(THREAD_TIMEOUT_IN_MINUTES, TimeUnit.MINUTES);
				if (throwable != null) {
					throw new BugTrackerException(throwable.getMessage(), throwable);
				}
			}
		} catch (IOException | URISyntaxException | InterruptedException | ExecutionException | TimeoutException e) {
			throw new BugTrackerException("Error during issue retrieval", e);
		} finally {
			executor.shutdown();
		}
	}

	/**
	 * Returns the subset of {@link #projects} that still exist on the Jira server
	 */
	private Set<String> getStillExistingProjects() throws BugTrackerException {
		Map<String, String> projectNamesByJiraKey = JiraClient.getProjectNamesByKey(url, userName, password, cookieStringList);
		Set<String> projectNames = new HashSet<>(projectNamesByJiraKey.values());
		// A configured project counts as missing only if it matches neither a project name nor a
		// project key on the server.
		HashSet<String> missingProjects = CollectionUtils.differenceSet(projects,
				projectNames, projectNamesByJiraKey.keySet());
		if (!missingProjects.isEmpty()) {
			LOGGER.warn(() -> "Some Jira projects are no longer present on the Jira server: " + StringUtils.concat(missingProjects, ", "));
		}

		// project keys may be configured instead of names
		return projects.stream().filter(projectKeyOrName -> projectNamesByJiraKey.containsKey(projectKeyOrName) || projectNames
				.contains(projectKeyOrName)).collect(Collectors.toSet());
	}

	/** Retrieves the total number of issues available via the given JQL query. */
	private Integer getTotalIssues(long lastScanTimestamp, Set<String> projects)
			throws IOException, URISyntaxException, BugTrackerException {
		try (CloseableHttpClient httpclient = HttpClientUtils
				.createHttpClientBuilder(DateUtils.minutesToMilliseconds(1)).build()) {

			HttpClientContext context = getContext();
			URIBuilder builder = getURIBuilder(lastScanTimestamp, projects, issueTypes.getFirstList());
			String json = JiraClient.getTotalIssuesJson(url, httpclient, context, builder);

			// Only the total count (the first element of the parse result) is used here; the zero
			// range and the false flag keep the parser from producing issues.
			return createIssueParser().parseJson(json, false, 0, 0, issueTypes.toMap()).getFirst();
		}
	}

	/** Starts retrievers for the issues in chunks (in parallel). */
	private List<Future<Throwable>> createAndStartRetrieverCallables(ExecutorService executor, Long lastScanTimestamp, int totalIssues,
			Set<String> projects, List<String> issueTypes) throws URISyntaxException {
		List<Future<Throwable>> futures = new ArrayList<>();
		// Chunks cover [start, end) with the last one clipped to the total; for example, with a
		// chunk size of 100 and 250 issues the ranges are 0-100, 100-200 and 200-250.
		for (int start = 0; start < totalIssues; start += JiraIssueRetriever.CHUNK_SIZE) {
			int end = Math.min(start + JiraIssueRetriever.CHUNK_SIZE, totalIssues);

			// Each retriever gets its own URI builder, context and parser, so the worker threads
			// share none of these objects.
			JiraIssueRetriever<T> retriever = new JiraIssueRetriever<T>(getURIBuilder(lastScanTimestamp, projects, issueTypes),
					getContext(), createIssueParser(), start, end, initialTimestamp, lastScanTimestamp, this);

			futures.add(executor.submit(retriever));
		}
		return futures;
	}

	/** Create the context for the actual webrequest for the Query. */
	private HttpClientContext getContext() throws URISyntaxException {
		return HttpClientUtils.getContext(url, userName, password, cookieStringList);
	}

	/** Retrieves the URIBuilder objects to retrieve the JSON data in chunks */
	private URIBuilder getURIBuilder(long lastScanTimestamp, Set<String> projects, List<String> issueTypes) throws URISyntaxException {
		List<String> fields = new ArrayList<String>();
		fields.addAll(CustomJiraField.getFieldIds(customJiraFields));
		fields.addAll(JiraIssueParser.FIELDS);

		// This normalizes the url field itself, so later path concatenations rely on the trailing
		// slash.
		url = StringUtils.ensureEndsWith(url, "/");

		URIBuilder builder = new URIBuilder(url);
		// Appending to the existing path keeps any context path in the configured url, such as a
		// Jira instance served below the server root.
		builder.setPath(builder.getPath() + SEARCH_PATH)
				.setParameter("jql", createIssueQueryString(projects, lastScanTimestamp, dateFormat, issueTypes))
				.setParameter("fields", StringUtils.concat(fields, ","));
		return builder;
	}

	/** Creates the issue parser */
	private JiraIssueParser<T> createIssueParser() {
		return new JiraIssueParser<T>(StringUtils.ensureEndsWith(url, "/") + ISSUE_PATH, customJiraFields, this);
	}

	/**
	 * Creates the query string for a query with the given parameters to search
	 * for all issues
	 */
	static String createIssueQueryString(Set<String> projects, long lastScanTimestamp, DateFormat dateFormat, List<String> issueTypes) {
		StringBuilder jqlQuery = new StringBuilder();

		String projectQuery = projects.stream()
				.map(project -> "project = '" + escapeJqlString(project) + "'")
				.collect(Collectors.joining(" OR "));

		// An empty project set adds no project clause at all, so the query is not restricted by
		// project.
		if (!StringUtils.isEmpty(projectQuery)) {
			jqlQuery.append('(').append(projectQuery).append(')');
		}

		if (issueTypes != null && !issueTypes.isEmpty()) {
			String issueTypeNameQuery = issueTypes.stream()
					.map(issueType -> "'" + escapeJqlString(issueType) + "'")
					.collect(Collectors.joining(","));
			if (jqlQuery.length() != 0) {
				jqlQuery.append(" AND ");
			}
			jqlQuery.append("issueType in (").append(issueTypeNameQuery).append(")");
		}
		// if a timestamp exists an issue will be retrieved if it was updated at
		// or after this date.
		if (lastScanTimestamp > -1) {
			if (jqlQuery.length() > 0) {
				jqlQuery.append(" AND ");
			}

			// SimpleDateFormat is not thread safe; this shared instance is only used while
			// building queries.
			String formattedDate = dateFormat.format(new Date(lastScanTimestamp));
			jqlQuery.append("updated >= ");
			jqlQuery.append(formattedDate);
		}
		return jqlQuery.toString();
	}

	/** Escapes backslashes and single quotes for use inside a single-quoted JQL string. */
	private static String escapeJqlString(String value) {
		// Backslashes must be escaped before quotes, otherwise the backslash added in front of a
		// quote would be doubled again.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Creates an issue of the concrete type from the given {@link JiraJsonIssue}
	 * and its additional data.
	 */
	protected abstract T createIssue(JiraJsonIssue issue, String url, ArrayList<String> projectNames,
			ArrayList<String> components, Map<String, String> customFields);

	/** Returns list of issue types to retrieve. */
	public PairList<String, String> getIssueTypes() {
		return issueTypes;
	}
}
