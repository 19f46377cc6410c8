package com.melnevo.index.issues.github;

import com.melnevo.core.authenticate.github.GitHubUtils;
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
import java.util.Optional;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.eclipse.egit.github.core.Issue;
import org.eclipse.egit.github.core.User;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.service.IssueService;

/**
 * Issue synchronizer for GitHub.
 * <p>
 * To determine which issues have been updated since the last scan, we use the 'since' parameter
 * of the GitHub API and additionally keep only issues whose update time is after the last scan
 * time.
 */
public class GitHubIssueSynchronizer extends MelnevoIssueSynchronizerBase {

    /** The name of the filter that specifies the maximum age of issues to download. */
    private static final String SINCE_FILTER_NAME = "since";

    /** The name of the filter that specifies which issue states to download. */
    private static final String STATE_FILTER_NAME = "state";

    /** See {@link #STATE_FILTER_NAME}. */
    private static final String STATE_ALL_VALUE = "all";

    /** The GitHub client to use. */
    private GitHubClient gitHubClient;

    /** The GitHub user owning the repository. */
    private String repositoryUser;

    /** The GitHub repository name. */
    private String repositoryName;

    @Override
    protected void init() {
        gitHubClient = GitHubUtils.createClient(userName, password);
        Optional<Pair<String, String>> repositoryData = GitHubUtils.getUserAndRepositoryNameFromUrl(url);
        // A URL that does not name an owner and a repository cannot be queried, so initialization
        // stops here instead of failing later on every request.
        if (!repositoryData.isPresent()) {
            CCSMAssert.fail("Illegal repository url: " + url);
        }
        repositoryUser = repositoryData.get().getFirst();
        repositoryName = repositoryData.get().getSecond();
        // Runs on every init, after the client and repository fields are set.
        determineStandardFieldTypeMappings();
    }

    /** Determines field types of the standard GitHub issue fields. */
    private void determineStandardFieldTypeMappings() {
        addFieldTypeMapping("title", EKeyedObjectType.STRING);
        addFieldTypeMapping("assignee", EKeyedObjectType.STRING);
        addFieldTypeMapping("body", EKeyedObjectType.STRING);
        addFieldTypeMapping("created", EKeyedObjectType.DATE);
        addFieldTypeMapping("updated", EKeyedObjectType.DATE);
        addFieldTypeMapping("state", EKeyedObjectType.STRING);
        addFieldTypeMapping("labels", EKeyedObjectType.STRING_LIST);
    }

    @Override
    protected void retrieveAndReportUpdatedIssues(long lastScanTimestamp) throws BugTrackerException, StorageException {
        IssueService issueService = new IssueService(gitHubClient);

        Map<String, String> filterData = new HashMap<>();
        filterData.put(SINCE_FILTER_NAME, getFormattedLastScanTimestamp(lastScanTimestamp));
        // Without "all", GitHub returns only open issues, so issues closed since the last scan
        // would never be updated.
        filterData.put(STATE_FILTER_NAME, STATE_ALL_VALUE);

        try {
            List<Issue> issues = issueService.getIssues(repositoryUser, repositoryName, filterData);
            // The 'since' filter alone is not enough, because GitHub also returns issues updated
            // exactly at that time; the strict comparison drops those already reported by the
            // previous scan.
            reportNewIssues(CollectionUtils.filterAndMap(issues, issue -> {
                // Keep only issues updated after the last scan
                return issue.getUpdatedAt().getTime() > lastScanTimestamp;
            }, this::convertIssue));
        } catch (IOException e) {
            // Any IO failure aborts the whole batch, so no issues from a partial response are
            // reported.
            throw new BugTrackerException("Error retrieving issues: " + e.getMessage(), e);
        }
    }

    /**
     * Formats the given timestamp, clamped to be non-negative, for usage in GitHub queries.
     */
    private static String getFormattedLastScanTimestamp(long lastScanTimestamp) {
        // A negative last scan time means no earlier scan; clamping to 0 asks GitHub for every
        // issue since the epoch, e.g. -1 becomes 1970-01-01T00:00Z shifted to the local offset.
        lastScanTimestamp = Math.max(lastScanTimestamp, 0);
        Instant lastScanInstant = Instant.ofEpochMilli(lastScanTimestamp);
        // The offset is written into the string, so the system default zone only changes how the
        // instant is printed, not which instant GitHub sees.
        OffsetDateTime lastScanTime = OffsetDateTime.ofInstant(lastScanInstant, ZoneId.systemDefault());
        return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(lastScanTime);
    }

    /** Converts a GitHub API {@link Issue} to a {@link MelnevoIssue}. */
    private MelnevoIssue convertIssue(Issue gitHubIssue) {
        // The issue number, not GitHub's internal id, is used so that the id matches the path of
        // the issue URL built below.
        String id = Long.toString(gitHubIssue.getNumber());
        String url = this.url + "/issues/" + id;
        String assignee = getLoginName(gitHubIssue.getAssignee());
        String creator = getLoginName(gitHubIssue.getUser());
        return new MelnevoIssue(new MelnevoIssue.MelnevoIssueId(connectorId, id), gitHubIssue.getTitle(), assignee,
                creator, gitHubIssue.getBody(), gitHubIssue.getCreatedAt().getTime(),
                gitHubIssue.getUpdatedAt().getTime(),
                gitHubIssue.getState(), gitHubIssue.getClosedAt() != null, url, Collections.emptyList(),
                Collections.emptyList(), (String) null);
    }

    /**
     * Returns the login name of the given {@link User} object. In case the object is null, an
     * empty string is returned.
     */
    private static String getLoginName(User user) {
        // Unassigned issues have no assignee object; the empty string keeps the stored field
        // non-null.
        String loginName = "";
        if (user != null) {
            loginName = user.getLogin();
        }
        return loginName;
    }

}
