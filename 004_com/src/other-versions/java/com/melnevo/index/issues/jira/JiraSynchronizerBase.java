/*
 * Synchronizes Jira issues through a global cache. init builds a connection configuration from the
 * step parameters, lets the cache index resolve it and registers the resolved field types. Each
 * scan first refreshes the cache if needed, then reads the ids of issues changed since the last
 * scan, loads their JSON in batches, parses it and reports the result. init must run first,
 * because retrieval reads the resolved configuration it stores. Subclasses supply createIssue,
 * which the parser uses to build each issue.
 */
package com.melnevo.index.issues.jira;

import com.google.common.collect.Lists;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for synchronizers that retrieve updated Jira issues from the global Jira cache.
 */
public abstract class JiraSynchronizerBase<T extends MelnevoIssue> extends IssueTrackerSynchronizerBase<T> {

	private static final String ISSUE_PATH = "browse/";
	@StepParameter(value = "cookies", optional = true)
	private final List<String> cookieStringList = new ArrayList<>();
	public static final String ISSUE_TYPES_PARAMETER_NAME = "issue-types-name";

	/**
	 * Only the first element of each pair goes into the connection configuration, while the parser
	 * receives the full pairs as a map.
	 */
	@StepParameter(value = ISSUE_TYPES_PARAMETER_NAME, optional = true)
	private PairList<String, String> issueTypes = new PairList<>();
	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private JiraGlobalCacheIndex jiraGlobalCacheIndex;

	private JiraConnectionConfiguration configuration;

	@Override
	protected void init() throws BugTrackerException {
		// This local variable shadows the field. The field receives the configuration the index
		// resolves, and later calls use only that resolved object.
		JiraConnectionConfiguration configuration = new JiraConnectionConfiguration(url, userName, password,
				cookieStringList,
				projects, issueTypes.extractFirstList(), customFields.toMap());
		try {
			this.configuration = jiraGlobalCacheIndex.resolveConfiguration(configuration);
		} catch (StorageException e) {
			throw new BugTrackerException("Jira configuration could bot be resolved: " + e.getMessage(), e);
		}
		addFieldTypeMappings(this.configuration.getResolvedFieldTypes());
	}

	@Override
	protected void retrieveAndReportUpdatedIssues(long lastScanTimestamp) throws BugTrackerException, StorageException {
		try {
			// The cache is brought up to date before it is queried, so the changed ids below come
			// from the refreshed data. Storage failures are rethrown as BugTrackerException.
			new JiraGlobalCacheUpdater(configuration, pollingIntervalSeconds, jiraGlobalCacheIndex)
					.updateCacheDataIfNeeded();
		} catch (StorageException e) {
			throw new BugTrackerException("Jira global cache update could bot be performed: " + e.getMessage(), e);
		}

		// ensureEndsWith adds a slash only when the url lacks one, so issue links become url +
		// "/browse/".
		JiraIssueParser<T> issueParser = new JiraIssueParser<>(StringUtils.ensureEndsWith(url, "/") + ISSUE_PATH,
				connectorId, configuration.getResolvedCustomJiraFields(), initialTimestamp, lastScanTimestamp,
				issueTypes.toMap(), this::createIssue, this::filterToUnknownIssues);

		List<String> changedIssueIds = jiraGlobalCacheIndex
				.getIssueIdsChangedSince(
						configuration.getConfigurationId(), lastScanTimestamp);
		// Partitioning 2500 ids gives batches of 1000, 1000 and 500. An empty id list gives no
		// batches, so nothing is reported.
		for (List<String> batch : Lists.partition(changedIssueIds, 1000)) {
			List<String> jsonContent = jiraGlobalCacheIndex
					.getIssueJsonContent(configuration.getConfigurationId(), batch);
			List<T> issues = issueParser.parseIssues(jsonContent);
			reportNewIssues(issues);
		}
	}

	/** Returns the list of configured {@link #issueTypes}. */
	public PairList<String, String> getIssueTypes() {
		return issueTypes;
	}

	/**
	 * Creates a Jira issue instance to be reported to Melnevo from the Jira issue returned via the REST API.
	 */
	protected abstract T createIssue(JiraJsonIssue issue, String connectorId, List<String> projectNames,
			List<String> availableIssueTypeIds, Map<String, String> allCustomFieldIdLabelMapping);
}
