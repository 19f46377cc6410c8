package com.melnevo.index.merge_request;

import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.findings.calculation.BasicFindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingDeltaCalculator;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.findings.calculation.FindingsServiceUtils;
import com.melnevo.index.findings.calculation.FindingsSummaryCalculator;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.FindingsSummaryInfo;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Calculator for the {@link FindingDelta} representing the code churn within the scope of a merge request.
 * <p>
 * This class computes different types of findings of a {@link FindingDelta} relative to the {@link MergeBaseInfo}
 * <ul>
 * <li>added</li>
 * <li>removed</li>
 * <li>in changed code</li>
 * </ul>
 * The calculation is described below.
 * <ul>
 * <li>Added/Removed Non-Blacklisted findings are those that only exist on source</li>
 * <li>Findings in Changed Code (i.e. those been resolved or introduced since the merge base) and contained in the set
 * of target findings</li>
 * </ul>
 * </p>
 */
public class MergeRequestFindingChurnCalculator {

	private static final Logger LOGGER = LogManager.getLogger();

	private final CommitDescriptor source;
	private final CommitDescriptor target;
	private final BasicFindingsFilterSettings filterSettings;
	private final FindingsCalculationInfo calculationInfo;
	private final MergeBaseInfo mergeBaseInfo;

	private MergeRequestFindingChurnCalculator(CommitDescriptor source, CommitDescriptor target,
			BasicFindingsFilterSettings filterSettings, FindingsCalculationInfo calculationInfo,
			MergeBaseInfo mergeBaseInfo) {
		this.source = source;
		this.target = target;
		this.filterSettings = filterSettings;
		this.calculationInfo = calculationInfo;
		this.mergeBaseInfo = mergeBaseInfo;
	}

	/**
	 * Calculates and returns the {@link FindingDelta} of a merge request scope. The delta contains the added and
	 * removed findings and the findings in changed code.
	 */
	public static FindingDelta getFindingDeltaForMerge(CommitDescriptor source, CommitDescriptor target,
			BasicFindingsFilterSettings filterSettings, FindingsCalculationInfo calculationContext,
			MergeBaseInfo mergeBaseInfo) throws StorageException {
		return new MergeRequestFindingChurnCalculator(source, target, filterSettings, calculationContext, mergeBaseInfo)
				.calculate();
	}

	private FindingDelta calculate() throws StorageException {
		// The branch point is preferred over the merge base when both exist, so added and removed
		// findings are measured from where the source branch actually started.
		CommitDescriptor startCommit = mergeBaseInfo.getBranchPoint().orElse(mergeBaseInfo.getMergeBase());
		FindingDelta sourceDelta = FindingDeltaCalculator
				.computeUnfilteredDelta("", startCommit, source, calculationInfo, false);

		// Only ids are kept, because the target findings serve solely as a membership test for
		// findings in changed code.
		Set<String> findingIdsInTarget = toFindingIds(FindingsServiceUtils.getFindingsAtCommit("",
				HistoryAccessOption.readTimestamp(target.getBranchName(), target.getTimestamp()),
				calculationInfo)
				.values());

		List<TrackedFinding> addedFindings = calculateAddedFindings(sourceDelta.getAddedFindings());
		List<TrackedFinding> removedFindings = calculateRemovedFindings(sourceDelta.getRemovedFindings());
		// Added and removed findings are filtered against the target first, so findings arriving
		// through a merge of target into source are not reported.
		List<TrackedFinding> changedCodeFindings = calculateFindingsInChangedCode(findingIdsInTarget);

		// removes findings blacklisted on either source or target from the computed lists
		removeBlacklistedFindings(addedFindings, changedCodeFindings);

		// The summary counts only the added findings after blacklist removal, not removed findings
		// or findings in changed code.
		FindingsSummaryInfo summary = FindingsSummaryCalculator.createFindingsSummary(addedFindings, false,
				calculationInfo);

		FindingDelta findingDelta = FindingDelta.create(addedFindings, changedCodeFindings, removedFindings, summary);
		// The filter settings are applied last, so the summary above is computed before filtering.
		return FindingDeltaCalculator.applyFilter(findingDelta, filterSettings, calculationInfo);
	}

	private static Set<String> toFindingIds(Collection<TrackedFinding> findings) {
		return new HashSet<>(CollectionUtils.map(findings, TrackedFinding::getId));
	}

	private void removeBlacklistedFindings(List<TrackedFinding> addedFindings, List<TrackedFinding> changedCodeFindings) {
		// A set is used so an id present in both lists is looked up only once per commit.
		Set<String> findingIds = new HashSet<>(CollectionUtils.map(addedFindings, TrackedFinding::getId));
		findingIds.addAll(CollectionUtils.map(changedCodeFindings, TrackedFinding::getId));

		List<String> findingIdList = new ArrayList<>(findingIds);

		// A finding counts as blacklisted if either the source or the target state blacklists it.
		Set<String> idsOfBlacklistedFindings = new HashSet<>(getBlacklistedFindingIds(source, findingIdList));
		idsOfBlacklistedFindings.addAll(getBlacklistedFindingIds(target, findingIdList));

		addedFindings.removeIf(finding -> idsOfBlacklistedFindings.contains(finding.getId()));
		changedCodeFindings.removeIf(finding -> idsOfBlacklistedFindings.contains(finding.getId()));
	}

	private List<String> getBlacklistedFindingIds(CommitDescriptor commit, List<String> findingIdsToConsider) {
		try {
			FindingBlacklistIndex blacklistIndex = calculationInfo.getProjectStorageSystem()
					.openProjectIndex(FindingBlacklistIndex.class, HistoryAccessOption
							.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
			// Null entries stand for ids with no blacklist entry and are dropped before mapping.
			return CollectionUtils.map(CollectionUtils.filterNullEntries(blacklistIndex.getValues(findingIdsToConsider)),
					FindingBlacklistInfo::getFindingId);
		} catch (StorageException e) {
			// A storage failure here is logged and treated as no blacklisted findings, so the
			// calculation continues and may show blacklisted findings.
			LOGGER.error("Error retrieving blacklisted findings in merge request for commit " + commit, e);
			return CollectionUtils.emptyList();
		}
	}

	/**
	 * Filters out findings that are added in source but were already present in target. In the common scenario that
	 * the target branch was merged into the source branch, all findings created in target will show up as added
	 * findings in source. We do not want to show such irrelevant findings as part of the justified ones for the
	 * pull request to the developer.
	 */
	private List<TrackedFinding> calculateAddedFindings(List<TrackedFinding> addedInSource) throws StorageException {
		List<TrackedFinding> addedFindings = new ArrayList<>();

		List<String> addedInSourceIds = CollectionUtils.map(addedInSource, TrackedFinding::getId);
		List<TrackedFinding> findingsInTarget = retrieveFindingsOnTargetById(addedInSourceIds);

		// This relies on the lookup returning one entry per id in the same order, so index i
		// refers to the same finding in both lists.
		for (int i = 0; i < addedInSource.size(); i++) {
			// A finding is kept only if the target has no entry for its id at all, whether alive
			// or dead.
			if (findingsInTarget.get(i) == null) {
				addedFindings.add(addedInSource.get(i));
			}
		}
		return addedFindings;
	}

	/**
	 * Filters out the findings that are removed in the source but were already removed in the target. In the common
	 * scenario that the target branch was merged into the source branch, all findings removed in target will show up as
	 * removed findings in source (though they did not exist there). We do not want to show such irrelevant findings as
	 * part of the justified ones for the pull request to the developer.
	 */
	private List<TrackedFinding> calculateRemovedFindings(List<TrackedFinding> removedInSource) throws StorageException {
		List<TrackedFinding> removedFindings = new ArrayList<>();

		// identify the findings that are also removed in target, no matter whether they exist in the merge base
		List<String> removedInSourceIds = CollectionUtils.map(removedInSource, TrackedFinding::getId);
		List<TrackedFinding> findingsInTarget = retrieveFindingsOnTargetById(removedInSourceIds);
		for (int i = 0; i < removedInSource.size(); i++) {
			// A removal is kept only if the finding still exists on target and is alive there; a
			// missing or dead finding means target already lacks it.
			if (findingsInTarget.get(i) != null && findingsInTarget.get(i).getDeathCommit() == null) {
				removedFindings.add(removedInSource.get(i));
			}
		}
		return removedFindings;
	}

	/**
	 * Returns the findings on the target with the given ids, in the same order as the ids (with null for ids not found).
	 */
	private List<TrackedFinding> retrieveFindingsOnTargetById(List<String> findingIds) throws StorageException {
		TrackedFindingsByIdIndex trackedFindingsByIdIndex = calculationInfo.getProjectStorageSystem()
				.openProjectIndex(TrackedFindingsByIdIndex.class,
						HistoryAccessOption.readTimestamp(target.getBranchName(), target.getTimestamp()));
		return trackedFindingsByIdIndex.getValues(findingIds);
	}

	/**
	 * Calculates the findings existing within changed code that have been either resolved or introduced since the
	 * merge base.
	 */
	private List<TrackedFinding> calculateFindingsInChangedCode(Set<String> findingIdsInTarget) throws StorageException {
		// if there is no branch point information we cannot calculate findings that are in changed code
		if(mergeBaseInfo.getBranchPoint().isEmpty()) {
			// Without a branch point, findings in changed code are always empty, even when a merge
			// base is known.
			return Collections.emptyList();
		}
		CommitDescriptor startCommit = mergeBaseInfo.getBranchPoint().get();
		FindingDelta changedCodeFindingsDelta = FindingDeltaCalculator.computeDeltaAndApplyFindingsFilterSettings("",
				startCommit, source, filterSettings, false, calculationInfo);
		// Findings in changed code that no longer exist on target are dropped, since the merge
		// would not bring them into target.
		List<TrackedFinding> findingsWithoutRemovedOnTarget = CollectionUtils
				.filter(changedCodeFindingsDelta.getFindingsInChangedCode(),
						finding -> findingIdsInTarget.contains(finding.getId()));
		return ignoreMergesForFindingsInChangedCode(findingsWithoutRemovedOnTarget);

	}

	/**
	 * Filters out findings in changed code that were introduced by a merge on the source branch. A special
	 * case is a feature branch that was branched off the target branch and merged back into the target branch.
	 * In this scenario, all findings that existed on target will also be considered as being in changed code.
	 * This is undesired since they are not part of the merge request.
	 */
	private List<TrackedFinding> ignoreMergesForFindingsInChangedCode(
			List<TrackedFinding> findingsInChangedCode) throws StorageException {
		// This early return also avoids opening the churn index when there is nothing to match.
		if(findingsInChangedCode.isEmpty()) {
			return Collections.emptyList();
		}
		Set<TrackedFinding> changedFindingsWithoutMergeCommits = new HashSet<>();
		// Collectors.toMap throws on duplicate ids, so this step depends on the input having
		// unique ids.
		Map<String, TrackedFinding> idsToChangedCodeFindings = findingsInChangedCode.stream()
				.collect(Collectors.toMap(TrackedFinding::getId, Function.identity()));

		// The churn index is opened without a history option, so it is read independently of any
		// branch timestamp.
		FindingChurnListIndex findingChurnListIndex = calculationInfo.getProjectStorageSystem()
				.openProjectIndex(FindingChurnListIndex.class, null);
		// Merge commits are skipped, so findings that appear in changed code only through a merge
		// are never confirmed and get dropped.
		List<ParentedCommitDescriptor> nonMergeAncestors = CollectionUtils
				.filter(mergeBaseInfo.getAncestorsOfSource(), Predicate.not(ParentedCommitDescriptor::isMergeCommit));
		for (FindingChurnList findingChurn : findingChurnListIndex.getEntries(nonMergeAncestors)) {
			// Ancestors that have no stored churn list give null entries, which are skipped.
			if (findingChurn == null) {
				continue;
			}
			for (TrackedFinding findingInChangedCode : findingChurn.getFindingsInChangedCode()) {
				// Removing each match from the map confirms every finding only once and lets the
				// loop stop early when the map is empty.
				TrackedFinding originalFindingInChangedCode = idsToChangedCodeFindings
						.remove(findingInChangedCode.getId());
				if (originalFindingInChangedCode != null) {
					changedFindingsWithoutMergeCommits.add(originalFindingInChangedCode);
				}
			}
			if (idsToChangedCodeFindings.isEmpty()) {
				// we already found commits for all findings, stop the scanning process for nonMergeAncestors
				break;
			}
		}
		// The result comes from a HashSet, so the input order of the findings is not preserved.
		return new ArrayList<>(changedFindingsWithoutMergeCommits);

	}
}
