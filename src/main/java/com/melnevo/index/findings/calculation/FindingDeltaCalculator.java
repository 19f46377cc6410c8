package com.melnevo.index.findings.calculation;

import com.melnevo.index.code_change.CodeChangeIndex;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.FindingsSummaryInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Utility class for the computation of {@link FindingDelta}s.
 */
public class FindingDeltaCalculator {

	/**
	 * Computes the finding delta between two commits for the given uniform path and
	 * applies the given filter settings on the resulting delta.
	 * 
	 * @param numericDeltaOnly
	 *            if {@code true}, the list of findings will be empty, finding
	 *            summary will be {@code null} and the {@link FindingDelta} will
	 *            only carry the numbers of added, changed-code and removed
	 *            findings. Setting this to {@code true} skips the summary
	 *            computation and the death commit update.
	 */
	public static FindingDelta computeDeltaAndApplyFindingsFilterSettings(String uniformPath, CommitDescriptor start,
			CommitDescriptor end, BasicFindingsFilterSettings filterSettings, boolean numericDeltaOnly,
			FindingsCalculationInfo calculationInfo) throws StorageException {

		// The unfiltered delta is computed with the same numericDeltaOnly flag. When it is true,
		// no summary is built and no death commits are written during this step.
		FindingDelta findingDelta = computeUnfilteredDelta(uniformPath, start, end, calculationInfo, numericDeltaOnly);

		FindingDelta filteredFindingDelta = applyFilter(findingDelta, filterSettings, calculationInfo);

		if (numericDeltaOnly) {
			// The reduction to counts happens after filtering, so the numbers reflect the filter
			// settings and not the raw delta.
			return getNumericDeltaOnly(filteredFindingDelta);
		}
		return filteredFindingDelta;
	}

	/**
	 * @return the given {@link FindingDelta} reduced just to the numbers of its
	 *         added, changed-code and removed findings.
	 */
	public static FindingDelta getNumericDeltaOnly(FindingDelta filteredFindingDelta) {
		return FindingDelta.createNumericOnly(filteredFindingDelta.getAddedFindings().size(),
				filteredFindingDelta.getFindingsInChangedCode().size(),
				filteredFindingDelta.getRemovedFindings().size());
	}

	/**
	 * Apply filter on the added, changed-code and removed findings of the
	 * {@link FindingDelta}, see
	 * {@link #filterFindings(List, BasicFindingsFilterSettings, SchemaAwareStorageSystem, boolean)}
	 * for details.
	 */
	public static FindingDelta applyFilter(FindingDelta findingDelta, BasicFindingsFilterSettings filterSettings,
			FindingsCalculationInfo calculationInfo) throws StorageException {
		SchemaAwareStorageSystem projectStorageSystem = calculationInfo.getProjectStorageSystem();
		// The category filter is always enabled here, so category, group, type and guideline
		// filters all apply to each of the three lists.
		List<TrackedFinding> filteredAddedFindings = filterFindings(findingDelta.getAddedFindings(), filterSettings,
				projectStorageSystem, true);
		List<TrackedFinding> filteredChangedCodeFindings = filterFindings(findingDelta.getFindingsInChangedCode(),
				filterSettings, projectStorageSystem, true);
		List<TrackedFinding> filteredDeletedFindings = filterFindings(findingDelta.getRemovedFindings(), filterSettings,
				projectStorageSystem, true);
		return FindingDelta.create(filteredAddedFindings, filteredChangedCodeFindings, filteredDeletedFindings,
				findingDelta.getFindingSummary());
	}

	/**
	 * Computes the elements of a finding delta for the given uniform path between
	 * two commits. Does not apply any filters!
	 * 
	 * @param numericDeltaOnly
	 *            {@code true} if only a numeric delta info shall be computed and
	 *            the lists of findings shall be empty.
	 * @param calculationInfo
	 *            state and configuration for the calculation of this finding delta.
	 * @return the {@link FindingDelta} for the given paths between start and end.
	 */
	public static FindingDelta computeUnfilteredDelta(String uniformPath, CommitDescriptor start, CommitDescriptor end,
			FindingsCalculationInfo calculationInfo, boolean numericDeltaOnly) throws StorageException {
		// Findings present at start are provisionally "deleted", and those present at end are
		// provisionally "added". Ids found in both are removed from both sets below.
		Map<String, TrackedFinding> deletedFindings = getFindings(uniformPath, start, calculationInfo);
		Map<String, TrackedFinding> addedFindings = getFindings(uniformPath, end, calculationInfo);

		Set<String> commonFindings = CollectionUtils.intersectionSet(deletedFindings.keySet(), addedFindings.keySet());
		// This must run before the common ids are removed from addedFindings, because it looks
		// them up there. The end-commit version of each common finding is used.
		List<TrackedFinding> changedCodeFindings = getFindingsInChangedCode(start, end, addedFindings, commonFindings,
				calculationInfo);

		// These removals on the key views also remove the map entries, leaving only findings that
		// really disappeared or really appeared.
		deletedFindings.keySet().removeAll(commonFindings);
		addedFindings.keySet().removeAll(commonFindings);
		List<TrackedFinding> allFindings = new ArrayList<>();
		allFindings.addAll(deletedFindings.values());
		allFindings.addAll(changedCodeFindings);
		allFindings.addAll(addedFindings.values());

		FindingsSummaryInfo findingSummary = null;
		if (!numericDeltaOnly) {
			// The summary covers removed, changed-code and added findings together.
			findingSummary = FindingsSummaryCalculator.createFindingsSummary(allFindings, false, calculationInfo);
			// Only findings alive at end are candidates. Those whose ids are absent at the branch
			// head get a death commit, which is a write to the tracked findings index as a side
			// effect of computing a delta.
			updateDeathCommits(end, addedFindings.values(), changedCodeFindings,
					FindingsServiceUtils
							.getFindingsAtCommit(uniformPath, HistoryAccessOption.readHead(end.getBranchName()),
									calculationInfo)
							.keySet(),
					calculationInfo);
		}
		return FindingDelta.create(addedFindings.values(), changedCodeFindings, deletedFindings.values(),
				findingSummary);
	}

	/**
	 * Sets the death commit on all findings that are alive at the end of this
	 * range, but not in HEAD.
	 */
	private static void updateDeathCommits(CommitDescriptor end, Collection<TrackedFinding> filteredAddedFindings,
			Collection<TrackedFinding> filteredChangedCodeFindings, Set<String> headFindings,
			FindingsCalculationInfo calculationInfo) throws StorageException {
		HistoryAccessOption accessBranchHead = HistoryAccessOption.readHead(end.getBranchName());
		// unionList can contain a finding twice if it is both added and in changed code. That
		// cannot happen here, because the common ids were already removed from the added set.
		List<TrackedFinding> findingsToUpdate = CollectionUtils.unionList(filteredAddedFindings,
				filteredChangedCodeFindings);
		// Findings still present at head are still alive, so they keep no death commit.
		findingsToUpdate = CollectionUtils.filter(findingsToUpdate, finding -> !headFindings.contains(finding.getId()));
		calculationInfo.getProjectStorageSystem()
				.openProjectIndex(TrackedFindingsByIdIndex.class, accessBranchHead)
				.updateDeathCommits(findingsToUpdate);
	}

	/**
	 * Apply the configured {@link BasicFindingsFilterSettings}, see
	 * {@link FindingFilterUtils}.
	 *
	 * @param applyCategoryFilter
	 *            If {@code true}, the filters which are dependent on the needed
	 *            finding categories or types to compute values for the enabled
	 *            metrics within the filter settings (see
	 *            {@link FindingFilterUtils#filterByCategoriesGroupsTypes} and
	 *            {@link FindingFilterUtils#filterByGuideline}) are performed.
	 */
	public static List<TrackedFinding> filterFindings(List<TrackedFinding> findings,
			BasicFindingsFilterSettings filterSettings, SchemaAwareStorageSystem projectStorageSystem,
			boolean applyCategoryFilter) throws StorageException {
		List<TrackedFinding> filteredFindings = findings;
		if (applyCategoryFilter) {
			filteredFindings = FindingFilterUtils.filterByCategoriesGroupsTypes(filteredFindings, filterSettings);
		}
		filteredFindings = FindingFilterUtils.filterByAssessment(filteredFindings, filterSettings);
		filteredFindings = FindingFilterUtils.filterByIncludedAndExcludedPaths(filteredFindings, filterSettings);
		// The regex filter needs the finding type descriptions from the schema index. It
		// presumably matches on more than the message alone.
		filteredFindings = FindingFilterUtils.filterByRegex(filteredFindings, filterSettings, projectStorageSystem
				.openProjectIndex(FindingsSchemaIndex.class, null).getFindingTypeDescriptions());
		// The guideline filter runs after the cheaper filters, so it sees an already reduced list.
		if (applyCategoryFilter) {
			filteredFindings = FindingFilterUtils.filterByGuideline(filteredFindings, filterSettings);
		}
		// The task-related filter always runs last, whatever the value of applyCategoryFilter.
		filteredFindings = FindingFilterUtils.filterTaskRelatedFindings(filteredFindings,
				projectStorageSystem.openProjectIndex(TaskIndex.class, null), filterSettings);
		return filteredFindings;
	}

	/** Returns all findings that are marked as "in changed code". */
	private static List<TrackedFinding> getFindingsInChangedCode(CommitDescriptor start, CommitDescriptor end,
			Map<String, TrackedFinding> findings, Set<String> findingsKeys, FindingsCalculationInfo calculationInfo)
			throws StorageException {
		List<TrackedFinding> findingsInChangedCode = new ArrayList<>();
		// Every key must be present in the map. A missing key would add null to the list.
		for (String key : findingsKeys) {
			TrackedFinding finding = findings.get(key);
			findingsInChangedCode.add(finding);
		}

		// The code change index is read as of the end commit. The start timestamp bounds which
		// changes count, so a finding counts only if its code changed within the range.
		CodeChangeIndex codeChangeIndex = calculationInfo.getProjectStorageSystem().openProjectIndex(
				CodeChangeIndex.class, HistoryAccessOption.readTimestamp(end.getBranchName(), end.getTimestamp()));
		return codeChangeIndex.reduceToFindingsInChangedCode(findingsInChangedCode, start.getTimestamp());
	}

	/** Loads the set of findings for the given path and calculation commit. */
	private static Map<String, TrackedFinding> getFindings(String uniformPath, CommitDescriptor commit,
			FindingsCalculationInfo calculationInfo) throws StorageException {
		return FindingsServiceUtils.getFindingsAtCommit(uniformPath, getTrackedFindingsHistoryAccessOption(commit),
				calculationInfo);
	}

	private static HistoryAccessOption getTrackedFindingsHistoryAccessOption(CommitDescriptor commit) {
		// Findings are read as of the commit's timestamp on its branch, not from the branch head.
		return HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp());
	}

}
