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
 * Utilities to merge test infos on merge events.
 */
public class TestInfoMergeUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Transfers existing test infos from the parent commits to the new commit.
	 * <p>
	 * All test infos of the parent commits are carried over. In addition, for each
	 * method that had a real change since its predecessor, the latest test info of
	 * every branch other than the current branch is transferred to the merge commit
	 * if it can be trusted, i.e. if it is not older than the last change of the
	 * semantically equivalent predecessor on that branch, or if it lies within the
	 * merge window of that predecessor commit.
	 * 
	 * @param parentCommits                    the parent commits of the merge
	 *                                         commit; the first one determines the
	 *                                         current branch
	 * @param methodInfoIndex                  a method info index of the merge
	 *                                         commit
	 * @param methodLastTestedIndexesOfParents The old indices to get the previous
	 *                                         test infos from
	 * @param newMethodLastTestedIndex         is the test info index to be updated
	 */
	public static void mergeTestInfos(List<CommitDescriptor> parentCommits, MethodInfoIndex methodInfoIndex,
			List<MethodLastTestedIndex> methodLastTestedIndexesOfParents, MethodLastTestedIndex newMethodLastTestedIndex,
			List<Map<String, Long>> oldPartitionToLastUpdateMaps, long currentTimestamp,
			MergedTestInfoIndex mergedTestInfoIndex) throws StorageException {

		// The list order of branches matches parentCommits, and getTestInfosOfPredecessors pairs
		// each branch by position with the parent index and partition map at the same position, so
		// all three lists must share one order.
		List<String> branches = CollectionUtils.map(parentCommits, CommitDescriptor::getBranchName);
		List<AssociatedMethodInfo> allMethodInfos = getAllMethodInfos(methodInfoIndex);
		// Keys are branch names, so two parents on the same branch collapse into one entry and the
		// later parent's test infos replace the earlier ones.
		Map<String, List<AssociatedMethodTimestamp>> testInfosPerBranch = getTestInfosOfPredecessors(
				methodLastTestedIndexesOfParents, allMethodInfos, branches, oldPartitionToLastUpdateMaps);

		// The first parent's branch counts as the current branch, so only the other parents
		// contribute transferred test infos.
		List<AssociatedMethodTimestamp> updatedTestInfos = transferCoverageAlongSemanticallyEquivalentEdges(
				testInfosPerBranch, allMethodInfos, currentTimestamp, mergedTestInfoIndex, getCurrentBranch(branches));
		// The merge commit's own timestamp is passed along with the collected infos so the new
		// index records when this update happened.
		storeLatestTimestamp(newMethodLastTestedIndex, updatedTestInfos, currentTimestamp);
	}

	/** Returns the current branch in case of a merge commit and null otherwise. */
	@Nullable
	private static String getCurrentBranch(List<String> branches) {
		// An empty list means no parents; a null current branch then makes every branch count as
		// "other" in the transfer step.
		if (!branches.isEmpty()) {
			return branches.get(0);
		}
		LOGGER.error(
				"TestInfoMergeUtils#mergeTestInfos should only be called for merge commits, "
						+ "but has been called for a commit without parents.");
		return null;
	}

	/**
	 * Adds old test infos in the parent commits to the new commit as described in
	 * {@link #mergeTestInfos(List, MethodInfoIndex, List, MethodLastTestedIndex, List, long, MergedTestInfoIndex)}.
	 * Returns a list of all old test infos, with associated method infos updated to
	 * the new commit, so we can also add those to the {@link MethodLastTestedIndex}.
	 * 
	 * @param currentBranch       The name of the branch where the merge takes place
	 *                            (to distinguish the origin branches), or null if
	 *                            there is none.
	 * @param mergedTestInfoIndex receives the test origins of the transferred test
	 *                            infos
	 */
	private static List<AssociatedMethodTimestamp> transferCoverageAlongSemanticallyEquivalentEdges(
			Map<String, List<AssociatedMethodTimestamp>> testInfosPerBranch, List<AssociatedMethodInfo> methodInfos,
			long currentTimestamp, MergedTestInfoIndex mergedTestInfoIndex, String currentBranch)
			throws StorageException {

		List<AssociatedMethodTimestamp> allTestInfos = new ArrayList<>();

		// Every parent's test info is kept as is, including the current branch; transferred ones
		// are added on top, and storeLatestTimestamp later keeps the maximum per key.
		for (List<AssociatedMethodTimestamp> testInfos : testInfosPerBranch.values()) {
			allTestInfos.addAll(testInfos);
		}

		for (String branch : testInfosPerBranch.keySet()) {
			// Tests from the current branch are already carried over unchanged above, so
			// transferring them again would only duplicate entries.
			if (branch.equals(currentBranch)) {
				continue;
			}
			allTestInfos.addAll(createNewTestInfosFromBranch(branch, testInfosPerBranch.get(branch), methodInfos,
					currentTimestamp, mergedTestInfoIndex));
		}

		return allTestInfos;
	}

	/** Consider test infos from a single other branch. */
	private static List<AssociatedMethodTimestamp> createNewTestInfosFromBranch(String branch,
			List<AssociatedMethodTimestamp> testInfos, List<AssociatedMethodInfo> methodInfos, long currentTimestamp,
			MergedTestInfoIndex mergedTestInfoIndex) throws StorageException {
		List<AssociatedMethodTimestamp> updatedTestInfos = new ArrayList<>();
		Map<MethodLocation, AssociatedMethodTimestamp> latestTestInfoByLocation = new HashMap<>();

		for (AssociatedMethodTimestamp info : testInfos) {
			// Several infos can share a location (for example one per partition); only the
			// greatest by natural ordering is kept, so at most one info per location is
			// transferred.
			latestTestInfoByLocation.merge(info.getLocation(), info, (existing, incoming) -> ObjectUtils.max(existing, incoming));
		}

		PairList<CommitDescriptor, CommitDescriptor> commitAndTestOrigin = new PairList<>();
		for (AssociatedMethodInfo methodInfo : methodInfos) {
			// Methods unchanged since their predecessor already carry their test info over through
			// the plain copy, so only really changed methods need a transfer check.
			if (!methodInfo.hadARealChangeSinceItsPredecessor()) {
				continue;
			}

			AssociatedMethodTimestamp latestTestInfo = latestTestInfoByLocation.get(methodInfo.getLocation());
			if (latestTestInfo == null) {
				continue;
			}

			Optional<CommitDescriptor> optionalTestOriginCommit = retrieveTestOriginCommitOnBranch(branch,
					latestTestInfo, methodInfo);
			if (optionalTestOriginCommit.isEmpty()) {
				continue;
			}
			
			// place the transferred test slightly after the merge commit
			long newTestTimestamp = currentTimestamp + 20L;
			updatedTestInfos.add(latestTestInfo.withAssociatedMethodAndTimestamp(methodInfo, newTestTimestamp));
			// Each synthetic test commit on the method's branch is paired with the real commit on
			// the source branch it came from, for later lookup of the test origin.
			commitAndTestOrigin.add(
							new CommitDescriptor(methodInfo.getLastInfoUpdateCommit().getBranchName(), newTestTimestamp),
							optionalTestOriginCommit.get());
		}

		// The origin index is written only when at least one info was transferred.
		if (!commitAndTestOrigin.isEmpty()) {
			mergedTestInfoIndex.setTestOriginsForCommits(commitAndTestOrigin);
		}

		return updatedTestInfos;
	}

	/** Retrieves all method infos of the current commitTag. */
	private static List<AssociatedMethodInfo> getAllMethodInfos(MethodInfoIndex methodInfoIndex)
			throws StorageException {
		List<AssociatedMethodInfo> methodInfos = new ArrayList<>();
		// Method infos of all files are flattened into one list; order follows the index
		// iteration.
		methodInfoIndex.getAllEntries().forEach((uniformPath, methodInfoContainer) -> {
			methodInfos.addAll(methodInfoContainer.getAllMethodInfos(uniformPath));
		});
		return methodInfos;
	}

	/**
	 * Retrieves the most recent test infos of older commits, including the new
	 * method key and commit descriptor with timestamp. The following must be true
	 * for every input index: The index has to accurately represent the state of the
	 * commit with the corresponding index in the branch list, so it should already
	 * include processed updates.
	 * 
	 * @param branches the branches of all parents (of this commit)
	 * @param methods list of current methods
	 * @param oldMethodLastTestedIndexes references to the indexes of the parent
	 *                                   commits
	 */
	private static Map<String, List<AssociatedMethodTimestamp>> getTestInfosOfPredecessors(
			List<MethodLastTestedIndex> oldMethodLastTestedIndexes, List<AssociatedMethodInfo> methods,
			List<String> branches, List<Map<String, Long>> oldPartitionToLastUpdateMaps) throws StorageException {
		Map<String, List<AssociatedMethodTimestamp>> timestampsForMethodKeys = new HashMap<>();
		for (int i = 0; i < branches.size(); i++) {
			// Index i of the parent indexes and of the partition maps is assumed to belong to
			// branches.get(i); lists of different length throw IndexOutOfBoundsException.
			timestampsForMethodKeys.put(branches.get(i), getPredecessorTimestampsAndUpdateKey(oldMethodLastTestedIndexes.get(i), methods,
					branches.get(i), oldPartitionToLastUpdateMaps.get(i)));
		}
		return timestampsForMethodKeys;
	}

	/**
	 * Handle case of the old commit.
	 * 
	 * @param oldMethodLastTestedIndex the index of the old commit
	 */
	private static List<AssociatedMethodTimestamp> getPredecessorTimestampsAndUpdateKey(MethodLastTestedIndex oldMethodLastTestedIndex,
			List<AssociatedMethodInfo> methods, String branch, Map<String, Long> oldPartitionToLastUpdateMap)
			throws StorageException {
		Map<String, AssociatedMethodInfo> predecessorsToMethodsMap = getPredecessorsOnBranch(methods, branch);
		List<AssociatedMethodTimestamp> timestampsForMethodKeys = new ArrayList<>();
		// The lookup uses predecessor keys, so each returned timestamp is mapped back to the
		// method in this commit and rewritten to carry that method's current key.
		for (AssociatedMethodTimestamp timestamp : oldMethodLastTestedIndex.getTimestampsForMethodKeys(new ArrayList<>(predecessorsToMethodsMap.keySet()), oldPartitionToLastUpdateMap)) {
			String methodKey = getMethodKey(timestamp);
			// The key built from path and region must match the keys put into
			// predecessorsToMethodsMap, otherwise method would be null.
			AssociatedMethodInfo method = predecessorsToMethodsMap.get(methodKey);
			AssociatedMethodTimestamp updatedMethodTimestamp = timestamp.withAssociatedMethod(method);
			timestampsForMethodKeys.add(updatedMethodTimestamp);
		}
		return timestampsForMethodKeys;
	}

	/** Returns a key that matches the method info key. */
	public static String getMethodKey(AssociatedMethodTimestamp timestamp) {
		return MethodInfoIndex.makeKeyFromPathAndRegion(timestamp.getUniformPath(), timestamp.getAssociatedRegion());
	}

	/** Returns a mapping from predecessor keys to method info. */
	private static Map<String, AssociatedMethodInfo> getPredecessorsOnBranch(
			List<AssociatedMethodInfo> methods, String branch) {
		Map<String, AssociatedMethodInfo> predecessors = new HashMap<>();
		for (AssociatedMethodInfo method : methods) {
			Pair<CommitDescriptor, String> predecessorInBranch = method.extractPredecessorInBranch(branch);
			// Methods without a predecessor on this branch are looked up under their own key, i.e.
			// assumed unchanged there. If two methods share one key, the later one in the list
			// wins.
			if (predecessorInBranch != null) {
				predecessors.put(predecessorInBranch.getSecond(), method);
			} else {
				predecessors.put(method.getKey(), method);
			}
		}
		return predecessors;
	}

	/**
	 * Calculates the maximum test timestamp per Method and stores it.
	 * 
	 * @param newMethodLastTestedIndex          is the destination of the updated
	 *                                          test infos
	 * @param newTestInfosFromAllParentCommits is a list of methods and their most
	 *                                          recent test infos at the time of
	 *                                          merging, updated to the new commit
	 *                                          so they contain the correct method
	 *                                          key we want to store.
	 * @param timestamp of the latest commit
	 */
	private static void storeLatestTimestamp(MethodLastTestedIndex newMethodLastTestedIndex,
			List<AssociatedMethodTimestamp> newTestInfosFromAllParentCommits, long timestamp)
			throws StorageException {
		// Duplicate keys from the several parents and transferred infos are resolved by keeping
		// the newest timestamp, e.g. 100 and 1020 give 1020.
		Map<MethodLastTestedIndex.AccessKey, Long> maxima = newTestInfosFromAllParentCommits.stream()
				.collect(Collectors.toMap(
						info -> new MethodLastTestedIndex.AccessKey(info.getPartition(), info.getUniformPath(), info.getAssociatedRegion()),
						AssociatedMethodTimestamp::getTimestamp, Math::max));
		PairList<MethodLastTestedIndex.AccessKey, Long> lastTestedTimestamps = new PairList<>(maxima);
		newMethodLastTestedIndex.setLastTestedTimestamps(lastTestedTimestamps, timestamp);
	}

	/**
	 * Retrieves the latest semantically equivalent predecessor commit of the method
	 * on the given branch and checks whether the test info can be trusted on a
	 * merge commit. If the predecessor's last change differs from the predecessor
	 * commit, the test must not be older than that change; otherwise the time
	 * between commit and test must be accepted by
	 * {@link CommitDescriptorMerger#isInMergeWindow}. An empty Optional will be
	 * returned, if the check fails.
	 */
	private static Optional<CommitDescriptor> retrieveTestOriginCommitOnBranch(
			String branch, AssociatedMethodTimestamp testInfo, AssociatedMethodInfo methodInfo) {
		Pair<CommitDescriptor, Long> predecessorCommitWithLastChangeTimestamp =
				getPredecessorForRegionOnBranchWithLastChangeTimestamp(branch, testInfo, methodInfo);
		long testTimestamp = testInfo.getTimestamp();

		// no predecessor on this branch
		if (predecessorCommitWithLastChangeTimestamp == null) {
			return Optional.empty();
		}

		long lastChangeTimestamp = predecessorCommitWithLastChangeTimestamp.getSecond();
		// If the method changed on the branch after the predecessor commit, a test only counts
		// when it ran at or after that change.
		if (predecessorCommitWithLastChangeTimestamp.getFirst().getTimestamp() != lastChangeTimestamp) {
			if (testTimestamp >= lastChangeTimestamp) {
				return Optional.of(new CommitDescriptor(branch, testTimestamp));
			}
		} else {
			// If the predecessor commit itself holds the last change, a test counts only when its
			// distance to that commit falls within the merge window; a negative distance for tests
			// before the commit is passed on unchanged.
			long timeBetweenCommitAndTest = testTimestamp - predecessorCommitWithLastChangeTimestamp.getFirst().getTimestamp();
			if (CommitDescriptorMerger.isInMergeWindow(timeBetweenCommitAndTest)) {
				return Optional.of(new CommitDescriptor(branch, testTimestamp));
			}
		}
		return Optional.empty();
	}

	/** Returns the corresponding predecessor and the corresponding last timestamp */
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
				// This warning fires only when a newer predecessor replaces an older one, not when
				// an older one is skipped.
				LogManager.getLogger().warn("Multiple predecessors found on branch '" + branch + "' for region: "
						+ testInfo.getAssociatedRegion() + ". Selecting the most recent one");
			}
		}

		return predecessorCommitRegionPair;
	}
}
