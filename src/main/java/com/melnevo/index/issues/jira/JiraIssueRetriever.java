package com.melnevo.index.issues.jira;

import com.melnevo.core.rest.HttpClientUtils;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.jira.client.JiraClient;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Retrieves Issues from a JIRA Server and reports back via
 * a JiraSynchronizerBase. Usually instantiated as a future and retrieved in the
 * JiraSynchronizer. This leads to calling the retrieveAndReportIssues method
 * inside the call() of this future.
 */
public class JiraIssueRetriever<T extends MelnevoIssue> implements Callable<Throwable> {

	/**
	 * Maximum number of issues fetched with a single request.
	 */
	public static final Integer CHUNK_SIZE = 100;

	private final URIBuilder uriBuilder;
	private final HttpClientContext context;
	private final JiraIssueParser<T> issueParser;
	private final int issueStartIndex;
	private final int issueEndIndex;
	private final long startTimestamp;
	private final long lastScanTimestamp;
	private final JiraSynchronizerBase<T> jiraSynchronizer;

	/**
	 * Creates a new JIRA issue retriever
	 */
	public JiraIssueRetriever(URIBuilder uriBuilder, HttpClientContext context, JiraIssueParser<T> issueParser,
			int issueStartIndex, int issueEndIndex, long startTimestamp, long lastScanTimestamp,
			JiraSynchronizerBase<T> jiraSynchronizer) {
		this.uriBuilder = uriBuilder;
		this.context = context;
		this.issueParser = issueParser;
		this.issueStartIndex = issueStartIndex;
		this.issueEndIndex = issueEndIndex;
		this.startTimestamp = startTimestamp;
		this.lastScanTimestamp = lastScanTimestamp;
		this.jiraSynchronizer = jiraSynchronizer;
	}

	/**
	 * Retrieves and reports JIRA issues for the given issue interval.
	 */
	@Override
	public Throwable call() {
		try {
			// Five minutes, as an int of milliseconds (300000), applied to the HTTP client built
			// for this single request.
			int timeout = (int) DateUtils.minutesToMilliseconds(5);

			// The client is created and closed per call, so parallel retrievers never share a
			// connection pool.
			try (CloseableHttpClient httpclient = HttpClientUtils.createHttpClientBuilder(timeout).build()) {
				retrieveAndReportIssues(httpclient, context, uriBuilder, jiraSynchronizer.getIssueTypes().toMap());
			}
		} catch (Throwable t) {
			// Failures are returned rather than thrown, so whoever collects this future's result
			// must inspect the returned value; null means success.
			return t;
		}

		return null;
	}

	/**
	 * Retrieves issues from a JIRA Server and reports them to the
	 * JiraSynchronizer.
	 * 
	 * @throws StorageException
	 */
	private void retrieveAndReportIssues(CloseableHttpClient httpclient, HttpClientContext context, URIBuilder builder,
			Map<String, String> typeToAbbreviation) throws URISyntaxException, BugTrackerException, IOException, StorageException {
		// only fetch the maximum number of issues that is still in-
		// side the requested index interval
		int maxResults = Math.min(issueEndIndex - issueStartIndex, CHUNK_SIZE);
		// Only one page is fetched per call, starting at issueStartIndex; issues beyond startAt +
		// CHUNK_SIZE inside the interval are not requested here, so callers must split larger
		// intervals into separate retrievers.
		builder.setParameter("startAt", Integer.toString(issueStartIndex));
		builder.setParameter("maxResults", Integer.toString(maxResults));
		// The changelog expansion is requested because the parser is given startTimestamp and
		// lastScanTimestamp along with the issue history.
		builder.setParameter("expand", "changelog");

		// fetch
		String issuesJson = JiraClient.fetchAndParseIssuesJson(httpclient, context, builder.build());

		// parse and commit
		Pair<Integer, List<T>> issues = issueParser.parseJson(issuesJson, true, startTimestamp, lastScanTimestamp, typeToAbbreviation);
		// Only the issue list is reported; the integer in the parsed pair is ignored here.
		jiraSynchronizer.reportNewIssues(issues.getSecond());
	}
}
