package com.melnevo.index.tracking;

import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.code_change.CodeChangeIndex;
import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;
import com.melnevo.index.tracking.algorithm.FindingsTrackingAlgorithm;
import com.melnevo.index.tracking.algorithm.TrackedFindingWithContext;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.core.trigger.EAnalysisStepParameter;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Tracks the findings of the changed files from the parent commits to the scheduling commit: the current findings of
 * a changed file are matched to the tracked findings of the parents (see {@link FindingsTrackingAlgorithm}); matched
 * findings keep their id and birth commit, unmatched ones get an id from the {@link FindingIdManager} and the
 * scheduling commit as birth, and unmatched findings of the (first) parent die at the scheduling commit. Input deltas
 * are merged before processing.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class FindingsTracker extends AnalysisStepBase {

	/** The delta of the findings (keys: partition and path). */
	@DeltaSource(FindingsIndex.class)
	private KeyDelta findingsDelta;

	/** The current findings. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingsIndex findingsIndex;

	/** The current content. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;

	/** The content of the parent commits. */
	@IndexAccess(value = EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY, indexName = "content")
	private List<TokenElementIndex> parentContentIndexes;

	/** The tracked findings of the parent commits. */
	@IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<TrackedFindingsIndex> parentTrackedFindingsIndexes;

	/** The tracked findings (output). */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TrackedFindingsIndex trackedFindingsIndex;

	/** The tracked findings by id (output). */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TrackedFindingsByIdIndex trackedFindingsByIdIndex;

	/** The finding churn of the commits (output). */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingChurnListIndex findingChurnListIndex;

	/** The finding churn counts of the commits (output). */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingChurnCountIndex findingChurnCountIndex;

	/** The blacklist infos (output: those a reused finding id had in another branch). */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingBlacklistIndex blacklistIndex;

	/** The history of the elements (for moved files). */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ElementHistoryIndex historyIndex;

	/** The commits (for the default branch). */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CommitDescriptorIndex commitDescriptorIndex;

	/** The project options (for the partition tracking groups). */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ProjectOptionIndex projectOptionIndex;

	/** The last changes of the code regions (for the findings in changed code). */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CodeChangeIndex codeChangeIndex;

	/** Determines the ids of new findings; its indexes are filled by the engine. */
	@StepParameterObject
	private final FindingIdManager findingIdManager = new FindingIdManager();

	@Override
	public void execute() throws StorageException {
		CommitDescriptor commit = getSchedulingCommit();
		findingIdManager.init(commitDescriptorIndex.getDefaultBranchName());
		List<String> paths = getChangedPaths();
		if (paths.isEmpty()) {
			return;
		}

		List<TrackedFinding> currentFindings = loadCurrentFindings(paths, commit);
		List<Collection<TrackedFinding>> parentFindings = new ArrayList<>();
		for (TrackedFindingsIndex parentIndex : parentTrackedFindingsIndexes) {
			parentFindings.add(loadAliveFindings(parentIndex, paths));
		}

		FindingsTrackingAlgorithm algorithm = FindingsTrackingAlgorithm.createTrackingAlgorithm(commit,
				loadTrackingGroupNameByPartition(), contentIndex, parentContentIndexes, historyIndex,
				getProfilingMonitor());
		PairList<TrackedFindingWithContext, TrackedFindingWithContext> matches = algorithm
				.performTracking(parentFindings, currentFindings);

		Map<TrackedFinding, TrackedFinding> predecessorByFinding = new IdentityHashMap<>();
		for (int i = 0; i < matches.size(); i++) {
			predecessorByFinding.put(matches.getSecond(i).getFinding(), matches.getFirst(i).getFinding());
		}
		List<TrackedFinding> addedFindings = new ArrayList<>();
		for (TrackedFinding finding : currentFindings) {
			if (!predecessorByFinding.containsKey(finding)) {
				addedFindings.add(finding);
			}
		}
		Map<String, String> idByTempId = findingIdManager.determineIds(addedFindings, new ArrayList<>(),
				algorithm.getChangedElements(), commit, trackedFindingsByIdIndex, blacklistIndex);

		List<TrackedFinding> trackedFindings = new ArrayList<>();
		List<TrackedFinding> newlyAddedFindings = new ArrayList<>();
		List<TrackedFinding> keptFindings = new ArrayList<>();
		for (TrackedFinding finding : currentFindings) {
			TrackedFinding predecessor = predecessorByFinding.get(finding);
			if (predecessor != null) {
				TrackedFinding kept = new TrackedFinding(finding, predecessor.getId(), predecessor.getBirthCommit(),
						finding.getFindingIndexPartition(), null);
				trackedFindings.add(kept);
				keptFindings.add(kept);
			} else {
				TrackedFinding added = new TrackedFinding(finding, idByTempId.get(finding.getId()), commit,
						finding.getFindingIndexPartition(), null);
				trackedFindings.add(added);
				newlyAddedFindings.add(added);
			}
		}
		List<TrackedFinding> removedFindings = determineRemovedFindings(parentFindings, matches, commit);

		storeTrackedFindings(paths, trackedFindings, removedFindings);
		storeChurn(commit, newlyAddedFindings, keptFindings, removedFindings);
		persistCharacteristics(trackedFindings, algorithm);
	}

	/** Returns the distinct uniform paths of the findings delta. */
	private List<String> getChangedPaths() {
		Set<String> paths = new LinkedHashSet<>();
		for (PartitionAndPath partitionAndPath : PartitionIndexBase
				.getPartitionAndPaths(findingsDelta.getAllKeysAsStrings())) {
			paths.add(partitionAndPath.getUniformPath());
		}
		return new ArrayList<>(paths);
	}

	/** Loads the current findings of the paths (all partitions), as tracked findings with temporary ids. */
	private List<TrackedFinding> loadCurrentFindings(List<String> paths, CommitDescriptor commit)
			throws StorageException {
		List<TrackedFinding> findings = new ArrayList<>();
		for (String partition : findingsIndex.getPartitions()) {
			for (List<IndexFinding> findingsOfPath : findingsIndex.getFindings(partition, paths)) {
				if (findingsOfPath == null) {
					continue;
				}
				for (IndexFinding finding : findingsOfPath) {
					findings.add(new TrackedFinding(finding, findingIdManager.getNextTempId(), commit, partition, null));
				}
			}
		}
		return findings;
	}

	/** Loads the alive tracked findings of the paths from the index. */
	private static List<TrackedFinding> loadAliveFindings(TrackedFindingsIndex index, List<String> paths)
			throws StorageException {
		List<TrackedFinding> findings = new ArrayList<>();
		for (List<TrackedFinding> findingsOfPath : index.getValues(paths)) {
			if (findingsOfPath == null) {
				continue;
			}
			for (TrackedFinding finding : findingsOfPath) {
				if (finding.isAlive()) {
					findings.add(finding);
				}
			}
		}
		return findings;
	}

	/** Returns the tracking group of each partition in a group (from the project option). */
	private Map<String, String> loadTrackingGroupNameByPartition() throws StorageException {
		Map<String, String> groupByPartition = new HashMap<>();
		Object option = ProjectOptionRegistry.getInstance().getOption("<p>", PartitionTrackingGroupsOption.OPTION_NAME,
				null, PartitionTrackingGroupsOption.class, projectOptionIndex);
		if (!(option instanceof PartitionTrackingGroupsOption)) {
			return groupByPartition;
		}
		String groups = StringUtils.emptyIfNull(((PartitionTrackingGroupsOption) option).trackingGroups);
		for (String group : StringUtils.splitLinesAsList(groups)) {
			for (String partition : StringUtils.splitToList(group, ",")) {
				groupByPartition.put(partition.trim(), group);
			}
		}
		return groupByPartition;
	}

	/** Returns the findings of the first parent that were not matched, with the commit as their death. */
	private static List<TrackedFinding> determineRemovedFindings(List<Collection<TrackedFinding>> parentFindings,
			PairList<TrackedFindingWithContext, TrackedFindingWithContext> matches, CommitDescriptor commit) {
		List<TrackedFinding> removed = new ArrayList<>();
		if (parentFindings.isEmpty()) {
			return removed;
		}
		Set<String> matchedIds = new LinkedHashSet<>();
		for (int i = 0; i < matches.size(); i++) {
			matchedIds.add(matches.getFirst(i).getFinding().getId());
		}
		for (TrackedFinding finding : parentFindings.get(0)) {
			if (!matchedIds.contains(finding.getId())) {
				removed.add(new TrackedFinding(finding, finding.getId(), finding.getBirthCommit(),
						finding.getFindingIndexPartition(), commit));
			}
		}
		return removed;
	}

	/** Stores the tracked findings by path (replacing those of the changed paths) and by id. */
	private void storeTrackedFindings(List<String> paths, List<TrackedFinding> trackedFindings,
			List<TrackedFinding> removedFindings) throws StorageException {
		Map<String, ArrayList<TrackedFinding>> findingsByPath = new HashMap<>();
		for (String path : paths) {
			findingsByPath.put(path, new ArrayList<>());
		}
		for (TrackedFinding finding : trackedFindings) {
			findingsByPath.get(finding.getLocation().getUniformPath()).add(finding);
		}
		PairList<String, ArrayList<TrackedFinding>> values = new PairList<>();
		List<String> emptyPaths = new ArrayList<>();
		for (Map.Entry<String, ArrayList<TrackedFinding>> entry : findingsByPath.entrySet()) {
			if (entry.getValue().isEmpty()) {
				emptyPaths.add(entry.getKey());
			} else {
				values.add(entry.getKey(), entry.getValue());
			}
		}
		trackedFindingsIndex.setValues(values);
		trackedFindingsIndex.removeValues(emptyPaths);

		PairList<String, TrackedFinding> findingsById = new PairList<>();
		for (TrackedFinding finding : trackedFindings) {
			findingsById.add(finding.getId(), finding);
		}
		trackedFindingsByIdIndex.setValues(findingsById);
		trackedFindingsByIdIndex.updateFindingProperties(removedFindings, TrackedFindingsByIdIndex::updateDeathCommitIfSet);
	}

	/**
	 * Stores the churn of the commit: the added and removed findings, and the kept findings whose code the commit
	 * changed (findings in changed code).
	 */
	private void storeChurn(CommitDescriptor commit, List<TrackedFinding> addedFindings,
			List<TrackedFinding> keptFindings, List<TrackedFinding> removedFindings) throws StorageException {
		FindingChurnList churnList = new FindingChurnList(commit);
		churnList.addAddedFindings(addedFindings);
		churnList.addFindingsInChangedCode(
				codeChangeIndex.reduceToFindingsInChangedCode(keptFindings, commit.getTimestamp()));
		churnList.addRemovedFindings(removedFindings);
		findingChurnListIndex.setEntry(churnList);
		findingChurnCountIndex.setEntry(new FindingChurnCount(commit, addedFindings.size(), removedFindings.size()));
	}

	/** Stores the identification characteristics of the findings of the changed paths. */
	private void persistCharacteristics(List<TrackedFinding> trackedFindings, FindingsTrackingAlgorithm algorithm)
			throws StorageException {
		SetMap<UniformPath, TrackedFinding> findingsByPath = new SetMap<>();
		for (TrackedFinding finding : trackedFindings) {
			if (algorithm.getChangedElements().containsKey(finding.getLocation().getUniformPath())) {
				findingsByPath.add(UniformPath.of(finding.getLocation().getUniformPath()), finding);
			}
		}
		findingIdManager.persistFindingsCharacteristics(findingsByPath, algorithm.getChangedElements());
	}
}
