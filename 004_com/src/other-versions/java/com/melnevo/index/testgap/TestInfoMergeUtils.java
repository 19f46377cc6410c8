/*
 * Copies test coverage into the scheduling commit from the other parent branches when a method
 * there is semantically equivalent to the method here. mergeTestInfos reads every method info and
 * loads each parent's last-tested entries for the predecessor locations. From each branch other
 * than the scheduling branch, it attaches the latest test info to changed methods under an
 * artificial commit just after the scheduling commit, and it records in the merged test-info index
 * where each copied test came from. All collected test infos, copied or not, are then written to
 * the new last-tested index and checked for newly covered methods.
 */
package com.melnevo.index.testgap;

import com.melnevo.index.testgap.trend.NewlyCoveredMethodsIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.run.scheduling.CommitDescriptorMerger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** Utility class to merge {@link AssociatedMethodTestInfo}s during the merge window. */
public class TestInfoMergeUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Merges {@link AssociatedMethodTestInfo}s associated with semantically equivalent commits on different
	 * branches.
	 */
	public static void mergeTestInfos(List<CommitDescriptor> parentCommits, CommitDescriptor schedulingCommit,
			TestInfoProcessorParameters parameters) throws StorageException {
		MethodInfoIndex methodInfoIndex = parameters.getMethodInfoIndex();
		List<MethodLastTestedIndex> methodLastTestedIndexesOfParents = parameters.getOldLastTestedIndexes();
		MethodLastTestedIndex newMethodLastTestedIndex = parameters.getNewLastTestedIndex();
		List<Map<String, CommitDescriptor>> oldPartitionToLastUpdateMaps =
				parameters.getAllOldPartitionToLastUpdateMaps();
		MergedTestInfoIndex mergedTestInfoIndex = parameters.getMergedTestInfoIndex();
		NewlyCoveredMethodsIndex newlyCoveredMethodsIndex = parameters.getNewlyCoveredMethodsIndex();

		// Branch names keep parent order, because getTestInfosOfPredecessors pairs the i-th branch
		// with the i-th old last-tested index and the i-th partition map, so those parameter lists
		// must be ordered like parentCommits.
		List<String> branches = CollectionUtils.map(parentCommits, CommitDescriptor::getBranchName);

		List<AssociatedMethodInfo> methodInfos = getAllMethodInfos(methodInfoIndex);
		// Keyed by branch name, so if two parents share a branch name the later parent's infos
		// replace the earlier ones.
		Map<String, List<AssociatedMethodTestInfo>> testInfosPerBranch =
				getTestInfosOfPredecessors(methodLastTestedIndexesOfParents, methodInfos, branches,
						oldPartitionToLastUpdateMaps, schedulingCommit);

		Map<String, Long> parentCommitTimestampsPerBranch = getParentCommitTimestampsPerBranch(parentCommits);
		// The result holds both the predecessors' own test infos and the copies made for the
		// scheduling commit, and both kinds are stored below.
		List<AssociatedMethodTestInfo> updatedTestInfos =
				transferCoverageAlongSemanticallyEquivalentEdges(schedulingCommit, testInfosPerBranch, methodInfos,
						mergedTestInfoIndex, parentCommitTimestampsPerBranch);

		// The scheduling commit's timestamp is passed as the write time for the new last-tested
		// entries.
		storeUpdatedTestInfos(newMethodLastTestedIndex, updatedTestInfos, schedulingCommit.getTimestamp());
		// Must run after the transfer, since newly covered methods are judged from the same
		// updated list.
		updateNewlyCoveredMethods(schedulingCommit, newlyCoveredMethodsIndex, updatedTestInfos, methodInfoIndex);
	}

	/**
	 * Collectors.toMap without a merge function throws IllegalStateException if two parent commits
	 * carry the same branch name.
	 */
	private static Map<String, Long> getParentCommitTimestampsPerBranch(List<CommitDescriptor> parentCommits) {
		return parentCommits.stream()
				.collect(Collectors.toMap(CommitDescriptor::getBranchName, CommitDescriptor::getTimestamp));
	}

	private static List<AssociatedMethodTestInfo> transferCoverageAlongSemanticallyEquivalentEdges(
			CommitDescriptor schedulingCommit, Map<String, List<AssociatedMethodTestInfo>> testInfosPerBranch,
			List<AssociatedMethodInfo> methodInfos, MergedTestInfoIndex mergedTestInfoIndex,
			Map<String, Long> parentCommitTimestampsPerBranch) throws StorageException {
		// Starts with every branch's test infos, including the scheduling branch's own, so the
		// stored result keeps what the parents already knew.
		List<AssociatedMethodTestInfo> allTestInfos = new ArrayList<>();
		for (List<AssociatedMethodTestInfo> testInfos : testInfosPerBranch.values()) {
			allTestInfos.addAll(testInfos);
		}
		for (String branch : testInfosPerBranch.keySet()) {
			if (branch.equals(schedulingCommit.getBranchName())) {
				// We only want to merge test information from other branches, not the current one
				continue;
			}
			// Only one test info per method location is copied from a branch: the greatest by its
			// natural ordering.
			Map<MethodLocation, AssociatedMethodTestInfo> latestTestInfoByLocation =
					getLatestTestInfoByLocation(testInfosPerBranch.get(branch));
			// The parent timestamp is unboxed to long; it is present for every branch here,
			// because testInfosPerBranch keys and the timestamp map both come from the same parent
			// commits.
			Map<CommitDescriptor, List<AssociatedMethodInfo>> testOriginCommitToMethodInfo =
					getTestOriginCommitToMethodInfoMap(branch, methodInfos, mergedTestInfoIndex,
							parentCommitTimestampsPerBranch.get(branch), latestTestInfoByLocation);
			// Every branch writes its copies under the same artificial commit, and copies from all
			// branches are appended to one list.
			allTestInfos.addAll(createNewTestInfosFromBranch(schedulingCommit, mergedTestInfoIndex,
					testOriginCommitToMethodInfo, latestTestInfoByLocation));
		}
		return allTestInfos;
	}

	@NonNull
	private static Map<MethodLocation, AssociatedMethodTestInfo> getLatestTestInfoByLocation(
			List<AssociatedMethodTestInfo> testInfos) {
		Map<MethodLocation, AssociatedMethodTestInfo> latestTestInfoByLocation = new HashMap<>();
		for (AssociatedMethodTestInfo info : testInfos) {
			// ObjectUtils.max compares with the infos' compareTo, so when two infos share a
			// location the greater one stays in the map.
			latestTestInfoByLocation.merge(info.getLocation(), info,
					(first, second) -> ObjectUtils.max(first, second));
		}
		return latestTestInfoByLocation;
	}

	/**
	 * Groups changed methods by the commit their copied test came from. A method is left out if it
	 * had no real change since its predecessor, if the branch has no test info at its location, or
	 * if retrieveTestOriginCommitOnBranch rejects that test.
	 */
	private static Map<CommitDescriptor, List<AssociatedMethodInfo>> getTestOriginCommitToMethodInfoMap(String branch,
			List<AssociatedMethodInfo> methodInfos, MergedTestInfoIndex mergedTestInfoIndex,
			long parentCommitTimestamp, Map<MethodLocation, AssociatedMethodTestInfo> latestTestInfoByLocation)
			throws StorageException {
		Map<CommitDescriptor, List<AssociatedMethodInfo>> testOriginCommitToMethodInfo = new HashMap<>();
		for (AssociatedMethodInfo methodInfo : methodInfos) {
			if (!methodInfo.hadARealChangeSinceItsPredecessor()) {
				continue;
			}
			AssociatedMethodTestInfo latestTestInfo = latestTestInfoByLocation.get(methodInfo.getLocation());
			if (latestTestInfo == null) {
				continue;
			}
			Optional<CommitDescriptor> optionalTestOriginCommit =
					retrieveTestOriginCommitOnBranch(branch, latestTestInfo, methodInfo, parentCommitTimestamp,
							mergedTestInfoIndex);
			if (optionalTestOriginCommit.isEmpty()) {
				continue;
			}
			CommitDescriptor testOriginCommit = optionalTestOriginCommit.get();
			// computeIfAbsent creates the list for a commit's first method; later methods with the
			// same origin append to it.
			testOriginCommitToMethodInfo.computeIfAbsent(testOriginCommit, x -> new ArrayList<>());
			testOriginCommitToMethodInfo.get(testOriginCommit).add(methodInfo);
		}
		return testOriginCommitToMethodInfo;
	}

	/**
	 * Builds one copy of the latest test info per grouped method, rebound to that method and to
	 * the artificial commit. It also records method key to origin commit, so a later merge can
	 * follow the copy back through getTestOriginForCommit.
	 */
	private static List<AssociatedMethodTestInfo> createNewTestInfosFromBranch(CommitDescriptor schedulingCommit,
			MergedTestInfoIndex mergedTestInfoIndex, Map<CommitDescriptor, List<AssociatedMethodInfo>> testOriginCommitToMethodInfo,
			Map<MethodLocation, AssociatedMethodTestInfo> latestTestInfoByLocation) throws StorageException {
		List<AssociatedMethodTestInfo> updatedTestInfos = new ArrayList<>();
		Map<String, CommitDescriptor> methodKeysToTestOrigins = new HashMap<>();
		CommitDescriptor artificialCoverageCommit = getArtificialTestUploadForSchedulingCommit(schedulingCommit);
		for (CommitDescriptor testOriginCommit : testOriginCommitToMethodInfo.keySet()) {
			List<AssociatedMethodInfo> methodInfosForTestOriginCommit =
					testOriginCommitToMethodInfo.get(testOriginCommit);
			for (AssociatedMethodInfo methodInfo : methodInfosForTestOriginCommit) {
				AssociatedMethodTestInfo latestTestInfo = latestTestInfoByLocation.get(methodInfo.getLocation());
				updatedTestInfos.add(
						latestTestInfo.withAssociatedMethodAndCommit(methodInfo, artificialCoverageCommit));
				// Stored under the current method's key; retrieveTestOriginCommitOnBranch later
				// looks origins up by a predecessor's method key.
				methodKeysToTestOrigins.put(methodInfo.getKey(), testOriginCommit);
			}
		}
		// Skips the write when nothing was copied, so no origin entry is created for an artificial
		// commit that has no copies.
		if (!methodKeysToTestOrigins.isEmpty()) {
			mergedTestInfoIndex.setTestOriginsForCommit(artificialCoverageCommit, methodKeysToTestOrigins);
		}
		return updatedTestInfos;
	}

	/**
	 * Example: a scheduling commit at timestamp 1000 on branch b yields an artificial commit at
	 * 1020 on branch b.
	 */
	private static CommitDescriptor getArtificialTestUploadForSchedulingCommit(CommitDescriptor schedulingCommit) {
		// The artificial upload commit lies shortly after the scheduling commit on the same branch.
		return new CommitDescriptor(schedulingCommit.getBranchName(), schedulingCommit.getTimestamp() + 20L);
	}

	/**
	 * Flattens every entry of the method info index, across all uniform paths, into one list.
	 */
	private static List<AssociatedMethodInfo> getAllMethodInfos(MethodInfoIndex methodInfoIndex)
			throws StorageException {
		List<AssociatedMethodInfo> methodInfos = new ArrayList<>();
		methodInfoIndex.getAllEntries().forEach(
				(uniformPath, methodInfoContainer) -> methodInfos.addAll(methodInfoContainer.getAllMethodInfos(
						uniformPath)));
		return methodInfos;
	}

	/**
	 * Builds, per parent branch, the test infos that the parent's old last-tested index holds for
	 * the current methods' lookup locations, each bound to its current method. Position i links
	 * branch, old index and partition map.
	 */
	private static Map<String, List<AssociatedMethodTestInfo>> getTestInfosOfPredecessors(List<MethodLastTestedIndex> oldMethodLastTestedIndexes, List<AssociatedMethodInfo> methods, List<String> branches, List<Map<String, CommitDescriptor>> oldPartitionToLastUpdateMaps, CommitDescriptor schedulingCommit) throws StorageException {
		Map<String, List<AssociatedMethodTestInfo>> timestampsForMethodKeys = new HashMap<>();
		for (int i = 0; i < branches.size(); i++) {
			Map<MethodLocation, AssociatedMethodInfo> predecessorsToMethodsMap =
					getPredecessorsOnBranch(methods, branches.get(i), schedulingCommit);
			timestampsForMethodKeys.put(branches.get(i),
					getPredecessorTimestampsAndUpdateKey(predecessorsToMethodsMap,
							oldMethodLastTestedIndexes.get(i), oldPartitionToLastUpdateMaps.get(i)));
		}
		return timestampsForMethodKeys;
	}

	/**
	 * Asks the old index for entries at the requested locations under that parent's
	 * partition-to-last-update map, then rebinds each result to the current method that its
	 * location maps to.
	 */
	private static List<AssociatedMethodTestInfo> getPredecessorTimestampsAndUpdateKey(
			Map<MethodLocation, AssociatedMethodInfo> predecessorsToMethodsMap,
			MethodLastTestedIndex oldMethodLastTestedIndex, Map<String, CommitDescriptor> oldPartitionToLastUpdateMap)
			throws StorageException {
		List<AssociatedMethodTestInfo> timestampsForMethodKeys = new ArrayList<>();
		for (AssociatedMethodTestInfo timestamp : oldMethodLastTestedIndex.getTimestampsForMethodKeys(
				predecessorsToMethodsMap.keySet(), oldPartitionToLastUpdateMap)) {
			AssociatedMethodInfo method = predecessorsToMethodsMap.get(timestamp.getLocation());
			AssociatedMethodTestInfo updatedMethodTimestamp = timestamp.withAssociatedMethod(method);
			timestampsForMethodKeys.add(updatedMethodTimestamp);
		}
		return timestampsForMethodKeys;
	}

	/**
	 * Retrieves predecessors to methods of a specific branch, mapped to the methods. If the method was updated in the
	 * scheduling commit and has a predecessor on the branch, the predecessor's location is used, otherwise the
	 * method's own location.
	 */
	private static Map<MethodLocation, AssociatedMethodInfo> getPredecessorsOnBranch(List<AssociatedMethodInfo> methods,
																					 String branch, CommitDescriptor schedulingCommit) {

		Map<MethodLocation, AssociatedMethodInfo> predecessors = new HashMap<>();
		for (AssociatedMethodInfo method : methods) {
			Pair<CommitDescriptor, String> predecessorInBranch = method.extractPredecessorInBranch(branch);
			// Both conditions are needed: a method whose info was last updated in an earlier
			// commit keeps its own key even if it has a predecessor. If two methods map to the
			// same location, only the later one stays in the map.
			if (predecessorInBranch != null && method.getLastInfoUpdateCommit().equals(schedulingCommit)) {
				predecessors.put(MethodLocation.fromIndexKey(predecessorInBranch.getSecond()), method);
			} else {
				predecessors.put(MethodLocation.fromIndexKey(method.getKey()), method);
			}
		}
		return predecessors;
	}

	/**
	 * Collapses the list to one commit per partition, uniform path and region. A repeated key
	 * keeps whatever CommitDescriptor.max returns instead of failing, as toMap would without a
	 * merge function.
	 */
	private static void storeUpdatedTestInfos(MethodLastTestedIndex newMethodLastTestedIndex,
			List<AssociatedMethodTestInfo> updatedTestInfos, long currentTimestamp) throws StorageException {
		Map<MethodLastTestedIndex.AccessKey, CommitDescriptor> maxima =
				updatedTestInfos.stream().collect(
						Collectors.toMap(info -> new MethodLastTestedIndex.AccessKey(info.getPartition(),
										info.getUniformPath(), info.getAssociatedRegion()),
								AssociatedMethodTestInfo::getCommit, CommitDescriptor::max));

		PairList<MethodLastTestedIndex.AccessKey, CommitDescriptor> lastTestedTimestamps = new PairList<>(maxima);
		newMethodLastTestedIndex.setLastTestedTimestamps(lastTestedTimestamps, currentTimestamp);
	}

	/**
	 * A method counts as newly covered in a partition when its test timestamp is strictly later
	 * than the method's last change. For example, a test at 1020 for a method changed at 1000
	 * counts, and a test at 1000 does not.
	 */
	private static void updateNewlyCoveredMethods(CommitDescriptor schedulingCommit,
			NewlyCoveredMethodsIndex newlyCoveredMethodsIndex, List<AssociatedMethodTestInfo> updatedTestInfos,
			MethodInfoIndex methodInfoIndex) throws StorageException {
		Map<String, List<MethodLocation>> newlyCoveredMethodsByPartition = new HashMap<>();
		for (AssociatedMethodTestInfo testInfo : updatedTestInfos) {
			String uniformPath = testInfo.getUniformPath();
			OffsetBasedRegion methodRegion = testInfo.getAssociatedRegion();
			MethodLocation methodLocation = new MethodLocation(uniformPath, methodRegion);
			MethodInfo methodInfo =
					methodInfoIndex.getAssociatedMethodInfoWithCrossAnnotationInfoLoaded(uniformPath, methodRegion);
			// A missing method info is logged and skipped instead of failing the merge.
			if (methodInfo == null) {
				LOGGER.error("Could not find method info for region " + methodLocation + " at " + schedulingCommit);
				continue;
			}
			if (testInfo.getTimestamp() > methodInfo.getLastChangedTimestamp()) {
				String partition = testInfo.getPartition();
				newlyCoveredMethodsByPartition.putIfAbsent(partition, new ArrayList<>());
				newlyCoveredMethodsByPartition.get(partition).add(methodLocation);
			}
		}
		// Called even when no method qualified, in which case the map is empty.
		newlyCoveredMethodsIndex.storeMethodsAsNewlyCovered(schedulingCommit, newlyCoveredMethodsByPartition);
	}

	/**
	 * Retrieves the commit the given test information originates from on the given branch, or an empty optional if
	 * it is not transferred. If a test origin was stored for the test's target commit, that origin is returned,
	 * otherwise the target commit itself.
	 */
	private static Optional<CommitDescriptor> retrieveTestOriginCommitOnBranch(String branch,
			AssociatedMethodTestInfo testInfo, AssociatedMethodInfo methodInfo, long parentCommitTimestamp,
			MergedTestInfoIndex mergedTestInfoIndex) throws StorageException {
		long lastChangeTimestampOfPredecessorOnBranch =
				getLastChangeTimestampForPredecessorOnBranch(branch, methodInfo);
		// -1 means the method has no semantically equivalent predecessor commit on this branch, so
		// there is nothing to transfer.
		if (lastChangeTimestampOfPredecessorOnBranch == -1L) {
			return Optional.empty();
		}
		long testTimestamp = testInfo.getTimestamp();
		// A test timestamp earlier than the predecessor's last change predates the equivalent code
		// and is not transferred; an equal timestamp passes.
		if (testTimestamp < lastChangeTimestampOfPredecessorOnBranch) {
			return Optional.empty();
		}

		// Tests at or before the parent commit skip this check. Later ones pass only if the gap is
		// inside the merge window: with the parent at 1000 and the test at 1005, the test passes
		// only if isInMergeWindow(5) holds.
		if (testTimestamp > parentCommitTimestamp && !CommitDescriptorMerger.isInMergeWindow(
				testTimestamp - parentCommitTimestamp)) {
			// Tests associated with commits after the merge window are not transferred.
			return Optional.empty();
		}
		CommitDescriptor testTargetCommit = testInfo.getCommit();
		String methodKeyOfPredecessorInBranch = methodInfo.extractPredecessorInBranch(branch).getSecond();
		// A stored origin takes precedence over the target commit, so a copy of a copy reports the
		// origin recorded when the first copy was made.
		CommitDescriptor testOriginCommit =
				mergedTestInfoIndex.getTestOriginForCommit(testTargetCommit, methodKeyOfPredecessorInBranch);
		if (testOriginCommit != null) {
			return Optional.of(testOriginCommit);
		}
		return Optional.of(testTargetCommit);
	}

	/**
	 * Among the method's semantically equivalent predecessor commits on the given branch, takes
	 * the one with the newest timestamp and returns its last-change timestamp, or -1 if there is
	 * none. Example: branch commits at 500 and 800 give the last-change timestamp recorded for
	 * 800.
	 */
	private static long getLastChangeTimestampForPredecessorOnBranch(String branch, AssociatedMethodInfo methodInfo) {
		long lastChangeTimestamp = -1L;
		long newestCommitTimestamp = -1L;
		for (CommitDescriptor commit : methodInfo.getSemanticallyEquivalentPredecessorCommits()) {
			if (!commit.getBranchName().equals(branch)) {
				continue;
			}
			// Keeps the last-change timestamp of the predecessor commit with the newest timestamp.
			if (newestCommitTimestamp == -1L || newestCommitTimestamp < commit.getTimestamp()) {
				newestCommitTimestamp = commit.getTimestamp();
				lastChangeTimestamp = methodInfo.getLastChangeTimestampForPredecessorCommit(commit);
			}
		}
		return lastChangeTimestamp;
	}
}
