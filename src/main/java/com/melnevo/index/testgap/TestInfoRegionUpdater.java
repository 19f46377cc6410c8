package com.melnevo.index.testgap;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Copies still-valid last-tested timestamps from the previous revision to the
 * current pseudo partition for all regions of all non-deleted and
 * non-from-scratch methods.
 */
public class TestInfoRegionUpdater {

	private final TestInfoProcessorParameters parameters;

	private final CommitDescriptor schedulingCommit;

	/**
	 * Constructor.
	 * 
	 * @param schedulingCommit
	 *            Current revision.
	 * @param parameters
	 *            Parameters for this revision's test info processor step.
	 */
	public TestInfoRegionUpdater(CommitDescriptor schedulingCommit, TestInfoProcessorParameters parameters) {
		this.schedulingCommit = schedulingCommit;
		this.parameters = parameters;
	}

	/** Updates the index for this revision. */
	public void updateLastTestedTimestamps() throws StorageException {
		// Without any partition in an old last-tested index there is nothing to carry over, so
		// neither the delta cleanup nor the copy runs.
		if (!anyPartitionExists()) {
			return;
		}

		// Entries of every path in the delta are dropped first, so the writes below rebuild them
		// for the current revision instead of mixing with stale regions.
		removeLocationChanges();

		List<CommitDescriptor> parentCommits = getParentCommits();
		// Only a merge commit yields parents; a plain commit or a descriptor without parents takes
		// the per-file copy path.
		if (parentCommits.isEmpty()) {
			adjustTestInfosForChangedFiles();
		} else {
			TestInfoMergeUtils.mergeTestInfos(parentCommits, schedulingCommit, parameters);
		}
	}

	/**
	 * Removes the last-tested entries of all uniform paths contained in the method
	 * info delta.
	 */
	private void removeLocationChanges() throws StorageException {
		parameters.getNewLastTestedIndex().removeByUniformPath(MethodInfoIndex
				.getUniformPathsFromDelta(parameters.getMethodInfoDelta().getAllKeysAsStrings()));
	}

	/**
	 * Returns an empty list unless the scheduling commit is a parented merge commit.
	 */
	private List<CommitDescriptor> getParentCommits() {
		if (!(schedulingCommit instanceof ParentedCommitDescriptor)) {
			return Collections.emptyList();
		}

		ParentedCommitDescriptor parentedCommit = (ParentedCommitDescriptor) schedulingCommit;
		if (!parentedCommit.isMergeCommit()) {
			return Collections.emptyList();
		}

		return parentedCommit.getParentCommits();
	}

	/** Returns whether any of the old last-tested indexes has a partition. */
	private boolean anyPartitionExists() throws StorageException {
		for (MethodLastTestedIndex oldTestInfoIndex : parameters.getOldLastTestedIndexes()) {
			if (!oldTestInfoIndex.getPartitions().isEmpty()) {
				return true;
			}
		}
		return false;
	}

	private void adjustTestInfosForChangedFiles() throws StorageException {
		List<String> changedFiles = MethodInfoIndex
				.getUniformPathsFromDelta(parameters.getMethodInfoDelta().getAddedOrChangedKeysAsStrings());
		if (changedFiles.isEmpty()) {
			return;
		}

		// partition file paths to keep queries below 1000 values
		for (List<String> changedFilesBatch : Lists.partition(changedFiles, 500)) {
			List<AssociatedMethodInfo> addedOrChangedMethodInfos = parameters.getMethodInfoIndex()
					.getAssociatedMethodInfosForExactPathsWithCrossAnnotationInfo(changedFilesBatch);

			Map<AssociatedMethodInfo, Map<String, Long>> predecessorTimestamps = getPredecessorTimestamps(addedOrChangedMethodInfos);

			// one PairList per batch
			PairList<MethodLastTestedIndex.AccessKey, Long> keysAndTimestamps = new PairList<>();

			for (Map.Entry<AssociatedMethodInfo, Map<String, Long>> methodWithPartitionAndTime : predecessorTimestamps
					.entrySet()) {
				AssociatedMethodInfo methodInfo = methodWithPartitionAndTime.getKey();
				Map<String, Long> maxTimestampByPartitions = methodWithPartitionAndTime.getValue();

				for (Map.Entry<String, Long> maxTimestampByPartition : maxTimestampByPartitions.entrySet()) {
					keysAndTimestamps.add(new MethodLastTestedIndex.AccessKey(maxTimestampByPartition.getKey(),
									methodInfo.getUniformPath(), methodInfo.getAssociatedRegion()),
							maxTimestampByPartition.getValue());
				}
			}

			// A batch whose methods have no old timestamps writes nothing.
			if (!keysAndTimestamps.isEmpty()) {
				parameters.getNewLastTestedIndex().setLastTestedTimestamps(keysAndTimestamps, 0L);
			}
		}
	}

	/**
	 * Returns map from methods to map from partition names to timestamps. If the
	 * method has been moved between two analyzed revisions, the newest (partition,
	 * timestamp) for each method among all predecessors is used. Thus, the returned
	 * map contains n timestamps for n different change partitions.
	 */
	private Map<AssociatedMethodInfo, Map<String, Long>> getPredecessorTimestamps(
			List<AssociatedMethodInfo> methodInfos) throws StorageException {

		List<List<String>> keysToReadTimestampsFromPerOldIndex = prepareListsForTimestampKeys();

		Map<AssociatedMethodInfo, Map<String, Long>> newestTimestampsByPartitionAndMethod = new HashMap<>();

		// Used to be able to associate the optimal last-tested-keys to a particular method
		Map<String, List<AssociatedMethodInfo>> keyToMethodInfoMapping = new HashMap<>();

		// Fills one key list per old index, a key-to-method map and an empty partition map for
		// every method, so each method appears in the result even without timestamps.
		fillKeysToReadAndLookupMaps(keysToReadTimestampsFromPerOldIndex, keyToMethodInfoMapping,
				newestTimestampsByPartitionAndMethod, methodInfos);

		// The lists from prepareListsForTimestampKeys line up by position with the old indexes, so
		// list i is queried only against old index i.
		for (int i = 0; i < parameters.getOldLastTestedIndexes().size(); i++) {
			MethodLastTestedIndex oldLastTestedIndex = parameters.getOldLastTestedIndexes().get(i);
			List<AssociatedMethodTimestamp> timestampContainers = oldLastTestedIndex.getTimestampsForMethodKeys(
					CollectionUtils.map(keysToReadTimestampsFromPerOldIndex.get(i), MethodLocation::fromIndexKey),
					parameters.getOldPartitionToLastUpdateMap(i));

			for (AssociatedMethodTimestamp associatedMethodTimestamp : timestampContainers) {
				for (AssociatedMethodInfo methodInfo : keyToMethodInfoMapping
						.get(TestInfoMergeUtils.getMethodKey(associatedMethodTimestamp))) {

					// This should never be null since we prepare map for each looked up method
					Map<String, Long> newestTimestampByPartition = newestTimestampsByPartitionAndMethod.get(methodInfo);
					// Keeps the newest timestamp per partition across all old indexes; e.g. 100 and
					// 250 for one partition leave 250.
					newestTimestampByPartition.merge(associatedMethodTimestamp.getPartition(),
							associatedMethodTimestamp.getTimestamp(), Math::max);
				}
			}
		}

		return newestTimestampsByPartitionAndMethod;
	}

	private void fillKeysToReadAndLookupMaps(List<List<String>> keysToReadTimestampsFromPerOldIndex,
			Map<String, List<AssociatedMethodInfo>> keyToMethodInfoMapping,
			Map<AssociatedMethodInfo, Map<String, Long>> newestTimestampsByPartitionAndMethod,
			List<AssociatedMethodInfo> methodInfos) {

		for (AssociatedMethodInfo associatedMethodInfo : methodInfos) {
			List<String> keysToReadTimestampFrom = getKeysToReadTimestampFrom(associatedMethodInfo);

			for (int oldIndex = 0; oldIndex < parameters.getOldLastTestedIndexes().size(); oldIndex++) {
				// The key list is indexed by old-index position, so it needs at least as many
				// entries as there are old indexes.
				String key = keysToReadTimestampFrom.get(oldIndex);
				if (key == null) {
					continue;
				}

				keysToReadTimestampsFromPerOldIndex.get(oldIndex).add(key);
				// Several methods may share a key, e.g. after a split, and all of them receive the
				// timestamps read for it.
				keyToMethodInfoMapping.computeIfAbsent(key, k -> new ArrayList<>()).add(associatedMethodInfo);
			}

			newestTimestampsByPartitionAndMethod.put(associatedMethodInfo, new HashMap<>());
		}
	}

	private List<List<String>> prepareListsForTimestampKeys() {
		List<List<String>> keysToReadTimestampsFromPerOldIndex = new ArrayList<>();
		for (int i = 0; i < parameters.getOldLastTestedIndexes().size(); i++) {
			keysToReadTimestampsFromPerOldIndex.add(new ArrayList<>());
		}
		return keysToReadTimestampsFromPerOldIndex;
	}

	/**
	 * Returns a list of all keys to read timestamps from. If the method info was
	 * updated in the current commit and predecessor keys exist, these are
	 * returned; otherwise only the method's current key is returned. Null entries
	 * are skipped by the caller.
	 */
	private List<String> getKeysToReadTimestampFrom(AssociatedMethodInfo methodInfo) {
		List<String> predecessorKeys = methodInfo.extractPredecessorKeys();
		// Predecessor keys are used only when the method info changed in this very commit;
		// otherwise its stored timestamps are still under its current key.
		if (methodInfo.getLastInfoUpdateCommit().equals(this.schedulingCommit) && !predecessorKeys.isEmpty()) {
			return predecessorKeys;
		}
		return Collections.singletonList(methodInfo.getKey());
	}

}
