package com.melnevo.index.issues.github;

import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.MelnevoIssueSynchronizerBase;

import java.io.IOException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.eclipse.egit.github.core.Issue;
import org.eclipse.egit.github.core.User;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.service.IssueService;

/**
 * Base class of the GitHub issue synchronizers.
 */
public abstract class GitHubIssueSynchronizerBase extends MelnevoIssueSynchronizerBase {

	/** The GitHub filter name used to filter by date. */
	private static final String SINCE_FILTER_NAME = "since";

	/** The name for the GitHub state filter. */
	private static final String STATE_FILTER_NAME = "state";

	/** The GitHub state value for getting all (open or closed) tickets. */
	private static final String STATE_ALL_VALUE = "all";

	/** The GitHub client. */
	protected GitHubClient gitHubClient;

	/** Determine mappings for the standard fields. */
	protected void determineStandardFieldTypeMappings() {
		addFieldTypeMapping("title", EKeyedObjectType.STRING);
		addFieldTypeMapping("assignee", EKeyedObjectType.STRING);
		addFieldTypeMapping("body", EKeyedObjectType.STRING);
		addFieldTypeMapping("created", EKeyedObjectType.DATE);
		addFieldTypeMapping("updated", EKeyedObjectType.DATE);
		addFieldTypeMapping("state", EKeyedObjectType.STRING);
		addFieldTypeMapping("labels", EKeyedObjectType.STRING_LIST);
	}

	/**
	 * Converts the given timestamp (in msec since the UNIX epoch) to the string representation required by GitHub.
	 * (ISO with timezone)
	 */
	protected static String getFormattedLastScanTimestamp(long lastScanTimestamp) {
		// Negative timestamps are clamped to the epoch so an unset last scan fetches the full
		// history.
		lastScanTimestamp = Math.max(lastScanTimestamp, 0);

		Instant lastScanInstant = Instant.ofEpochMilli(lastScanTimestamp);
		OffsetDateTime lastScanTime = OffsetDateTime.ofInstant(lastScanInstant, ZoneId.systemDefault());
		return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(lastScanTime);
	}

	/**
	 * Converts a GitHub issue into a Melnevo issue.
	 */
	protected MelnevoIssue convertIssue(Issue issue) {
		String issueId = Long.toString(issue.getNumber());
		// Assumes url has no trailing slash, otherwise the link would contain a double slash.
		String issueUrl = url + "/issues/" + issueId;

		String assignee = getLoginName(issue.getAssignee());
		String author = getLoginName(issue.getUser());

		// getCreatedAt and getUpdatedAt are dereferenced without null checks, so GitHub must
		// supply both. An issue counts as closed exactly when it has a close date.
		return new MelnevoIssue(new MelnevoIssue.MelnevoIssueId(connectorId, issueId), issue.getTitle(), assignee,
				author, issue.getBody(), issue.getCreatedAt().getTime(), issue.getUpdatedAt().getTime(),
				issue.getState(), issue.getClosedAt() != null, issueUrl, Collections.emptyList(),
				Collections.emptyList(), (String) null);
	}

	/** Extracts the login name from a user and deals with null values. */
	private static String getLoginName(User user) {
		// Missing assignee or author becomes an empty string rather than null.
		String loginName = "";
		if (user != null) {
			loginName = user.getLogin();
		}
		return loginName;
	}

	/**
	 * Retrieves all issues from GitHub that were changed after the given timestamp.
	 *
	 * Filter options on the server are based on the GitHub API.
	 */
	@Override
	protected void retrieveAndReportUpdatedIssues(long lastScanTimestamp) throws BugTrackerException, StorageException {

		IssueService issueService = new IssueService(this.gitHubClient);

		// Set filter options
		Map<String, String> filterData = new HashMap<>();
		filterData.put(SINCE_FILTER_NAME, getFormattedLastScanTimestamp(lastScanTimestamp));
		filterData.put(STATE_FILTER_NAME, STATE_ALL_VALUE);

		List<Issue> issues;
		try {
			issues = issueService.getIssues(getRepositoryUser(), getRepositoryName(), filterData);
			// GitHub lists pull requests as issues too, so those are dropped. The since filter
			// also includes issues updated exactly at the given time, so the strict comparison
			// keeps issues already reported at the last scan from being reported again.
			reportNewIssues(CollectionUtils.filterAndMap(issues, (Issue issue) ->
							issue.getPullRequest() == null && issue.getUpdatedAt().getTime() > lastScanTimestamp,
					this::convertIssue));
		} catch (IOException e) {
			throw new BugTrackerException("Error retrieving issues: " + e.getMessage(), e);
		}
	}

	protected abstract String getRepositoryUser();

	protected abstract String getRepositoryName();

}
