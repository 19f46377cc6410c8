package com.melnevo.index.testgap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.run.scheduling.CommitDescriptorMerger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Derives test coverage for a merge commit from the coverage recorded on each of its parents.
 */
public class TestInfoMergeUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Computes the test coverage info of commits, which have multiple parent commit
	 * and stores it in the MethodLastTestedIndex.
	 */
	public static void mergeTestInfos(List<CommitDescriptor> parentCommits, MethodInfoIndex methodInfoIndex,
									  List<MethodLastTestedIndex> methodLastTestedIndexesOfParents,
									  MethodLastTestedIndex newMethodLastTestedIndex,
									  List<Map<String, Long>> oldPartitionToLastUpdateMaps, long currentTimestamp,
									  MergedTestInfoIndex mergedTestInfoIndex) throws StorageException {
		// The lists of parents, parent indexes and partition maps are matched by position, so
		// index i in each must refer to the same parent.
		List<String> branches = CollectionUtils.map(parentCommits, CommitDescriptor::getBranchName);

		List<AssociatedMethodInfo> methodInfos = getAllMethodInfos(methodInfoIndex);

		Map<String, List<AssociatedMethodTimestamp>> testInfosPerBranch = getTestInfosOfPredecessors(
				methodLastTestedIndexesOfParents, methodInfos, branches, oldPartitionToLastUpdateMaps);
		// If two parents share a branch name, the later parent's timestamp wins.
		Map<String, Long> parentCommitTimestampsPerBranch = getParentCommitTimestampsPerBranch(parentCommits);
		// The first parent's branch is treated as the current branch; its coverage is kept as is
		// and only other branches are transferred.
		List<AssociatedMethodTimestamp> updatedTestInfos = transferCoverageAlongSemanticallyEquivalentEdges(
				testInfosPerBranch, methodInfos, currentTimestamp, mergedTestInfoIndex, getCurrentBranch(branches),
				parentCommitTimestampsPerBranch);

		storeLatestTimestamp(newMethodLastTestedIndex, updatedTestInfos, currentTimestamp);
	}

	/**
	 * Creates a map from branch name to parent commit timestamp for each parent of
	 * the considered merge commit.
	 */
	private static Map<String, Long> getParentCommitTimestampsPerBranch(List<CommitDescriptor> parentCommits) {
		Map<String, Long> parentCommitTimestampsPerBranch = new HashMap<>();
		for (CommitDescriptor parentCommit : parentCommits) {
			parentCommitTimestampsPerBranch.put(parentCommit.getBranchName(), parentCommit.getTimestamp());
		}
		return parentCommitTimestampsPerBranch;
	}

	@Nullable
	private static String getCurrentBranch(List<String> branches) {
		if (!branches.isEmpty()) {
			return branches.get(0);
		} else {
			LOGGER.error(
					"TestInfoMergeUtils#mergeTestInfos should only be called for merge commits, but has been called for a commit without parents.");
			// With null no branch equals it, so every parent branch would be transferred.
			return null;
		}
	}

	/** Combines the newest coverage from both parent branches. */
	private static List<AssociatedMethodTimestamp> transferCoverageAlongSemanticallyEquivalentEdges(
			Map<String, List<AssociatedMethodTimestamp>> testInfosPerBranch, List<AssociatedMethodInfo> methodInfos,
			long currentTimestamp, MergedTestInfoIndex mergedTestInfoIndex, String currentBranch,
			Map<String, Long> parentCommitTimestampsPerBranch) throws StorageException {

		// put all test infos that don't need to be transferred directly into the list
		// for all parents
		List<AssociatedMethodTimestamp> allTestInfos = new ArrayList<>();
		// Every parent's test infos are kept unchanged; transferred copies from non-current
		// branches are appended on top, and the later maximum step resolves duplicates.
		for (List<AssociatedMethodTimestamp> testInfos : testInfosPerBranch.values()) {
			allTestInfos.addAll(testInfos);
		}

		for (String branch : testInfosPerBranch.keySet()) {

			/** we check all parent branches except for the current branch */
			if (branch.equals(currentBranch)) {
				continue;
			}

			allTestInfos.addAll(createNewTestInfosFromBranch(branch, testInfosPerBranch.get(branch), methodInfos,
					currentTimestamp, mergedTestInfoIndex, parentCommitTimestampsPerBranch.get(branch)));
		}

		return allTestInfos;
	}

	/**
	 * Looks at all information from one branch, i.e. through one parent of the
	 * merge commit, and looks up whether any further descendant can be linked to
	 * coverage via transitivity.
	 * <p>
	 * We look at the newest test infos, transfer it to the semantic equivalent
	 * successors and assign a commitDescriptor on the given branch at the test
	 * timestamp as testOrigin.
	 */
	private static List<AssociatedMethodTimestamp> createNewTestInfosFromBranch(String branch,
																				List<AssociatedMethodTimestamp> testInfos, List<AssociatedMethodInfo> methodInfos,
																				long currentTimestamp, MergedTestInfoIndex mergedTestInfoIndex,
																				long parentCommitTimestamp) throws StorageException {

		List<AssociatedMethodTimestamp> updatedTestInfos = new ArrayList<>();

		Map<MethodLocation, AssociatedMethodTimestamp> latestTestInfoByLocation = new HashMap<>();
		for (AssociatedMethodTimestamp info : testInfos) {
			// Only the newest info per location is kept; the comparison uses the natural ordering
			// of the timestamp objects.
			latestTestInfoByLocation.merge(info.getLocation(), info,
					(existing, incoming) -> ObjectUtils.max(existing, incoming));
		}

		PairList<CommitDescriptor, CommitDescriptor> commitAndTestOrigin = new PairList<>();

		for (AssociatedMethodInfo methodInfo : methodInfos) {

			/**
			 * we cannot transfer information for methods that haven't changed since the
			 * predecessor commit (e.g. moving a method from in-class to out-of-class does
			 * not work)
			 */
			if (!methodInfo.hadARealChangeSinceItsPredecessor()) {
				continue;
			}
			AssociatedMethodTimestamp latestTestInfo = latestTestInfoByLocation.get(methodInfo.getLocation());
			if (latestTestInfo == null) {
				continue;
			}
			Optional<CommitDescriptor> optionalTestOriginCommit = retrieveTestOriginCommitOnBranch(branch,
					latestTestInfo, methodInfo, parentCommitTimestamp);

			if (optionalTestOriginCommit.isEmpty()) {
				continue;
			}

			// the transferred test info gets a timestamp shortly after the merge commit
			long newTestTimestamp = currentTimestamp + 20;
			updatedTestInfos.add(latestTestInfo.withAssociatedMethodAndTimestamp(methodInfo, newTestTimestamp));

			// Each transferred info records a commit at the new timestamp on the method's last
			// update branch, mapped to the origin commit on the source branch.
			commitAndTestOrigin.add(new CommitDescriptor(methodInfo.getLastInfoUpdateCommit().getBranchName(),
							newTestTimestamp),
					optionalTestOriginCommit.get());

		}

		// The index is touched only when at least one info was transferred.
		if (!commitAndTestOrigin.isEmpty()) {
			mergedTestInfoIndex.setTestOriginsForCommits(commitAndTestOrigin);
		}
		return updatedTestInfos;
	}

	/** Extracts all method infos from the method info index. */
	private static List<AssociatedMethodInfo> getAllMethodInfos(MethodInfoIndex methodInfoIndex)
			throws StorageException {
		List<AssociatedMethodInfo> methodInfos = new ArrayList<>();
		methodInfoIndex.getAllEntries().forEach((uniformPath, methodInfoContainer) -> methodInfos
				.addAll(methodInfoContainer.getAllMethodInfos(uniformPath)));
		return methodInfos;
	}

	/**
	 * Collects all test timestamps of predecessors from the MethodLastTestedIndex
	 * of all parent branches of the merge commit. Associates the MethodInfos with
	 * the timestamps.
	 */
	private static Map<String, List<AssociatedMethodTimestamp>> getTestInfosOfPredecessors(
			List<MethodLastTestedIndex> oldMethodLastTestedIndexes, List<AssociatedMethodInfo> methods,
			List<String> branches, List<Map<String, Long>> oldPartitionToLastUpdateMaps) throws StorageException {
		Map<String, List<AssociatedMethodTimestamp>> timestampsForMethodKeys = new HashMap<>();
		// Assumes every list has at least as many entries as there are branches; a shorter list
		// throws an index error.
		for (int i = 0; i < branches.size(); i++) {
			timestampsForMethodKeys.put(branches.get(i),
					getPredecessorTimestampsAndUpdateKey(oldMethodLastTestedIndexes.get(i), methods, branches.get(i),
							oldPartitionToLastUpdateMaps.get(i)));
		}
		return timestampsForMethodKeys;
	}

	/**
	 * Collects all test timestamps of predecessors from the MethodLastTestedIndex
	 * of one parent branch. Associates the MethodInfos with the timestamps.
	 */
	private static List<AssociatedMethodTimestamp> getPredecessorTimestampsAndUpdateKey(
			MethodLastTestedIndex oldMethodLastTestedIndex, List<AssociatedMethodInfo> methods, String branch,
			Map<String, Long> oldPartitionToLastUpdateMap) throws StorageException {
		// Lookup keys are each method's predecessor key on this branch, or its own key when it has
		// none there.
		Map<String, AssociatedMethodInfo> predecessorsToMethodsMap = getPredecessorsOnBranch(methods, branch);

		List<AssociatedMethodTimestamp> timestampsForMethodKeys = new ArrayList<>();

		for (AssociatedMethodTimestamp timestamp : oldMethodLastTestedIndex.getTimestampsForMethodKeys(
				new ArrayList<>(predecessorsToMethodsMap.keySet()), oldPartitionToLastUpdateMap)) {

			String methodKey = getMethodKey(timestamp);

			// The result is null if the index returns a key that was not requested; that null is
			// passed on as the associated method.
			AssociatedMethodInfo method = predecessorsToMethodsMap.get(methodKey);

			AssociatedMethodTimestamp updatedMethodTimestamp = timestamp.withAssociatedMethod(method);

			timestampsForMethodKeys.add(updatedMethodTimestamp);
		}
		return timestampsForMethodKeys;
	}

	/** Extracts the method key from the given method timestamp and returns it. */
	public static String getMethodKey(AssociatedMethodTimestamp timestamp) {
		return MethodInfoIndex.makeKeyFromPathAndRegion(timestamp.getUniformPath(), timestamp.getAssociatedRegion());
	}

	/**
	 * Extracts all predecessors and the corresponding MethodInfos and stored them
	 * in a map.
	 */
	private static Map<String, AssociatedMethodInfo> getPredecessorsOnBranch(List<AssociatedMethodInfo> methods,
																			 String branch) {
		Map<String, AssociatedMethodInfo> predecessors = new HashMap<>();
		for (AssociatedMethodInfo method : methods) {
			Pair<CommitDescriptor, String> predecessorInBranch = method.extractPredecessorInBranch(branch);
			if (predecessorInBranch != null) {
				// Two methods with the same predecessor key collide and only the last one is kept.
				predecessors.put(predecessorInBranch.getSecond(), method);
			} else {
				predecessors.put(method.getKey(), method);
			}

		}
		return predecessors;
	}

	/**
	 * Associates MethodInfos of successors with test timestamps associated to
	 * predecessors and stores the newest timestamp for every method into the
	 * MethodLastTestedIndex.
	 */
	private static void storeLatestTimestamp(MethodLastTestedIndex newMethodLastTestedIndex,
											 List<AssociatedMethodTimestamp> testInfosFromAllPredecessors, long currentTimestamp)
			throws StorageException {

		// Several infos for the same partition, path and region collapse to the largest timestamp.
		Map<MethodLastTestedIndex.AccessKey, Long> maxima = testInfosFromAllPredecessors.stream()
				.collect(Collectors.toMap(
						info -> new MethodLastTestedIndex.AccessKey(info.getPartition(), info.getUniformPath(),
								info.getAssociatedRegion()),
						AssociatedMethodTimestamp::getTimestamp,
						Math::max));

		PairList<MethodLastTestedIndex.AccessKey, Long> lastTestedTimestamps = new PairList<>(maxima);

		newMethodLastTestedIndex.setLastTestedTimestamps(lastTestedTimestamps, currentTimestamp);

	}

	/**
	 * Gets the latest commit that captures the test timestamp from the test
	 * results. If this commit is before the most recent modify we return an empty
	 * optional. The same if the test time stamp would fall outside the merge
	 * window.
	 */
	private static Optional<CommitDescriptor> retrieveTestOriginCommitOnBranch(String branch,
																			   AssociatedMethodTimestamp testInfo, AssociatedMethodInfo methodInfo, long parentCommitTimestamp) {
		Pair<CommitDescriptor, Long> predecessorCommitWithLastChangeTimestamp = getPredecessorForRegionOnBranchWithLastChangeTimestamp(
				branch, testInfo, methodInfo);
		if (predecessorCommitWithLastChangeTimestamp == null) {
			return Optional.empty();
		}

		long testTimestamp = testInfo.getTimestamp();
		long lastChangeTimestamp = predecessorCommitWithLastChangeTimestamp.getSecond();

		// Coverage recorded before the method's last change on this branch is not transferred.
		if (testTimestamp < lastChangeTimestamp) {
			return Optional.empty();
		}

		// A test newer than the parent commit is accepted only if the gap lies within the merge
		// window; tests at or before the parent time always pass this check.
		if (testTimestamp > parentCommitTimestamp
				&& !CommitDescriptorMerger.isInMergeWindow(testTimestamp - parentCommitTimestamp)) {
			return Optional.empty();
		}

		// The origin is a commit on the source branch at the test time, not at the parent commit.
		return Optional.of(new CommitDescriptor(branch, testTimestamp));

	}

	/**
	 * Iterates over all semantic equivalent predecessor commits to find one on the
	 * given branch, then returns that commit together with its last change
	 * timestamp. There should only be one predecessor commit of a method on the
	 * given branch.
	 */
	private static Pair<CommitDescriptor, Long> getPredecessorForRegionOnBranchWithLastChangeTimestamp(String branch,
																									  AssociatedMethodTimestamp testInfo, AssociatedMethodInfo methodInfo) {
		Pair<CommitDescriptor, Long> predecessorCommitRegionPair = null;

		for (CommitDescriptor commit : methodInfo.getSemanticallyEquivalentPredecessorsWithKeys()) {
			if (!commit.getBranchName().equals(branch)) {
				continue;
			}
			long timestamp = methodInfo.getLastChangeTimestampForSemanticallyEquivalentPredecessorCommit(commit);
			if (predecessorCommitRegionPair == null) {
				predecessorCommitRegionPair = new Pair<>(commit, timestamp);
			} else if (predecessorCommitRegionPair.getFirst().getTimestamp() < commit.getTimestamp()) {
				predecessorCommitRegionPair = new Pair<>(commit, timestamp);
				LogManager.getLogger().warn("Multiple predecessors found on branch '" + branch + "' for region: "
						+ testInfo.getAssociatedRegion() + ". Selecting the most recent one");
			}
		}
		return predecessorCommitRegionPair;
	}

}
