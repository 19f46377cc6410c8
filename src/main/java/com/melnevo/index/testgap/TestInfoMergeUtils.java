/*
 * Carries test coverage from the parents of a merge commit onto the merge commit's own methods.
 * mergeTestInfos first reads every method on the target commit and, for each parent branch, the
 * old last-tested entries of those methods' predecessors. For every branch other than the
 * scheduling commit's branch, it keeps only tests that are at least as new as the predecessor's
 * last change and that pass the merge-window check. Those tests are re-stamped just after the
 * scheduling commit, and their origin commits are recorded in the merged test info index. All
 * entries are then written as per-key maxima into the new last-tested index, and entries newer
 * than their method's last change are stored as newly covered. The merged index is both read
 * (earlier origins) and written (new origins) within one run.
 */
package com.melnevo.index.testgap;

import com.melnevo.index.testgap.trend.NewlyCoveredMethodsIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.run.scheduling.CommitDescriptorMerger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Utility functions for merging test info indexes. Transfers coverage from the branches a merge commit was created
 * from if the tested code is semantically equivalent to the code included in the merge.
 *
 * Collects test information belonging to all semantically equivalent predecessors of all methods for each branch.
 *
 * Then we collect the latest test info for each method location on a branch, but only for those entries where the
 * test timestamp is not older than the last change of the predecessor on that branch. The relevant test info entries
 * are then stored in the new last tested index.
 *
 * If previous tests origins on the target commit were not established yet, we take the target commit as the test
 * origin
 */
public class TestInfoMergeUtils {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Merges the previous coverage information into the indexes for this commit. See class level JavaDoc for more
	 * information.
	 */
	public static void mergeTestInfos(
			List<CommitDescriptor> parentCommits,
			CommitDescriptor schedulingCommit,
			TestInfoProcessorParameters parameters) throws StorageException {
		MethodInfoIndex methodInfoIndex = parameters.getMethodInfoIndex();
		// Element i of this list and of the partition maps belongs to parentCommits element i;
		// getTestInfosOfPredecessors pairs them with the branch at the same position.
		List<MethodLastTestedIndex> methodLastTestedIndexesOfParents = parameters.getOldLastTestedIndexes();
		MethodLastTestedIndex newMethodLastTestedIndex = parameters.getNewLastTestedIndex();
		List<Map<String, Long>> oldPartitionToLastUpdateMaps = parameters.getAllOldPartitionToLastUpdateMaps();
		MergedTestInfoIndex mergedTestInfoIndex = parameters.getMergedTestInfoIndex();
		NewlyCoveredMethodsIndex newlyCoveredMethodsIndex = parameters.getNewlyCoveredMethodsIndex();

		// Branch names keep parent order; if two parents share a branch, the later one overwrites
		// the earlier in the per-branch map.
		List<String> branches = CollectionUtils.map(parentCommits, CommitDescriptor::getBranchName);

		/* Method information of all methods on the target commit */
		List<AssociatedMethodInfo> methodInfos = getAllMethodInfos(methodInfoIndex);

		/* Test information of predecessor commits, sorted by branch */
		Map<String, List<AssociatedMethodTimestamp>> testInfosPerBranch = getTestInfosOfPredecessors(
				methodLastTestedIndexesOfParents, methodInfos, branches, oldPartitionToLastUpdateMaps);
		Map<String, Long> parentCommitTimestampsPerBranch = getParentCommitTimestampsPerBranch(parentCommits);

		// The result holds the unchanged predecessor entries of every branch plus re-stamped
		// copies transferred from the other branches, so it must be computed before storing or
		// computing newly covered methods.
		List<AssociatedMethodTimestamp> updatedTestInfos = transferCoverageAlongSemanticallyEquivalentEdges(
				schedulingCommit,
				testInfosPerBranch,
				methodInfos,
				mergedTestInfoIndex,
				parentCommitTimestampsPerBranch);
		storeUpdatedTestInfos(newMethodLastTestedIndex, updatedTestInfos, schedulingCommit.getTimestamp());
		updateNewlyCoveredMethods(schedulingCommit, newlyCoveredMethodsIndex, updatedTestInfos, methodInfoIndex);
	}

	/**
	 * Collectors.toMap without a merge function throws IllegalStateException if two parent commits
	 * carry the same branch name.
	 */
	private static Map<String, Long> getParentCommitTimestampsPerBranch(List<CommitDescriptor> parentCommits) {
		return parentCommits.stream()
				.collect(Collectors.toMap(commitDescriptor -> commitDescriptor.getBranchName(),
						commitDescriptor -> commitDescriptor.getTimestamp()));
	}

	/**
	 * Starts from all predecessor entries of all branches and appends the transferred copies from
	 * each branch that is not the scheduling commit's branch, so entries of that branch are kept
	 * but never re-stamped.
	 */
	private static List<AssociatedMethodTimestamp> transferCoverageAlongSemanticallyEquivalentEdges(
			CommitDescriptor schedulingCommit,
			Map<String, List<AssociatedMethodTimestamp>> testInfosPerBranch,
			List<AssociatedMethodInfo> methodInfos,
			MergedTestInfoIndex mergedTestInfoIndex,
			Map<String, Long> parentCommitTimestampsPerBranch) throws StorageException {
		List<AssociatedMethodTimestamp> allTestInfos = new ArrayList<>();
		for (List<AssociatedMethodTimestamp> testInfos : testInfosPerBranch.values()) {
			allTestInfos.addAll(testInfos);
		}

		for (String branch : testInfosPerBranch.keySet()) {
			if (branch.equals(schedulingCommit.getBranchName())) {
				continue;
			}

			Map<MethodLocation, AssociatedMethodTimestamp> latestTestInfoByLocation = getLatestTestInfoByLocation(
					testInfosPerBranch.get(branch)
			);
			// The branch keys come from the same parent list as the timestamp map, so the unboxing
			// to long finds a value.
			Map<CommitDescriptor, List<AssociatedMethodInfo>> testOriginCommitToMethodInfo = getTestOriginCommitToMethodInfoMap(
					branch,
					methodInfos,
					mergedTestInfoIndex,
					parentCommitTimestampsPerBranch.get(branch),
					latestTestInfoByLocation
			);
			allTestInfos.addAll(createNewTestInfosFromBranch(
					schedulingCommit,
					mergedTestInfoIndex,
					testOriginCommitToMethodInfo,
					latestTestInfoByLocation
			));
		}

		return allTestInfos;
	}

	/**
	 * Keeps one entry per location using the entries' natural ordering via ObjectUtils.max; an
	 * entry already in the map stays on a tie.
	 */
	@Nonnull
	private static Map<MethodLocation, AssociatedMethodTimestamp> getLatestTestInfoByLocation(
			List<AssociatedMethodTimestamp> testInfos) {
		Map<MethodLocation, AssociatedMethodTimestamp> latestTestInfoByLocation = new HashMap<MethodLocation, AssociatedMethodTimestamp>();
		for (AssociatedMethodTimestamp info : testInfos) {
			latestTestInfoByLocation.merge(info.getLocation(), info,
					(first, second) -> ObjectUtils.max(first, second));
		}
		return latestTestInfoByLocation;
	}

	/**
	 * Groups the current methods by the commit their coverage originally came from, so each origin
	 * can be recorded once per method key; methods without a real change since their predecessor,
	 * without a test entry at their location, or rejected by retrieveTestOriginCommitOnBranch are
	 * left out.
	 */
	private static Map<CommitDescriptor, List<AssociatedMethodInfo>> getTestOriginCommitToMethodInfoMap(
			String branch,
			List<AssociatedMethodInfo> methodInfos,
			MergedTestInfoIndex mergedTestInfoIndex,
			long parentCommitTimestamp,
			Map<MethodLocation, AssociatedMethodTimestamp> latestTestInfoByLocation)
			throws StorageException {
		Map<CommitDescriptor, List<AssociatedMethodInfo>> testOriginCommitToMethodInfo = new HashMap<>();
		for (AssociatedMethodInfo methodInfo : methodInfos) {
			if (!methodInfo.hadARealChangeSinceItsPredecessor()) {
				continue;
			}

			AssociatedMethodTimestamp latestTestInfo = latestTestInfoByLocation.get(methodInfo.getLocation());

			if (latestTestInfo == null) {
				continue;
			}

			Optional<CommitDescriptor> optionalTestOriginCommit = retrieveTestOriginCommitOnBranch(
					branch,
					latestTestInfo,
					methodInfo,
					parentCommitTimestamp,
					mergedTestInfoIndex
			);

			if (optionalTestOriginCommit.isEmpty()) {
				continue;
			}

			CommitDescriptor testOriginCommit = optionalTestOriginCommit.get();

			// computeIfAbsent creates the list on first sight of an origin; the following get then
			// appends to the same list.
			testOriginCommitToMethodInfo.computeIfAbsent(testOriginCommit, x -> new ArrayList<>());
			testOriginCommitToMethodInfo.get(testOriginCommit).add(methodInfo);
		}
		return testOriginCommitToMethodInfo;
	}

	/**
	 * Every copied entry on one branch gets the same new timestamp, and the method-key-to-origin
	 * map is stored under an artificial commit on the scheduling branch at that timestamp, where
	 * later calls to getTestOriginForCommit can find it.
	 */
	private static List<AssociatedMethodTimestamp> createNewTestInfosFromBranch(
			CommitDescriptor schedulingCommit,
			MergedTestInfoIndex mergedTestInfoIndex,
			Map<CommitDescriptor, List<AssociatedMethodInfo>> testOriginCommitToMethodInfo,
			Map<MethodLocation, AssociatedMethodTimestamp> latestTestInfoByLocation) throws StorageException {
		List<AssociatedMethodTimestamp> updatedTestInfos = new ArrayList<>();

		Map<String, CommitDescriptor> methodKeysToTestOrigins = new HashMap<>();
		long newTestTimestamp = getTestTimestampForCodeTimestamp(schedulingCommit.getTimestamp());

		for (CommitDescriptor testOriginCommit : testOriginCommitToMethodInfo.keySet()) {
			List<AssociatedMethodInfo> methodInfosForTestOriginCommit = testOriginCommitToMethodInfo.get(
					testOriginCommit);

			for (AssociatedMethodInfo methodInfo : methodInfosForTestOriginCommit) {
				// Never null here, because only methods with an entry in this same map were
				// grouped.
				AssociatedMethodTimestamp latestTestInfo = latestTestInfoByLocation.get(methodInfo.getLocation());

				updatedTestInfos.add(
						latestTestInfo.withAssociatedMethodAndTimestamp(methodInfo, newTestTimestamp));

				methodKeysToTestOrigins.put(methodInfo.getKey(), testOriginCommit);
			}
		}

		// Nothing is written to the merged index when the branch contributed no transferred
		// coverage.
		if (!methodKeysToTestOrigins.isEmpty()) {
			CommitDescriptor artificialCoverageCommit = new CommitDescriptor(schedulingCommit.getBranchName(),
					newTestTimestamp);
			mergedTestInfoIndex.setTestOriginsForCommit(artificialCoverageCommit, methodKeysToTestOrigins);
		}

		return updatedTestInfos;
	}

	/**
	 * For example, a scheduling commit at 1000 gives 1020, which is both the stamp of every
	 * transferred entry and the timestamp of the artificial coverage commit.
	 */
	private static long getTestTimestampForCodeTimestamp(long codeTimestamp) {
		// Places the transferred test timestamp slightly after the code timestamp
		return codeTimestamp + 20;
	}

	/**
	 * Flattens the method infos of every uniform path in the index into one list.
	 */
	private static List<AssociatedMethodInfo> getAllMethodInfos(MethodInfoIndex methodInfoIndex)
			throws StorageException {
		List<AssociatedMethodInfo> methodInfos = new ArrayList<>();
		methodInfoIndex.getAllEntries().forEach((uniformPath, methodInfoContainer) -> {
			methodInfos.addAll(methodInfoContainer.getAllMethodInfos(uniformPath));
		});
		return methodInfos;
	}

	/**
	 * Relies on branches, old indexes and partition maps being parallel lists of equal length; an
	 * index past the end of either other list throws IndexOutOfBoundsException.
	 */
	private static Map<String, List<AssociatedMethodTimestamp>> getTestInfosOfPredecessors(
			List<MethodLastTestedIndex> oldMethodLastTestedIndexes,
			List<AssociatedMethodInfo> methods, List<String> branches,
			List<Map<String, Long>> oldPartitionToLastUpdateMaps)
			throws StorageException {
		Map<String, List<AssociatedMethodTimestamp>> timestampsForMethodKeys = new HashMap<>();

		for (int i = 0; i < branches.size(); i++) {
			// Keys are predecessor method keys on that branch, so the old index is queried under
			// the key the method had there.
			Map<String, AssociatedMethodInfo> predecessorsToMethodsMap = getPredecessorsOnBranch(methods,
					branches.get(i));
			timestampsForMethodKeys.put(branches.get(i), getPredecessorTimestampsAndUpdateKey(predecessorsToMethodsMap,
					oldMethodLastTestedIndexes.get(i), oldPartitionToLastUpdateMaps.get(i)));
		}
		return timestampsForMethodKeys;
	}

	/**
	 * Each stored timestamp is re-associated with the current method whose predecessor key
	 * matches, so later steps work on target-commit locations.
	 */
	private static List<AssociatedMethodTimestamp> getPredecessorTimestampsAndUpdateKey(
			Map<String, AssociatedMethodInfo> predecessorsToMethodsMap,
			MethodLastTestedIndex oldMethodLastTestedIndex, Map<String, Long> oldPartitionToLastUpdateMap)
			throws StorageException {
		List<AssociatedMethodTimestamp> timestampsForMethodKeys = new ArrayList<>();

		for (AssociatedMethodTimestamp timestamp : oldMethodLastTestedIndex.getTimestampsForMethodKeys(
				CollectionUtils.map(predecessorsToMethodsMap.keySet(), MethodLocation::fromIndexKey),
				oldPartitionToLastUpdateMap)) {
			String methodKey = getMethodKey(timestamp);
			AssociatedMethodInfo method = predecessorsToMethodsMap.get(methodKey);
			AssociatedMethodTimestamp updatedMethodTimestamp = timestamp.withAssociatedMethod(method);
			timestampsForMethodKeys.add(updatedMethodTimestamp);
		}
		return timestampsForMethodKeys;
	}

	/** Returns containing method's key. */
	public static String getMethodKey(AssociatedMethodTimestamp timestamp) {
		return MethodInfoIndex.makeKeyFromPathAndRegion(timestamp.getUniformPath(),
				timestamp.getAssociatedRegion());
	}

	/**
	 * Falls back to the method's own key when it has no predecessor on the branch; if two methods
	 * map to the same key, the later one in the list replaces the earlier.
	 */
	private static Map<String, AssociatedMethodInfo> getPredecessorsOnBranch(List<AssociatedMethodInfo> methods,
			String branch) {
		Map<String, AssociatedMethodInfo> predecessors = new HashMap<>();

		for (AssociatedMethodInfo method : methods) {
			Pair<CommitDescriptor, String> predecessorInBranch = method.extractPredecessorInBranch(branch);
			if (predecessorInBranch != null) {
				predecessors.put(predecessorInBranch.getSecond(), method);
			} else {
				predecessors.put(method.getKey(), method);
			}
		}

		return predecessors;
	}

	private static void storeUpdatedTestInfos(MethodLastTestedIndex newMethodLastTestedIndex,
			List<AssociatedMethodTimestamp> updatedTestInfos, long currentTimestamp)
			throws StorageException {
		// Entries sharing partition, path and region collapse to their largest timestamp, e.g. 900
		// from a parent and 1020 transferred keep 1020.
		Map<MethodLastTestedIndex.AccessKey, Long> maxima = updatedTestInfos.stream().collect(
				Collectors.toMap(
						info -> new MethodLastTestedIndex.AccessKey(info.getPartition(), info.getUniformPath(),
								info.getAssociatedRegion()),
						AssociatedMethodTimestamp::getTimestamp,
						Math::max));
		PairList<MethodLastTestedIndex.AccessKey, Long> lastTestedTimestamps = new PairList<>(
				maxima);
		// The scheduling commit's timestamp is passed along with the maxima.
		newMethodLastTestedIndex.setLastTestedTimestamps(lastTestedTimestamps, currentTimestamp);
	}

	/**
	 * Write all newly covered methods into a specialized index. Requires associating each added method coverage info
	 * with a method info to determine whether the coverage is newer than the method's last change.
	 */
	private static void updateNewlyCoveredMethods(CommitDescriptor schedulingCommit,
			NewlyCoveredMethodsIndex newlyCoveredMethodsIndex, List<AssociatedMethodTimestamp> updatedTestInfos,
			MethodInfoIndex methodInfoIndex)
			throws StorageException {
		Map<String, List<MethodLocation>> newlyCoveredMethodsByPartition = new HashMap<>();

		for (AssociatedMethodTimestamp testInfo : updatedTestInfos) {
			String uniformPath = testInfo.getUniformPath();
			OffsetBasedRegion methodRegion = testInfo.getAssociatedRegion();
			MethodLocation methodLocation = new MethodLocation(uniformPath, methodRegion);
			// Methods whose info cannot be found are logged and skipped rather than failing the
			// merge.
			MethodInfo methodInfo = methodInfoIndex.getAssociatedMethodInfoWithCrossAnnotationInfoLoaded(uniformPath,
					methodRegion);

			if (methodInfo == null) {
				LOGGER.error(
						"Could not find method info for region " + methodLocation.toString() + " at " +
								schedulingCommit.toString());
				continue;
			}

			// Strictly newer only: a test at 1020 for a method last changed at 1000 counts, one at
			// exactly 1000 does not; untransferred parent entries are checked the same way.
			if (testInfo.getTimestamp() > methodInfo.getLastChangedTimestamp()) {
				String partition = testInfo.getPartition();
				newlyCoveredMethodsByPartition.putIfAbsent(partition, new ArrayList<>());
				newlyCoveredMethodsByPartition.get(partition).add(methodLocation);
			}
		}
		// Called even when the map is empty.
		newlyCoveredMethodsIndex.storeMethodsAsNewlyCovered(schedulingCommit, newlyCoveredMethodsByPartition);
	}

	/**
	 * Returns if non-empty the corresponding test origin commit on the given branch for the given merge parent
	 * commit timestamp and its last coverage timestamp.
	 */
	private static Optional<CommitDescriptor> retrieveTestOriginCommitOnBranch(String branch,
			AssociatedMethodTimestamp testInfo,
			AssociatedMethodInfo methodInfo, long parentCommitTimestamp, MergedTestInfoIndex mergedTestInfoIndex)
			throws StorageException {
		// -1 means there is no semantically equivalent predecessor commit on this branch.
		long lastChangeTimestampOfPredecessorOnBranch = getLastChangeTimestampForPredecessorOnBranch(branch,
				methodInfo);
		if (lastChangeTimestampOfPredecessorOnBranch == -1) {
			return Optional.empty();
		}

		long testTimestamp = testInfo.getTimestamp();
		// Coverage older than the predecessor's last change on the branch tested different code
		// and is rejected.
		if (testTimestamp < lastChangeTimestampOfPredecessorOnBranch) {
			return Optional.empty();
		}

		// Tests after the parent commit are kept only if CommitDescriptorMerger.isInMergeWindow
		// accepts the difference, e.g. parent 5000 and test 5010 checks 10.
		if (testTimestamp > parentCommitTimestamp &&
				!CommitDescriptorMerger.isInMergeWindow(testTimestamp - parentCommitTimestamp)) {
			return Optional.empty();
		}

		// The commit on the branch at the test's timestamp is where the coverage was observed.
		CommitDescriptor testTargetCommit = new CommitDescriptor(branch, testTimestamp);
		/*
		 * TODO It is actually not semantically correct to do this if testTargetCommit does not equal the latest commit on the branch since intermediate branch changes may affect the code and invalidate testTargetCommit
		 */
		String methodKeyOfPredecessorInBranch = methodInfo.extractPredecessorInBranch(branch).getSecond();

		// If that commit already had coverage transferred onto it, the recorded origin is reused
		// so chains of merges point back to the first origin; otherwise the test target commit
		// itself is the origin.
		CommitDescriptor testOriginCommit = mergedTestInfoIndex.getTestOriginForCommit(testTargetCommit,
				methodKeyOfPredecessorInBranch);
		if (testOriginCommit == null) {
			return Optional.of(testTargetCommit);
		}

		return Optional.of(testOriginCommit);
	}

	/**
	 * Picks the newest semantically equivalent predecessor commit on the branch, e.g. commits at
	 * 100 and 300 use the last change recorded for 300; equal timestamps keep the first seen.
	 */
	private static long getLastChangeTimestampForPredecessorOnBranch(String branch,
			AssociatedMethodInfo methodInfo) {
		long lastChangeTimestamp = -1;
		long newestCommitTimestamp = -1;

		for (CommitDescriptor commit : methodInfo.getSemanticallyEquivalentPredecessorCommits()) {
			if (!commit.getBranchName().equals(branch)) {
				continue;
			}

			if (newestCommitTimestamp != -1 && newestCommitTimestamp >= commit.getTimestamp()) {
				continue;
			}

			newestCommitTimestamp = commit.getTimestamp();
			lastChangeTimestamp = methodInfo.getLastChangeTimestampForPredecessorCommit(commit);
		}

		return lastChangeTimestamp;
	}
}
