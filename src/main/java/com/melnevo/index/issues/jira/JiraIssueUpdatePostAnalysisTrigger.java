package com.melnevo.index.issues.jira;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.blacklisting.FindingBlacklistCommit;
import com.melnevo.index.blacklisting.FindingBlacklistEvent;
import com.melnevo.index.blacklisting.FindingBlacklistStagingIndex;
import com.melnevo.index.findings.calculation.FindingsServiceUtils;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.testcoverage.LineCoverageIndex;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.query.TgaRequestUtils;
import com.melnevo.index.testgap.trend.NewlyCoveredMethodsIndex;
import com.melnevo.index.tracking.FindingChurnList;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.model.jira_connector.EJiraIssueUpdateCategory;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ShadowModeOption;
import org.solmerio.engine.index.repository.FindingIssuesMappingIndex;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.run.PostRevisionAnalysisTriggerBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Trigger that is scheduled on commits for which we upload external
 * coverage/findings. Depending on the type of commit we have to check different
 * sources for issues we want to update. If coverage was uploaded we check if
 * newly covered methods are linked to issues. If a code commit is the
 * scheduling trigger we simply check if there are issue ids in the commit
 * messages. And if a blacklisting event occurred we check all blacklisted
 * findings by using the FindingIssuesMappingIndex.
 */
public class JiraIssueUpdatePostAnalysisTrigger extends PostRevisionAnalysisTriggerBase {
	private static final Logger LOGGER = LogManager.getLogger();
	private static final String JIRA_UPDATE_LOCK_PREFIX = "jira-update-lock_";

	@Override
	public void execute() throws StorageException {
		// In shadow mode no update is ever sent to Jira.
		if (ShadowModeOption.isShadowModeEnabled(openGlobalStorageSystem())) {
			return;
		}

		Optional<JiraBugTrackerConnectorDescriptor> connectorDescriptor = loadConnectorDescriptor();
		if (connectorDescriptor.isEmpty()) {
			return;
		}

		Optional<JiraIssueUpdater> jiraClient = setupJiraClient(connectorDescriptor.get());
		if (jiraClient.isEmpty()) {
			return;
		}

		RepositoryCommitIssueMappingIndex mappingIndex = openIndexInProject(
				RepositoryCommitIssueMappingIndex.class, null);

		Set<EJiraIssueUpdateCategory> categories = connectorDescriptor.get().getIssueUpdateCategories();
		// Primary issues come from the scheduling commit only; their finding churn then drives the
		// second round below.
		Set<MelnevoIssueId> primaryIssuesToUpdate = getIssuesToUpdate(jobDescriptor.getSchedulingCommit(),
				mappingIndex, categories);
		Map<MelnevoIssueId, FindingChurnList> updatedIssuesWithFindings = updateIssues(jiraClient.get(),
				primaryIssuesToUpdate, mappingIndex, categories);

		// Issues sharing an added finding or a finding in changed code with an updated issue also
		// get a fresh message, covering findings that belong to several issues.
		Set<MelnevoIssueId> relatedIssueIds = calculateRelatedIssues(updatedIssuesWithFindings);
		// The returned churn is discarded, so related issues never trigger a further round and
		// there is no recursion.
		updateIssues(jiraClient.get(), relatedIssueIds, mappingIndex, categories);
	}

	private Map<MelnevoIssueId, FindingChurnList> updateIssues(JiraIssueUpdater jiraClient,
			Set<MelnevoIssueId> issuesToUpdate, RepositoryCommitIssueMappingIndex mappingIndex,
			Set<EJiraIssueUpdateCategory> categories) throws StorageException {
		Map<MelnevoIssueId, FindingChurnList> issuesWithFindingChurn = new HashMap<>();

		IssueIndex issueIndex = openIndexInProject(IssueIndex.class);
		boolean hideResolvedFindings = JiraConnectorUtils.shouldHideResolveFindingsInBadges(openProjectStorageSystem(),
				LOGGER);
		for (MelnevoIssueId issueId : issuesToUpdate) {
			// Ids not present in the issue index are skipped silently, so no message is sent for
			// issues unknown to Melnevo.
			if (issueIndex.getIssue(issueId) == null) {
				continue;
			}
			try {
				Pair<MelnevoJiraMessageRow, Optional<FindingChurnList>> messageAndFindings = computeMessageForIssue(
						issueId, categories, mappingIndex, jobDescriptor.getSchedulingCommit().getBranchName(),
						hideResolvedFindings);

				// Churn is recorded even when no message is sent, so related issues are still
				// computed for it.
				if (messageAndFindings.getSecond().isPresent()) {
					issuesWithFindingChurn.put(issueId, messageAndFindings.getSecond().get());
				}

				if (!messageAndFindings.getFirst().isEmpty()) {
					updateIssueConcurrent(jiraClient, issueId, messageAndFindings.getFirst());
				}
			} catch (BugTrackerException | URISyntaxException | IOException | ServiceCallException ex) {
				// A failure for one issue is logged and the loop continues, so one unreachable
				// issue does not block the rest.
				LOGGER.error("Unable to send data to Jira server. Skipping to next issue. (" + getClass().getName()
						+ ").", ex);
			}
		}

		return issuesWithFindingChurn;
	}

	private Set<MelnevoIssueId> calculateRelatedIssues(
			Map<MelnevoIssueId, FindingChurnList> issueIdsWithFindings) {
		Set<String> findingIds = new HashSet<>();
		issueIdsWithFindings.values().forEach(findingChurn -> {
			findingIds.addAll(CollectionUtils.map(findingChurn.getAddedFindings(), TrackedFinding::getId));
			findingIds.addAll(CollectionUtils.map(findingChurn.getFindingsInChangedCode(), TrackedFinding::getId));
		});

		try {
			return openIndexInProject(FindingIssuesMappingIndex.class).getIssuesForFindingIds(new ArrayList<>(findingIds));
		} catch (StorageException e) {
			// A storage failure here only drops the related-issue round; the primary updates have
			// already been sent.
			LOGGER.error("Error calculating related issues, falling back to empty list. Finding Ids: " + findingIds, e);
			return Collections.emptySet();
		}
	}

	/**
	 * Gets a set of Jira issue ids to update
	 * 
	 * @param schedulingCommit
	 *            The commit that triggered this post-analysis task
	 * @param mappingIndex
	 *            An index holding links to issues
	 * @param categories
	 *            The categories of updates (e.g. test-gap updates) that have
	 *            been configured for the connector
	 * @return Jira issues that a new update message should be sent to
	 */
	@VisibleForTesting
	Set<MelnevoIssueId> getIssuesToUpdate(CommitDescriptor schedulingCommit,
			RepositoryCommitIssueMappingIndex mappingIndex, Set<EJiraIssueUpdateCategory> categories)
			throws StorageException {
		RepositoryLogEntry logEntry = openIndexInProject(RepositoryLogIndex.class).getEntry(schedulingCommit);
		// Without a log entry or commit types the commit cannot be classified, so nothing is
		// updated.
		if ((logEntry == null) || (logEntry.getCommitTypes() == null)) {
			return Collections.emptySet();
		}

		// A set, because one commit can carry several types that name the same issue.
		Set<MelnevoIssueId> issuesToUpdate = new HashSet<>();
		EnumSet<ECommitType> commitTypes = logEntry.getCommitTypes();
		// If coverage was uploaded, issues could have been saved for overlapping methods
		if (commitTypes.contains(ECommitType.EXTERNAL_ANALYSIS)
				&& categories.contains(EJiraIssueUpdateCategory.TGA_COVERAGE)) {
			issuesToUpdate.addAll(getIssuesAffectedByCoverageUpload(schedulingCommit));
		}
		// If code was committed, extract issue ids from the commit comments
		if (commitTypes.contains(ECommitType.CODE_COMMIT)) {
			issuesToUpdate.addAll(getIssuesForCodeCommit(schedulingCommit, mappingIndex));
		}
		// If findings where blacklisted, all issues associated with these findings should be updated
		if (commitTypes.contains(ECommitType.BLACKLIST_COMMIT)) {
			issuesToUpdate.addAll(getIssuesAffectedByBlacklistingEvent(schedulingCommit));
		}

		return issuesToUpdate;
	}

	/** Extracts issue ids from commit messages */
	private static List<MelnevoIssueId> getIssuesForCodeCommit(CommitDescriptor schedulingCommit,
			RepositoryCommitIssueMappingIndex mappingIndex) throws StorageException {
		List<MelnevoIssueId> issuesForCommit = mappingIndex.getIssuesForCommit(schedulingCommit);
		return CollectionUtils.emptyIfNull(issuesForCommit);
	}

	/**
	 * Get an issue using the findings referenced in the blacklist commit info of
	 * {@link FindingBlacklistStagingIndex}
	 */
	private Set<MelnevoIssueId> getIssuesAffectedByBlacklistingEvent(CommitDescriptor schedulingCommit)
			throws StorageException {
		FindingBlacklistCommit commitInfo = openIndexInProject(FindingBlacklistStagingIndex.class,
				HistoryAccessOption.readTimestamp(schedulingCommit.getBranchName(), schedulingCommit.getTimestamp()))
						.getCommitInfo();
		if (commitInfo == null) {
			return Collections.emptySet();
		}

		Set<String> findingIds = CollectionUtils.mapToSet(commitInfo.getBlacklistEvents(),
				FindingBlacklistEvent::getFindingId);

		FindingIssuesMappingIndex findingIssuesMappingIndex = openIndexInProject(FindingIssuesMappingIndex.class);
		return findingIssuesMappingIndex.getIssuesForFindingIds(new ArrayList<>(findingIds));
	}

	/** Retrieves issue ids for test method coverage that was uploaded as part of this commit */
	@VisibleForTesting
	Set<MelnevoIssueId> getIssuesAffectedByCoverageUpload(CommitDescriptor schedulingCommit) throws StorageException {
		LineCoverageIndex lineCoverageIndex = openIndexInProject(LineCoverageIndex.class,
				HistoryAccessOption.readTimestamp(schedulingCommit.getBranchName(), schedulingCommit.getTimestamp()));

		List<String> partitionNames = lineCoverageIndex.getPartitions();
		NewlyCoveredMethodsIndex newlyCoveredMethodsIndex =
				openIndexInProject(NewlyCoveredMethodsIndex.class, null);
		Set<MethodLocation> newlyCoveredMethods = newlyCoveredMethodsIndex
				.getNewlyCoveredMethodLocations(schedulingCommit, partitionNames);

		HistoryAccessOption historyAccessOption = HistoryAccessOption.readTimestamp(schedulingCommit.getBranchName(), schedulingCommit.getTimestamp());
		MethodIssueIndex methodIssueIndex = openIndexInProject(MethodIssueIndex.class, historyAccessOption);
		return methodIssueIndex
				.getIssuesFromPathBasedMappings(Lists.newArrayList(newlyCoveredMethods));
	}

	/**
	 * Updates an issue with the given message body synchronized with a lock
	 * identified by the Jira server URL and the issue id
	 * 
	 * @throws ServiceCallException
	 */
	private void updateIssueConcurrent(JiraIssueUpdater jiraClient, MelnevoIssueId issueId,
			MelnevoJiraMessageRow message) throws BugTrackerException, URISyntaxException, IOException, ServiceCallException {
		// The lock key combines server URI and issue id, so parallel triggers serialize updates to
		// the same issue on the same server while other issues proceed.
		String lockName = JIRA_UPDATE_LOCK_PREFIX + jiraClient.getJiraServerUri() + "_" + issueId;
		Lock jiraUpdateLock = lockProvider.obtainLock(lockName);

		try {
			// lock() is inside the try, so unlock() in finally would also run if lock() itself
			// threw.
			jiraUpdateLock.lock();
			jiraClient.updateIssue(issueId.getExternalId(), message);
		} finally {
			jiraUpdateLock.unlock();
		}
	}

	/**
	 * Computes a description message with the churn and test-gap info of the
	 * issue with the given id, together with the finding churn if available.
	 * @param issueId
	 *            The id of the issue to compute the data for
	 * @param categories
	 *            The included issue categories (e.g. test-gap updates) that have
	 *            been configured for the connector
	 * @param mappingIndex
	 *            The index holding the links for which the issue is determined
	 * @param branch
	 *            The branch associated with the current request
	 * @param hideResolvedFindings
	 *            if true, findings with status resolved are excluded
	 */
	@VisibleForTesting
	Pair<MelnevoJiraMessageRow, Optional<FindingChurnList>> computeMessageForIssue(MelnevoIssueId issueId,
			Set<EJiraIssueUpdateCategory> categories, RepositoryCommitIssueMappingIndex mappingIndex, String branch,
			boolean hideResolvedFindings) throws StorageException {
		Optional<FindingChurnList> issueFindingChurn = Optional.empty();
		// Finding churn is computed only for the findings-balance category; otherwise the returned
		// Optional stays empty and no related issues stem from this issue.
		if (categories.contains(EJiraIssueUpdateCategory.FINDINGS_BALANCE)) {
			issueFindingChurn = FindingsServiceUtils.getBlacklistAwareFindingChurnForIssue(openProjectStorageSystem(),
					issueId, branch, mappingIndex, hideResolvedFindings);
			if (issueFindingChurn.isEmpty()) {
				LOGGER.info("Finding churn data for issue " + issueId + " not available. Skipping. ("
						+ getClass().getName() + ").");
			}
		}

		Optional<Double> issueTestGapRatio = Optional.empty();
		if (categories.contains(EJiraIssueUpdateCategory.TGA_COVERAGE)) {
			issueTestGapRatio = TgaRequestUtils.calculateTestGapRatioForIssue(issueId, getIndexLayer(),
					getProjectId());
			if (issueTestGapRatio.isEmpty()) {
				LOGGER.info("Test gap data for issue " + issueId + " not available. Skipping. (" + getClass().getName()
						+ ").");
			}
		}

		// Missing churn or ratio is passed as null, and the message setters receive null in that
		// case.
		return Pair.createPair(buildMessageForIssue(issueId, issueFindingChurn.orElse(null),
				issueTestGapRatio.orElse(null), hideResolvedFindings),
				issueFindingChurn);
	}

	/** Builds the message with the given issue statistics. */
	private MelnevoJiraMessageRow buildMessageForIssue(MelnevoIssueId issueId, FindingChurnList issueFindingChurn,
			Double issueTestGapRatio, boolean hideResolvedFindingsInLink) throws StorageException {
		PublicProjectId projectId = getPrimaryPublicId();
		String baseUrl = BaseUrlOption.getBaseUrl(openGlobalIndex(ServerOptionIndex.class));
		String projectName = openGlobalIndex(ProjectIndex.class).findProjectName(projectId);

		MelnevoJiraMessageRow message = new MelnevoJiraMessageRow();
		message.setProjectName(projectName);
		message.setFindingChurn(projectId, baseUrl, issueId, issueFindingChurn, hideResolvedFindingsInLink);
		message.setTgaRatio(projectId, baseUrl, issueId, issueTestGapRatio, hideResolvedFindingsInLink);
		// The row is finished with a line break after both statistics are set.
		message.skipToNextLine();

		return message;
	}

	/** Loads the connector config */
	@VisibleForTesting
	Optional<JiraBugTrackerConnectorDescriptor> loadConnectorDescriptor() throws StorageException {
		JiraBugTrackerConnectorDescriptor connectorDescriptor;
		try {
			// The cast assumes the stored Jira connector is a JiraBugTrackerConnectorDescriptor;
			// only ProjectConfigurationException is turned into an empty result.
			connectorDescriptor = (JiraBugTrackerConnectorDescriptor) ConnectorUtils
					.loadIssueTrackerConnectorFromStorage(getProjectId(), getIndexLayer(), EIssueTracker.JIRA);
		} catch (ProjectConfigurationException ex) {
			LOGGER.error("Could not load Jira connector configuration. Updating Jira issues not possible. ("
					+ getClass().getName() + ").", ex);
			return Optional.empty();
		}

		return Optional.of(connectorDescriptor);
	}

	/** Creates an instance of the Jira client and returns Optional.empty() on failure */
	@VisibleForTesting
	Optional<JiraIssueUpdater> setupJiraClient(JiraBugTrackerConnectorDescriptor connectorDescriptor)
			throws StorageException {
		JiraIssueUpdater client;
		try {
			client = JiraIssueUpdater.clientFromConnectorFactory(connectorDescriptor,
					openGlobalIndex(ExternalCredentialsIndex.class));
		} catch (BugTrackerException ex) {
			LOGGER.error("Jira issue tracker client setup error. (" + getClass().getName() + ").", ex);
			return Optional.empty();
		}

		return Optional.of(client);
	}

	@Override
	public ETriggerConcurrency getConcurrency() {
		// Runs in parallel with other triggers, which is why issue updates go through the
		// per-issue lock.
		return ETriggerConcurrency.PARALLEL;
	}

}
