package com.melnevo.index.testgap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Helper class that allows {@link TestInfoIncrementalProcessor} to update its
 * {@link #parameters updated index}.
 */
public class TestInfoRegionUpdater {

    private final TestInfoProcessorParameters parameters;
    private final CommitDescriptor schedulingCommit;

    public TestInfoRegionUpdater(CommitDescriptor schedulingCommit, TestInfoProcessorParameters parameters) {
        this.schedulingCommit = schedulingCommit;
        this.parameters = parameters;
    }

    /**
     * Updates the tested timestamps for each method of the commit. The timestamps
     * are transferred for an unchanged <b>region</b>
     */
    public void updateLastTestedTimestamps()
            throws StorageException {
        // Without any partition in any parent index, no method can have a test timestamp, so even
        // the removal below is skipped.
        if (!anyPartitionExists()) {
            // no test info partitions -> nothing to update
            return;
        }

        // Entries of every file touched in the delta, including deleted ones, are dropped before
        // new timestamps are written, so stale regions do not survive.
        parameters.getNewLastTestedIndex().removeByUniformPath(MethodInfoIndex
                .getUniformPathsFromDelta(parameters.getMethodInfoDelta().getAllKeysAsStrings()));

        List<CommitDescriptor> parentCommits = getParentCommits();

        // Non-merge commits only carry timestamps over for changed files; unchanged files keep
        // their index entries because only delta paths were removed.
        if (parentCommits.isEmpty()) {
            // not a merge commit
            adjustTestInfosForChangedFiles();
        } else {
            TestInfoMergeUtils.mergeTestInfos(parentCommits,
                    parameters.getMethodInfoIndex(), parameters.getOldLastTestedIndexes(), parameters.getNewLastTestedIndex(),
                    parameters.getAllOldPartitionToLastUpdateMaps(), schedulingCommit.getTimestamp(), parameters.getMergedTestInfoIndex());
        }
    }

    /**
     * Returns all parents of the current commit if the current commit is a merge
     * commit, otherwise an empty List.
     */
    private List<CommitDescriptor> getParentCommits() {
        // A plain CommitDescriptor has no parent information and is treated like a non-merge
        // commit.
        if (!(schedulingCommit instanceof ParentedCommitDescriptor)) {
            return Collections.emptyList();
        }

        ParentedCommitDescriptor parentedCommit = ((ParentedCommitDescriptor) schedulingCommit);
        if (!parentedCommit.isMergeCommit()) {
            return Collections.emptyList();
        }

        return parentedCommit.getParentCommits();
    }

    /**
     * Returns whether any of the old last tested indexes contains a partition.
     */
    private boolean anyPartitionExists() throws StorageException {
        for (MethodLastTestedIndex oldTestInfoIndex : parameters.getOldLastTestedIndexes()) {
            if (!oldTestInfoIndex.getPartitions().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Transfers the newest predecessor test timestamps per partition to the added
     * or changed methods.
     */
    private void adjustTestInfosForChangedFiles() throws StorageException {

        List<String> changedFiles = MethodInfoIndex
                .getUniformPathsFromDelta(parameters.getMethodInfoDelta().getAddedOrChangedKeysAsStrings());
        if (changedFiles.isEmpty()) {
            // nothing changed
            return;
        }

        List<AssociatedMethodInfo> addedOrChangedMethodInfos = parameters.getMethodInfoIndex()
                .getAssociatedMethodInfosForExactPathsWithCrossAnnotationInfo(changedFiles);

        Map<AssociatedMethodInfo, Map<String, Long>> predecessorTimestamps = getPredecessorTimestamps(
                addedOrChangedMethodInfos);

        PairList<MethodLastTestedIndex.AccessKey, Long> keysAndTimestamps = new PairList<>();

        for (Map.Entry<AssociatedMethodInfo, Map<String, Long>> methodWithPartitionAndTime : predecessorTimestamps
                .entrySet()) {

            AssociatedMethodInfo methodInfo = methodWithPartitionAndTime.getKey();
            Map<String, Long> maxTimestampByPartitions = methodWithPartitionAndTime.getValue();
            for (Map.Entry<String, Long> maxTimestampByPartition : maxTimestampByPartitions.entrySet()) {
                keysAndTimestamps.add(
                        new MethodLastTestedIndex.AccessKey(maxTimestampByPartition.getKey(), methodInfo.getUniformPath(),
                                methodInfo.getAssociatedRegion()),
                        maxTimestampByPartition.getValue());
            }
        }

        if (!keysAndTimestamps.isEmpty()) {
            // The timestamp 0 is passed here, whereas a merge passes the commit timestamp.
            parameters.getNewLastTestedIndex().setLastTestedTimestamps(keysAndTimestamps, 0L);
        }
    }

    /**
     * Returns a mapping of the newest test timestamps for each partition per method info.
     *
     * @param methodInfos the methods and their last update commit to be checked
     *                    for processed test infos
     */
    private Map<AssociatedMethodInfo, Map<String, Long>> getPredecessorTimestamps(List<AssociatedMethodInfo> methodInfos)
            throws StorageException {

        // get all the keys that we have to get info from for each old index
        List<List<String>> keysToReadTimestampsFromPerOldIndex = prepareListsForTimestampKeys();

        Map<AssociatedMethodInfo, Map<String, Long>> newestTimestampsByPartitionAndMethod = new HashMap<>();
        Map<String, List<AssociatedMethodInfo>> keyToMethodInfoMapping = new HashMap<>();

        fillKeysToReadAndLookupMaps(keysToReadTimestampsFromPerOldIndex, keyToMethodInfoMapping,
                newestTimestampsByPartitionAndMethod, methodInfos);

        for (int i = 0; i < parameters.getOldLastTestedIndexes().size(); i++) {
            MethodLastTestedIndex oldLastTestedIndex = parameters.getOldLastTestedIndexes().get(i);

            List<AssociatedMethodTimestamp> timestampContainers = oldLastTestedIndex
                    .getTimestampsForMethodKeys(keysToReadTimestampsFromPerOldIndex.get(i),
                            parameters.getOldPartitionToLastUpdateMap(i));

            for (AssociatedMethodTimestamp associatedMethodTimestamp : timestampContainers) {

                for (AssociatedMethodInfo methodInfo : keyToMethodInfoMapping
                        .get(TestInfoMergeUtils.getMethodKey(associatedMethodTimestamp))) {

                    // The map entry exists for every method because fillKeysToReadAndLookupMaps puts
                    // an empty map for each method before any reads happen.
                    Map<String, Long> newestTimestampByPartition = newestTimestampsByPartitionAndMethod.get(methodInfo);
                    newestTimestampByPartition.merge(associatedMethodTimestamp.getPartition(), associatedMethodTimestamp.getTimestamp(), Math::max);
                }
            }
        }

        return newestTimestampsByPartitionAndMethod;
    }

    /**
     * Fills the per-index key lists and the key-to-method lookup, and creates an empty partition
     * map for every method, including methods without keys.
     */
    private void fillKeysToReadAndLookupMaps(List<List<String>> keysToReadTimestampsFromPerOldIndex,
                                             Map<String, List<AssociatedMethodInfo>> keyToMethodInfoMapping, Map<AssociatedMethodInfo, Map<String, Long>> newestTimestampsByPartitionAndMethod, List<AssociatedMethodInfo> methodInfos) {
        for (AssociatedMethodInfo associatedMethodInfo : methodInfos) {

            List<String> keysToReadTimestampFrom = getKeysToReadTimestampFrom(associatedMethodInfo);
            for (int oldIndex = 0; oldIndex < parameters.getOldLastTestedIndexes().size(); oldIndex++) {
                // old indexes have the same order as the key lists
                String key = keysToReadTimestampFrom.get(oldIndex);
                if (key != null) {
                    keysToReadTimestampsFromPerOldIndex.get(oldIndex)
                            .add(key);
                    // Several methods may share a key, e.g. after a split, and all of them receive
                    // the timestamps read for it.
                    keyToMethodInfoMapping.computeIfAbsent(key, k -> new ArrayList<>()).add(associatedMethodInfo);
                }
            }

            // initialize the map
            newestTimestampsByPartitionAndMethod.put(associatedMethodInfo, new HashMap<>());
        }
    }

    /**
     * Creates one empty key list per parent index so keys can be added by position.
     */
    private List<List<String>> prepareListsForTimestampKeys() {
        List<List<String>> keysToReadTimestampsFromPerOldIndex = new ArrayList<>();
        for (int i = 0; i < parameters.getOldLastTestedIndexes().size(); i++) {
            keysToReadTimestampsFromPerOldIndex.add(new ArrayList<>());
        }
        return keysToReadTimestampsFromPerOldIndex;
    }

    /**
     * Returns all keys to read the timestamps from: the predecessor keys if the
     * method was updated in the scheduling commit and has predecessors, otherwise
     * the method's own key.
     */
    private List<String> getKeysToReadTimestampFrom(AssociatedMethodInfo methodInfo) {
        List<String> predecessorKeys = methodInfo.extractPredecessorKeys();
        // Predecessor keys are used only when the method was updated in this very commit;
        // otherwise its key has not changed and is used as is.
        if (methodInfo.getLastInfoUpdateCommit().equals(schedulingCommit) && !predecessorKeys.isEmpty()) {
            return predecessorKeys;
        }
        return Collections.singletonList(methodInfo.getKey());
    }


}
