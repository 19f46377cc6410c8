package com.melnevo.index.findings.calculation;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.util.ProjectUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Utils for the {@link FindingsService}. */
public class FindingsServiceUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Returns all findings at a given path as a mapping from finding id to
	 * {@link TrackedFinding}.
	 */
	public static Map<String, TrackedFinding> getFindingsAtCommit(String uniformPath,
			HistoryAccessOption historyAccessOption, FindingsCalculationInfo calculationInfo) throws StorageException {
		// The result is keyed by finding id, so a finding listed under several paths appears once,
		// with the last path read winning.
		PairList<String, List<TrackedFinding>> findings = getFindingsArchitectureAware(
				calculationInfo.getProjectStorageSystem(), historyAccessOption, uniformPath);
		Map<String, TrackedFinding> result = new HashMap<>();
		for (List<TrackedFinding> findingList : findings.extractSecondList()) {
			for (TrackedFinding finding : findingList) {
				result.put(finding.getId(), finding);
			}
		}
		return result;
	}

	private static PairList<String, List<TrackedFinding>> getFindingsForArchitecture(
			SchemaAwareStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption, String uniformPath)
			throws StorageException {
		MetricsToArchitectureMetricsMappingIndex mappingIndex = projectStorageSystem.openProjectIndex(
				MetricsToArchitectureMetricsMappingIndex.class, historyAccessOption);
		// The leaf paths are copied into a list so that the same order is used to look up the
		// findings and to pair them with their results.
		List<String> files = new ArrayList<>(ArchitectureMetricsUtils.getLeafPaths(mappingIndex, uniformPath));
		TrackedFindingsIndex findingsIndex = projectStorageSystem.openProjectIndex(TrackedFindingsIndex.class,
				historyAccessOption);
		return createFindingsResult(files, findingsIndex.getValues(files));
	}

	private static PairList<String, List<TrackedFinding>> createFindingsResult(List<String> files,
			List<ArrayList<TrackedFinding>> findingsForFiles) {
		PairList<String, List<TrackedFinding>> findings = new PairList<>();
		// The index returns values in the order of the requested files, so zipping pairs each file
		// with its own findings; a null value means the file has no stored list.
		PairList.zip(files, findingsForFiles).forEach((file, findingsList) -> {
			if (findingsList == null) {
				LOGGER.warn("Encountered null entry in TrackedFindingsIndex for path: " + file
						+ ". Did the FindingsTracker crash previously? Using empty list.");
				// A missing entry is replaced by an empty list so that callers can iterate every
				// path without null checks.
				findings.add(file, CollectionUtils.emptyList());
			} else {
				findings.add(file, findingsList);
			}
		});
		return findings;
	}

	/**
	 * Returns findings for a file/directory in the current project. If the uniformPath
	 * belongs to an architecture, all findings within that architecture, if it's a
	 * directory, all findings within that directory.
	 */
	public static PairList<String, List<TrackedFinding>> getFindingsArchitectureAware(
			SchemaAwareStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption, String uniformPath)
			throws StorageException {
		// Architecture paths are resolved to their leaf files through the mapping index, because
		// findings are stored under file paths and not under the architecture path.
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			return getFindingsForArchitecture(projectStorageSystem, historyAccessOption, uniformPath);
		}
		// An empty path skips the container check and matches every entry in the prefix lookup
		// below, so the whole project is returned.
		if (!StringUtils.isEmpty(uniformPath)) {
			ContainerIndex containerIndex = projectStorageSystem.openProjectIndex(ContainerIndex.class, "dir",
					historyAccessOption);
			// A trailing slash stops a directory prefix from also matching siblings that share its
			// name, for example "src/a/" excludes "src/ab.java".
			if (containerIndex.getResourceType(uniformPath) == EResourceType.CONTAINER) {
				uniformPath = StringUtils.ensureEndsWith(uniformPath, "/");
			}
		}

		TrackedFindingsIndex findingsIndex = projectStorageSystem.openProjectIndex(TrackedFindingsIndex.class,
				historyAccessOption);
		PairList<String, ArrayList<TrackedFinding>> entriesStartingWith = findingsIndex
				.getEntriesStartingWith(uniformPath);
		return createFindingsResult(entriesStartingWith.extractFirstList(), entriesStartingWith.extractSecondList());
	}

	/**
	 * Returns the {@link FindingChurnList} for the given issue or an empty
	 * {@link Optional} if no finding churn list was found and additionally removes
	 * all blacklisted findings. When {@code removeResolvedFindings} is set to true then
	 * only "found" findings will be returned.
	 * <p>
	 * In that case, also sets the death commits of the tracked findings that died in
	 * the changed code.
	 *
	 * @throws StorageException
	 *             if error occurred opening the index or reading values from it.
	 */
	public static Optional<FindingChurnList> getBlacklistAwareFindingChurnForIssue(
			SchemaAwareStorageSystem projectStorageSystem, MelnevoIssue.MelnevoIssueId issueId, String branch,
			RepositoryCommitIssueMappingIndex mappingIndex, boolean removeResolvedFindings) throws StorageException {
		List<CommitDescriptor> issueCommits = mappingIndex.getCommitsForIssue(issueId);
		// No commits for the issue means there is nothing to aggregate, so the churn indexes are
		// never opened.
		if (issueCommits == null || issueCommits.isEmpty()) {
			return Optional.empty();
		}

		FindingChurnListIndex findingChurnListIndex = projectStorageSystem.openProjectIndex(
				FindingChurnListIndex.class, (HistoryAccessOption) null);
		List<FindingChurnList> findingChurnLists = findingChurnListIndex.getEntries(issueCommits);
		Optional<FindingChurnList> aggregated = FindingChurnList.aggregate(findingChurnLists);
		if (aggregated.isEmpty()) {
			return aggregated;
		}

		FindingBlacklistIndex blacklistIndex = projectStorageSystem.openProjectIndex(FindingBlacklistIndex.class,
				HistoryAccessOption.readHead(branch));
		aggregated = Optional.of(removeBlacklistedFindings(aggregated.get(), blacklistIndex));
		if (removeResolvedFindings) {
			// Death commits and locations must be updated before resolved findings are dropped,
			// since the removal depends on the updated death commits.
			updateDeathCommitsAndLocations(projectStorageSystem, branch, aggregated.get());
			aggregated.get().removeResolvedFindings();
		}
		return aggregated;
	}

	/**
	 * Returns the {@link FindingChurnList}s for the given issue or an empty
	 * {@link Optional} if no finding churn list was found.
	 *
	 * @throws StorageException
	 *             if error occurred opening the index or reading values from it.
	 */
	public static Optional<FindingChurnList> getFindingChurnForIssue(MelnevoIssue.MelnevoIssueId issueId,
			FindingChurnListIndex findingChurnListIndex, RepositoryCommitIssueMappingIndex mappingIndex)
			throws StorageException {
		List<CommitDescriptor> issueCommits = mappingIndex.getCommitsForIssue(issueId);
		if (issueCommits == null || issueCommits.isEmpty()) {
			return Optional.empty();
		}
		// The commits are copied into a new list before they are passed to the index.
		List<FindingChurnList> findingChurnLists = findingChurnListIndex.getEntries(new ArrayList<>(issueCommits));
		return FindingChurnList.aggregate(findingChurnLists);
	}

	/**
	 * Takes a {@link FindingChurnList} and a {@link FindingBlacklistIndex} and
	 * returns a new {@link FindingChurnList} without any of the blacklisted
	 * findings.
	 */
	private static FindingChurnList removeBlacklistedFindings(FindingChurnList findingChurnList,
			FindingBlacklistIndex blacklistIndex) {
		try {
			// When reading the blacklist fails, the unfiltered list is returned and only logged,
			// so the churn is still shown, with blacklisted findings included.
			Set<String> idsOfBlacklistedFindings = new HashSet<>(blacklistIndex.getAllKeys());
			return FindingChurnList.cloneWithRemovedFindings(findingChurnList, idsOfBlacklistedFindings);
		} catch (StorageException e) {
			LOGGER.error("Could not retrieve blacklisted findings", e);
			return findingChurnList;
		}
	}

	/**
	 * Constructs an URL pointing to the web view of the finding. Returns
	 * {@code null} if no base URL is configured.
	 */
	public static String buildFindingURL(TrackedFinding finding, IProjectId projectId,
			SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		String baseUrl = BaseUrlOption.getBaseUrl(globalStorageSystem);
		if (baseUrl != null) {
			PublicProjectId primaryPublicId = ProjectUtils.resolveToPrimaryPublicId(projectId, globalStorageSystem);
			// The base URL is concatenated directly, so it is expected to end with a slash.
			return baseUrl + "findings.html#details/" + primaryPublicId + "/?id=" + finding.getId();
		}
		return null;
	}

	/**
	 * Updates the death commits and the location of all added findings and the
	 * findings that were in changed code of the {@code findingChurnList}.
	 *
	 * <p>Note: The updated properties are written to the index of tracked findings
	 * by id.
	 */
	public static void updateDeathCommitsAndLocations(SchemaAwareStorageSystem projectStorageSystem, String branch,
			FindingChurnList findingChurnList) throws StorageException {
		List<TrackedFinding> addedFindings = findingChurnList.getAddedFindings();
		List<TrackedFinding> findingsInChangedCode = findingChurnList.getFindingsInChangedCode();
		// With no added or changed-code findings there is nothing to update, so the index is never
		// opened.
		if (addedFindings.isEmpty() && findingsInChangedCode.isEmpty()) {
			return;
		}

		List<TrackedFinding> allFindings = CollectionUtils.unionList(addedFindings, findingsInChangedCode);
		HistoryAccessOption accessBranchHead = HistoryAccessOption.readHead(branch);
		TrackedFindingsByIdIndex index = projectStorageSystem.openProjectIndex(TrackedFindingsByIdIndex.class,
				accessBranchHead);
		// Only the death commit, when set, and the location are copied from the current finding;
		// all other stored properties stay as they are.
		index.updateFindingProperties(allFindings, (oldFinding, currentFinding) -> {
			TrackedFindingsByIdIndex.updateDeathCommitIfSet(oldFinding, currentFinding);
			oldFinding.setLocation(currentFinding.getLocation());
		});
	}
}
