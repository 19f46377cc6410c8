package com.melnevo.index.issues.jira;

import com.melnevo.core.rest.HttpClientUtils;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;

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
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for bug tracker synchronization algorithm. Implements general steps that can be shared between concrete
 * synchronizers, however, variable parts are delegated to inheritors.
 */
public abstract class JiraSynchronizerBase<T extends MelnevoIssue> extends IssueTrackerSynchronizerBase<T> {

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Cookies used for retrieving all data from Jira.
	 */
	@StepParameter(value = "cookies", optional = true)
	private final List<String> cookieStringList = new ArrayList<>();

	public static final String ISSUE_TYPES_PARAMETER_NAME = "issue-types-name";

	/** A list of the names of issue types to query. */
	@StepParameter(value = ISSUE_TYPES_PARAMETER_NAME, optional = true)
	private List<String> issueTypes;

	/**
	 * The number of worker threads used to query the Jira REST service in parallel. This is almost always completely
	 * I/O bound so it makes sense to have more threads than CPU cores. If too many threads are used, however, we run
	 * the risk of overloading the remote Jira server. As all queries start at the same time a small number should be
	 * enough. We can increase this later if we think we are I/O bound.
	 */
	private static final Integer NUMBER_OF_QUERY_THREADS = Integer.getInteger("com.melnevo.jira.threads", 2);

	/**
	 * If the threads don't complete their work within this time range (in minutes), we abort the scan with a timeout
	 * error.
	 */
	private static final int THREAD_TIMEOUT_IN_MINUTES = 2 * 60;

	/** The search path on the Jira server. */
	private static final String SEARCH_PATH = "rest/api/2/search";

	/**
	 * The issue path on the Jira server.
	 */
	private static final String ISSUE_PATH = "browse/";

	/** Date format expected by the Jira JQL engine. */
	private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * The custom Jira fields to be retrieved.
	 */
	private final List<CustomJiraField> customJiraFields = new ArrayList<>();

	/** {@inheritDoc} */
	@Override
	protected void init() throws BugTrackerException {
		convertCustomFields();
		// Custom field names must already be converted to ids by convertCustomFields, since the
		// custom type lookup reads customJiraFields; swapping these calls would query types for an
		// empty set.
		determineStandardFieldTypeMappings();
		determineCustomFieldTypeMappings();
	}

	/** {@inheritDoc} */
	@Override
	public void reportNewIssues(List<T> issues) throws StorageException {
		// The lock is on the class, not the instance, so reports from every Jira synchronizer in
		// this JVM are serialized, including those from the parallel retriever callables.
		synchronized (JiraSynchronizerBase.class) {
			super.reportNewIssues(issues);
		}
	}

	private void determineStandardFieldTypeMappings() throws BugTrackerException {
		Map<String, EKeyedObjectType> types = JiraHttpUtils.getFieldTypes(url, userName, password, cookieStringList,
				new HashSet<>(JiraIssueParser.FIELDS));
		addFieldTypeMappings(types);
	}

	private void determineCustomFieldTypeMappings() throws BugTrackerException {
		Map<String, EKeyedObjectType> types = JiraHttpUtils.getFieldTypes(url, userName, password,
				cookieStringList, CollectionUtils.mapToSet(customJiraFields, CustomJiraField::getName));
		addFieldTypeMappings(types);
	}

	private void convertCustomFields() throws BugTrackerException {
		// With no configured custom fields the mapping request to the server is skipped entirely.
		if (customFields.isEmpty()) {
			return;
		}

		try {
			Map<String, String> customFieldMapping = JiraHttpUtils.getCustomFieldMapping(url, userName, password,
					cookieStringList);

			for (Pair<String, Boolean> field : customFields) {
				String name = field.getFirst();
				// A custom field named "project" is skipped with a warning rather than failing the
				// whole init.
				if (name.equals("project")) {
					LOGGER.warn(
							"It is not possible to select 'project' as a custom field, because it is reserved for the Jira project.");
					continue;
				}
				String id = customFieldMapping.get(field.getFirst());
				// An unknown custom field name aborts init; the exception is then wrapped once
				// more by the catch below.
				if (id == null) {
					throw new BugTrackerException("Custom field does not exist: " + name);
				}
				CustomJiraField customJiraField = new CustomJiraField(name, id, field.getSecond());
				customJiraFields.add(customJiraField);
			}
		} catch (BugTrackerException e) {
			throw new BugTrackerException("Error during retrieving of custom fields", e);
		}
	}

	/**
	 * Queries the Jira REST API for all issues changed after the given timestamp
	 */
	@Override
	protected void retrieveAndReportUpdatedIssues(long lastScanTimestamp) throws BugTrackerException, StorageException {
		// The pool is created per scan and shut down in the finally block, so no worker threads
		// outlive a single retrieval.
		ExecutorService executor = Executors.newFixedThreadPool(NUMBER_OF_QUERY_THREADS);

		try {
			Set<String> projects = getStillExistingProjects();
			if (projects.isEmpty() && !this.projects.isEmpty()) {
				LOGGER.warn("None of the configured Jira projects are present on the Jira server");
				return;
			}

			int totalIssues = getTotalIssues(lastScanTimestamp, projects);

			LOGGER.info("Issues to retrieve: " + totalIssues);

			// Returning here still runs the finally block, so the executor is shut down even when
			// no work was submitted.
			if (totalIssues == 0) {
				LOGGER.info("Nothing to do");
				return;
			}

			List<Future<Throwable>> retrievedIssueFutures = createAndStartRetrieverCallables(executor,
					lastScanTimestamp, totalIssues, projects, issueTypes);

			// Futures are awaited in submission order; each get may wait up to the full timeout,
			// so the total wait can exceed two hours when several chunks are slow.
			for (Future<Throwable> future : retrievedIssueFutures) {
				Throwable throwable = future.get(JiraSynchronizerBase.THREAD_TIMEOUT_IN_MINUTES, TimeUnit.MINUTES);

				// Retriever callables hand back their failure as a value instead of throwing; the
				// first non-null one aborts the scan and later chunks are not awaited.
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
	 * Returns the subset of {@link #projects} that still exist on the Jira server.
	 */
	private Set<String> getStillExistingProjects() throws BugTrackerException {
		Map<String, String> projectNamesByJiraKey = JiraHttpUtils.getProjectNamesByKey(cookieStringList, url, userName,
				password);
		Set<String> projectNames = new HashSet<>(projectNamesByJiraKey.values());

		// A configured project counts as present if it matches either a Jira key or a project name
		// on the server.
		HashSet<String> missingProjects = CollectionUtils.differenceSet(projects,
				projectNames, projectNamesByJiraKey.keySet());
		if (!missingProjects.isEmpty()) {
			LOGGER.warn(() -> "Some Jira projects are no longer present on the Jira server: " + StringUtils.concat(
					missingProjects, ", "));
		}

		// An empty result here means the JQL has no project clause, so the search is no longer
		// restricted by project.
		return projects.stream()
				.filter(projectKeyOrName -> projectNamesByJiraKey.containsKey(projectKeyOrName)
						|| projectNames.contains(projectKeyOrName))
				.collect(Collectors.toSet());
	}

	/**
	 * Returns the number of issues that have been updated since the last scan timestamp.
	 */
	private Integer getTotalIssues(long lastScanTimestamp, Set<String> projects)
			throws IOException, URISyntaxException, BugTrackerException {

		Integer totalIssues;
		try (CloseableHttpClient httpclient = HttpClientUtils
				.createHttpClientBuilder(DateUtils.minutesToMilliseconds(1))
				.build()) {

			HttpClientContext context = getContext();
			URIBuilder builder = getURIBuilder(lastScanTimestamp, projects, issueTypes);

			totalIssues = getTotalIssues(httpclient, context, builder);
		}
		return totalIssues;
	}

	private Integer getTotalIssues(CloseableHttpClient httpclient, HttpClientContext context,
								   URIBuilder builder) throws IOException, URISyntaxException, BugTrackerException {
		// Requesting zero results makes Jira return only the total count, which is all the
		// parser's first value is used for here.
		builder.setParameter("maxResults", "0");

		String json = EntityUtils.toString(HttpClientUtils.executeGet(httpclient,
				builder.build(), context).getEntity());
		if (json == null) {
			throw new BugTrackerException("Got null response when retrieving number of issues. URI was: "
					+ builder.build());
		}

		JiraHttpUtils.checkJsonResponseForErrors("retrieving total issues", json);

		return createIssueParser().parseJson(json, false, 0L, 0L).getFirst();
	}

	private List<Future<Throwable>> createAndStartRetrieverCallables(ExecutorService executor,
																	 Long lastScanTimestamp, int totalIssues, Set<String> projects,
																	 List<String> issueTypes) throws URISyntaxException {
		List<Future<Throwable>> futures = new ArrayList<>();

		// The range is split into CHUNK_SIZE slices; for example, with a chunk size of 50 and 120
		// issues the slices are [0,50), [50,100) and [100,120).
		for (int start = 0; start < totalIssues; start += JiraIssueRetriever.CHUNK_SIZE) {
			int end = Math.min(start + JiraIssueRetriever.CHUNK_SIZE, totalIssues);

			// Each retriever gets its own URI builder, context and parser so the callables share
			// no mutable request state.
			JiraIssueRetriever<T> retriever = new JiraIssueRetriever<>(
					getURIBuilder(lastScanTimestamp, projects, issueTypes), getContext(), createIssueParser(),
					start,
					end,
					initialTimestamp, lastScanTimestamp, this);

			futures.add(executor.submit(retriever));
		}

		return futures;
	}

	private HttpClientContext getContext() throws URISyntaxException {
		return HttpClientUtils.getContext(url, userName, password, cookieStringList);
	}

	/**
	 * Creates a {@link URIBuilder} for the given Jira filter (implicitly defining which issues to retrieve), the
	 * project as well as the issue fields to be retrieved.
	 */
	private URIBuilder getURIBuilder(long lastScanTimestamp, Set<String> projects, List<String> issueTypes)
			throws URISyntaxException {
		List<String> fields = new ArrayList<>();
		fields.addAll(CustomJiraField.getFieldIds(customJiraFields));
		fields.addAll(JiraIssueParser.FIELDS);

		// This mutates the url field so that appending SEARCH_PATH forms a valid path even when
		// the configured URL has no trailing slash.
		url = StringUtils.ensureEndsWith(url, "/");
		URIBuilder builder = new URIBuilder(this.url);

		builder.setPath(builder.getPath() + SEARCH_PATH)
				.setParameter("jql",
						createIssueQueryString(projects, lastScanTimestamp, dateFormat, issueTypes))
				.setParameter("fields", StringUtils.concat(fields, ","));
		return builder;
	}

	private JiraIssueParser<T> createIssueParser() {
		return new JiraIssueParser<>(StringUtils.ensureEndsWith(this.url, "/") + JiraSynchronizerBase.ISSUE_PATH,
				customJiraFields, this);
	}

	static String createIssueQueryString(Set<String> projects, long lastScanTimestamp, DateFormat dateFormat,
										 List<String> issueTypes) {
		StringBuilder jqlQuery = new StringBuilder();

		String projectQuery = projects.stream().map(project -> "project = '" + project + "'")
				.collect(Collectors.joining(" OR "));
		// With no projects the project clause and its parentheses are left out, so no leading "
		// AND " is written.
		if (!StringUtils.isEmpty(projectQuery)) {
			jqlQuery.append('(').append(projectQuery).append(')');
		}

		// A null or empty issue type list adds no filter.
		if (issueTypes != null && !issueTypes.isEmpty()) {
			String issueTypeNameQuery = issueTypes.stream().map(issueType -> "'" + issueType + "'")
					.collect(Collectors.joining(","));
			if (jqlQuery.length() != 0) {
				jqlQuery.append(" AND ");
			}
			jqlQuery.append("issueType in (").append(issueTypeNameQuery).append(')');
		}

		// A negative timestamp means no lower bound; otherwise only the day is kept, so with
		// yyyy-MM-dd every issue updated on that day is fetched again.
		if (lastScanTimestamp > -1) {
			if (jqlQuery.length() > 0) {
				jqlQuery.append(" AND ");
			}
			String formattedDate = dateFormat.format(new Date(lastScanTimestamp));
			jqlQuery.append("updated >= ");
			jqlQuery.append(formattedDate);
		}
		return jqlQuery.toString();
	}

	/**
	 * Creates an issue class for the given json issue and properties.
	 */
	protected abstract T createIssue(JiraJsonIssue jsonIssue, String issueUrl, ArrayList<String> keywords,
									 ArrayList<String> components);
}
