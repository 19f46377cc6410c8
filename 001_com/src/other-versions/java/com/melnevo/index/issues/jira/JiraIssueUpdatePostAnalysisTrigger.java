/*
 * Runs after a revision analysis and writes Melnevo data into the Jira issues linked to the
 * scheduling commit. execute first checks shadow mode, then loads the project's Jira connector and
 * builds a client from it. If any of these steps fails, it stops without touching Jira.
 * getIssuesToUpdate then gathers issue ids according to the commit's types. Each issue found in
 * the IssueIndex gets a message built from finding churn and test gap ratio, depending on the
 * configured categories. That message is sent while holding a lock named after the Jira server and
 * issue.
 */
package com.melnevo.index.issues.jira;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.external.status.ExternalAnalysisPartitionInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.findings.calculation.FindingsServiceUtils;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.query.TgaRequestUtils;
import com.melnevo.index.testgap.trend.NewlyCoveredMethodsIndex;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.model.jira_connector.EJiraIssueUpdateCategory;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ShadowModeOption;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.run.PostRevisionAnalysisTriggerBase;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Updates Jira issues with Melnevo analysis data. */
public class JiraIssueUpdatePostAnalysisTrigger extends PostRevisionAnalysisTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Lock names are this prefix, then the client's server URI, '_' and the issue id. Updates to
	 * one issue on one server are serialized, while different issues or servers get different
	 * locks.
	 */
	private static final String JIRA_UPDATE_LOCK_PREFIX = "jira-update-lock_";

	@Override
	public void execute() throws StorageException {
		// Checked before any connector or credential lookup, so shadow mode never contacts Jira.
		if (ShadowModeOption.isShadowModeEnabled(openGlobalStorageSystem())) {
			return;
		}

		Optional<JiraBugTrackerConnectorDescriptor> connectorDescriptor = loadConnectorDescriptor();
		// loadConnectorDescriptor has already logged the configuration error, so returning here
		// ends the run quietly.
		if (!connectorDescriptor.isPresent()) {
			return;
		}

		Optional<JiraIssueUpdater> jiraClient = setupJiraClient(connectorDescriptor.get());
		if (!jiraClient.isPresent()) {
			return;
		}

		// The same mapping index is used both to find issues and to compute each issue's finding
		// churn.
		RepositoryCommitIssueMappingIndex mappingIndex = openIndexInProject(RepositoryCommitIssueMappingIndex.class,
				null);
		Set<EJiraIssueUpdateCategory> categories = connectorDescriptor.get().getIssueUpdateCategories();

		// Issues are derived only from the commit that scheduled this trigger, not from earlier
		// commits on the branch.
		Set<String> issuesToUpdate = getIssuesToUpdate(jobDescriptor.getSchedulingCommit(), mappingIndex, categories);
		updateIssues(jiraClient.get(), issuesToUpdate, mappingIndex, categories);
	}

	/** Updates all the given {@code issuesToUpdate} in Jira. */
	private void updateIssues(JiraIssueUpdater jiraClient, Set<String> issuesToUpdate,
			RepositoryCommitIssueMappingIndex mappingIndex,
			Set<EJiraIssueUpdateCategory> categories) throws StorageException {
		IssueIndex issueIndex = openIndexInProject(IssueIndex.class);

		for (String issueId : issuesToUpdate) {
			// An issue id can come from the commit mapping yet be unknown to the IssueIndex; such
			// ids are skipped instead of being sent to Jira.
			if (issueIndex.getValue(issueId) == null) {
				// only continue to update issues that are in the IssueIndex
				continue;
			}
			try {
				MelnevoJiraMessageRow message = computeMessageForIssue(issueId, categories, mappingIndex,
						jobDescriptor.getSchedulingCommit().getBranchName());
				// A message with nothing to report causes no lock and no HTTP request.
				if (!message.isEmpty()) {
					updateIssueConcurrent(jiraClient, issueId, message);
				}
			} catch (BugTrackerException | URISyntaxException | IOException ex) {
				// Only transport and tracker errors are caught per issue, so the loop goes on to
				// the next one. A StorageException still propagates and aborts all remaining
				// issues.
				LOGGER.error("Unable to send data to Jira server. Skipping to next issue. ("
						+ this.getClass().getName() + ").", ex);
			}
		}
	}

	/** Gets all issues for which the jira issue update should be triggered. */
	@VisibleForTesting
	Set<String> getIssuesToUpdate(CommitDescriptor schedulingCommit, RepositoryCommitIssueMappingIndex mappingIndex,
			Set<EJiraIssueUpdateCategory> categories) throws StorageException {
		RepositoryLogIndex repositoryLogIndex = openIndexInProject(RepositoryLogIndex.class);
		RepositoryLogEntry logEntry = repositoryLogIndex.getEntry(schedulingCommit);
		// Without a log entry or commit types, nothing can be attributed to the commit, so no
		// issue is updated.
		if (logEntry == null || logEntry.getCommitTypes() == null) {
			return Collections.emptySet();
		}

		// A set is used because one issue can be reached through several routes, for example both
		// a code commit and a blacklisting change.
		Set<String> issuesToUpdate = new HashSet<>();
		EnumSet<ECommitType> commitTypes = logEntry.getCommitTypes();
		// Coverage uploads count only when TGA_COVERAGE is configured, while code and blacklist
		// commits count whatever the categories. Example: types {CODE_COMMIT, BLACKLIST_COMMIT}
		// with categories {FINDINGS_BALANCE} give the union of both lookups, and coverage is never
		// queried.
		if (commitTypes.contains(ECommitType.EXTERNAL_ANALYSIS)
				&& categories.contains(EJiraIssueUpdateCategory.TGA_COVERAGE)) {
			issuesToUpdate.addAll(getIssuesAffectedByCoverageUpload(schedulingCommit));
		}
		if (commitTypes.contains(ECommitType.CODE_COMMIT)) {
			issuesToUpdate.addAll(getIssuesForCodeCommit(schedulingCommit, mappingIndex));
		}
		if (commitTypes.contains(ECommitType.BLACKLIST_COMMIT)) {
			issuesToUpdate.addAll(getIssuesAffectedByBlacklistingEvent(schedulingCommit, mappingIndex));
		}

		return issuesToUpdate;
	}

	private static List<String> getIssuesForCodeCommit(CommitDescriptor schedulingCommit,
			RepositoryCommitIssueMappingIndex mappingIndex) throws StorageException {
		List<String> issuesForCommit = mappingIndex.getIssuesForCommit(schedulingCommit);
		// A commit with no mapping yields null, which is turned into an empty list so addAll in
		// the caller is safe.
		return CollectionUtils.emptyIfNull(issuesForCommit);
	}

	/**
	 * A blacklisting commit changes no code itself. It maps the files it touched to the commits in
	 * those files' history, and those commits to issues.
	 */
	private HashSet<String> getIssuesAffectedByBlacklistingEvent(CommitDescriptor schedulingCommit,
			RepositoryCommitIssueMappingIndex mappingIndex)
			throws StorageException {
		// retrieve files changed in blacklisting commit
		RepositoryLogFileIndex repositoryLogFileIndex = openIndexInProject(RepositoryLogFileIndex.class);
		List<RepositoryLogFileEntry> logFileEntries = repositoryLogFileIndex.getEntriesByCommit(schedulingCommit);
		// Paths are deduplicated, so each file is looked up in the history once, even if several
		// log entries name it.
		Set<String> affectedPaths = new HashSet<>();
		logFileEntries.forEach(logFileEntry -> affectedPaths.add(logFileEntry.getUniformPath()));

		// query history of changed files to map them to commits
		ElementHistoryIndex elementHistoryIndex = openIndexInProject(ElementHistoryIndex.class,
				HistoryAccessOption.readTimestamp(schedulingCommit.getBranchName(),
						schedulingCommit.getTimestamp()));
		// The history is read as of the scheduling commit's branch and timestamp, so commits after
		// it cannot pull in extra issues.
		ArrayList<String> pathList = new ArrayList<>(affectedPaths);
		List<ElementHistoryEntry> historyEntries = elementHistoryIndex.getValues(pathList);
		// Only history commits on the scheduling commit's branch are kept. A history entry whose
		// commit lies on another branch contributes no issues.
		Set<CommitDescriptor> commitsToFiles = CollectionUtils.map(historyEntries,
				CommitAssociatedObjectBase::getCommit).stream()
				.filter(commit -> commit.getBranchName().equals(schedulingCommit.getBranchName()))
				.collect(Collectors.toSet());

		// use mapping to turn commits into issue id's
		List<List<String>> issuesForCommits = CollectionUtils
				.filterNullEntries(mappingIndex.getIssuesForCommits(new ArrayList<>(commitsToFiles)));
		HashSet<String> issueIds = new HashSet<>();
		issuesForCommits.forEach(issueIds::addAll);

		return issueIds;
	}

	/** Returns all issues for which a new coverage is reported. */
	@VisibleForTesting
	Set<String> getIssuesAffectedByCoverageUpload(CommitDescriptor schedulingCommit) throws StorageException {
		ExternalAnalysisStatusIndex externalAnalysisStatusIndex = openIndexInProject(ExternalAnalysisStatusIndex.class,
				null);
		List<ExternalAnalysisPartitionInfo> partitions = externalAnalysisStatusIndex.getPartitionInfos();
		// The names of every known external-analysis partition are passed, so a method newly
		// covered by an upload to any partition counts.
		List<String> partitionNames = partitions.stream().map(ExternalAnalysisPartitionInfo::getName)
				.collect(Collectors.toList());

		NewlyCoveredMethodsIndex newlyCoveredMethodsIndex = openIndexInProject(NewlyCoveredMethodsIndex.class, null);
		Set<MethodLocation> newlyCoveredMethods = newlyCoveredMethodsIndex
				.getNewlyCoveredMethodLocations(schedulingCommit, partitionNames);

		// The method-to-issue mappings are read as of the scheduling commit, matching the coverage
		// state just computed.
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readTimestamp(schedulingCommit.getBranchName(),
				schedulingCommit.getTimestamp());
		MethodIssueIndex methodIssueIndex = openIndexInProject(MethodIssueIndex.class, historyAccessOption);
		return methodIssueIndex.getIssuesFromPathBasedMappings(Lists.newArrayList(newlyCoveredMethods));
	}

	private void updateIssueConcurrent(JiraIssueUpdater jiraClient, String issueId, MelnevoJiraMessageRow message)
			throws BugTrackerException, URISyntaxException, IOException, StorageException {
		// Example: for issue "ABC-12" the name is the prefix, then the server URI, then "_ABC-12".
		String lockName = JIRA_UPDATE_LOCK_PREFIX + jiraClient.getJiraServerUri() + '_' + issueId;
		Lock jiraUpdateLock = lockProvider.obtainLock(lockName);
		try {
			jiraUpdateLock.lock();
			// updateIssue reads the issue's current content and then writes the merged result.
			// Holding the lock keeps two triggers from interleaving that read and write on the
			// same issue.
			jiraClient.updateIssue(issueId, message);
		} finally {
			jiraUpdateLock.unlock();
		}
	}

	/** Create the message for the given issue id that has to be sent to Jira. */
	@VisibleForTesting
	MelnevoJiraMessageRow computeMessageForIssue(String issueId, Set<EJiraIssueUpdateCategory> categories,
			RepositoryCommitIssueMappingIndex mappingIndex, String branch)
			throws StorageException {
		// Both sections are optional and independent. An unconfigured category or missing data
		// leaves its Optional empty and reaches the builder as null.
		Optional<FindingChurnList> issueFindingChurn = Optional.empty();
		if (categories.contains(EJiraIssueUpdateCategory.FINDINGS_BALANCE)) {
			FindingChurnListIndex findingChurnListIndex = openIndexInProject(FindingChurnListIndex.class);
			// Blacklist state is read at the head of the branch, so the balance reflects the
			// latest blacklisting rather than the commit's timestamp.
			FindingBlacklistIndex blacklistIndex = openIndexInProject(FindingBlacklistIndex.class,
					HistoryAccessOption.readHead(branch));
			issueFindingChurn = FindingsServiceUtils.getBlacklistAwareFindingChurnForIssue(issueId,
					findingChurnListIndex, mappingIndex, blacklistIndex);
			if (!issueFindingChurn.isPresent()) {
				LOGGER.info("Finding churn data for issue " + issueId + " not available. Skipping. ("
						+ this.getClass().getName() + ").");
			}
		}

		Optional<Double> issueTestGapRatio = Optional.empty();
		if (categories.contains(EJiraIssueUpdateCategory.TGA_COVERAGE)) {
			// The ratio comes from the test gap data across the whole project for this issue, not
			// just from the scheduling commit.
			issueTestGapRatio = TgaRequestUtils.calculateTestGapRatioForIssue(issueId, getIndexLayer(),
					getProjectId());
			if (!issueTestGapRatio.isPresent()) {
				LOGGER.info("Test gap data for issue " + issueId + " not available. Skipping. ("
						+ this.getClass().getName() + ").");
			}
		}

		return buildMessageForIssue(issueId, issueFindingChurn.orElse(null), issueTestGapRatio.orElse(null));
	}

	private MelnevoJiraMessageRow buildMessageForIssue(String issueId, FindingChurnList issueFindingChurn,
			Double issueTestGapRatio) throws StorageException {
		// The alias identifies the project in generated links, while the looked-up project name is
		// what the message shows.
		String projectAlias = getProjectAlias();
		String baseUrl = BaseUrlOption.getBaseUrl(openGlobalIndex(ServerOptionIndex.class));

		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
		String projectName = projectIndex.findProjectName(projectAlias);

		MelnevoJiraMessageRow message = new MelnevoJiraMessageRow();
		message.setProjectName(projectName);
		// Both setters are called even when their data is null, so the row layout is built the
		// same way whatever data is present.
		message.setFindingChurn(projectAlias, baseUrl, issueId, issueFindingChurn);
		message.setTgaRatio(projectAlias, baseUrl, issueId, issueTestGapRatio);
		message.skipToNextLine();
		return message;
	}

	/**
	 * Load the Jira connector configuration for this project.
	 *
	 * @return {@code Optional.empty()} if connector couldn't be loaded.
	 */
	@VisibleForTesting
	Optional<JiraBugTrackerConnectorDescriptor> loadConnectorDescriptor() throws StorageException {
		JiraBugTrackerConnectorDescriptor connectorDescriptor;
		try {
			// The connector is loaded for the JIRA tracker type and cast to the Jira descriptor. A
			// StorageException is not caught here and propagates to execute.
			connectorDescriptor = (JiraBugTrackerConnectorDescriptor) ConnectorUtils
					.loadIssueTrackerConnectorFromStorage(getProjectId(), getIndexLayer(), EIssueTracker.JIRA);
		} catch (ProjectConfigurationException ex) {
			LOGGER.error("Could not load Jira connector configuration. Updating Jira issues not possible. ("
					+ this.getClass().getName() + ").", ex);
			return Optional.empty();
		}
		return Optional.of(connectorDescriptor);
	}

	/**
	 * Set up a client for access to jira. Used to send data to the server.
	 *
	 * @return {@code Optional.empty()} if client couldn't be set up.
	 */
	@VisibleForTesting
	Optional<JiraIssueUpdater> setupJiraClient(JiraBugTrackerConnectorDescriptor connectorDescriptor)
			throws StorageException {
		JiraIssueUpdater client;
		try {
			// Creation fails with BugTrackerException, for example when the connector has no
			// account or the referenced credentials do not exist. Such a failure is logged and
			// turned into an empty result.
			client = JiraIssueUpdater.clientFromConnectorFactory(connectorDescriptor,
					openGlobalIndex(ExternalCredentialsIndex.class));
		} catch (BugTrackerException ex) {
			LOGGER.error("Jira issue tracker client setup error. (" + this.getClass().getName() + ").", ex);
			return Optional.empty();
		}
		return Optional.of(client);
	}

}
