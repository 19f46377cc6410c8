package com.melnevo.index.merge_request;

import com.google.common.annotations.VisibleForTesting;

import jakarta.ws.rs.BadRequestException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Detects the merge base of two commit descriptors inside a commit tree.
 */
public class MergeBaseResolver {

	/**
	 * Time span by which the source tree is explored beyond the oldest commit of the target frontier, so that merge
	 * base commits with an earlier commit date can still be found. A larger interval may lead to greater memory
	 * consumption when traversing the commit graph.
	 */
	@VisibleForTesting
	static final long BACKOFF_TIMESPAN = TimeUnit.DAYS.toMillis(7);

	/**
	 * Cache of every commit loaded with its parents, keyed by descriptor; exploreAncestors only
	 * follows parents of commits present here, so the loaded region bounds the ancestor search.
	 */
	private final Map<@NonNull CommitDescriptor, @NonNull ParentedCommitDescriptor> parentedCommits = new HashMap<>();

	private MergeBaseResolver() {
		// only used internally
	}

	/**
	 * Maps consecutive commits to their parent commits and then to an iterable for getting all of their ancestors.
	 * <p>
	 * Commits specified by input commitdescriptor may not exist and should be then mapped to the next commit existing
	 * in their subtree beforehand.
	 *
	 * @param inputSourceCommit Original source commit descriptor, needs to be assigned to the appropriate value from
	 *                              the index.
	 * @param inputTargetCommit Original target commit descriptor, needs to be assigned to the appropriate value from
	 *                              the index.
	 * @return Optional containing the resulting merge base info, or an empty Optional if it was not able to compute
	 *         one.
	 */
	public static Optional<MergeBaseInfo> computeMergeBaseInfo(
			@NonNull CommitDescriptor inputSourceCommit, @NonNull CommitDescriptor inputTargetCommit,
			@NonNull CommitDescriptorIndex commitIndex
	) throws StorageException, BadRequestException {
		// Both inputs are first mapped to the newest actual commit at or before their timestamp,
		// so descriptors pointing between commits still resolve.
		ParentedCommitDescriptor sourceCommit = resolveCommitOrThrow(inputSourceCommit, commitIndex);
		ParentedCommitDescriptor targetCommit = resolveCommitOrThrow(inputTargetCommit, commitIndex);

		MergeBaseResolver resolver = new MergeBaseResolver();
		resolver.loadRelevantCommits(sourceCommit, targetCommit, commitIndex);
		// The check must run before the ancestor walk, which relies on parents being strictly
		// older than their children.
		resolver.assertNoCyclesInLoadedCommits();

		return resolver.computeMergeParentInfo(sourceCommit, targetCommit);
	}

	private void assertNoCyclesInLoadedCommits() {
		List<ParentedCommitDescriptor> cycleCommits = new ArrayList<>();
		for (ParentedCommitDescriptor commit : parentedCommits.values()) {
			// A parent with the same or a newer timestamp counts as a cycle; equal timestamps are
			// rejected too, so timestamps must strictly decrease along parent links.
			if (commit.getParentCommits()
					.stream()
					.anyMatch(parent -> parent.getTimestamp() >= commit.getTimestamp())) {
				cycleCommits.add(commit);
			}
		}
		if (!cycleCommits.isEmpty()) {
			CCSMAssert.fail(
					"Computation of merge-base aborted because there is a or more cycle in the commit graph involving these commits: " +
							"\n" + StringUtils.concat(CollectionUtils.map(cycleCommits,
							ParentedCommitDescriptor::toStringWithParents
					), "\n")
			);
		}
	}

	private void loadRelevantCommits(
			@NonNull ParentedCommitDescriptor sourceCommit,
			@NonNull ParentedCommitDescriptor targetCommit, @NonNull CommitDescriptorIndex commitIndex
	) throws StorageException {
		// Seeding the cache with both resolved commits lets the ancestor walk start from them even
		// if the loop never reloads them.
		parentedCommits.put(sourceCommit, sourceCommit);
		parentedCommits.put(targetCommit, targetCommit);

		Set<CommitDescriptor> sourceTree = new HashSet<>();
		Set<CommitDescriptor> targetTree = new HashSet<>();
		Set<CommitDescriptor> sourceTreeFrontier = new HashSet<>(Collections.singleton(sourceCommit));
		Set<CommitDescriptor> targetTreeFrontier = new HashSet<>(Collections.singleton(targetCommit));
		while (!sourceTreeFrontier.isEmpty()) {
			// The source side explores down to the oldest target frontier minus BACKOFF_TIMESPAN.
			// With a target frontier at day 100, the source goes down to day 93, so a merge base
			// dated slightly before the target frontier is still loaded. An empty target frontier
			// gives 0 - BACKOFF_TIMESPAN, which advanceTree clamps to 0.
			sourceTreeFrontier = advanceTree(sourceTreeFrontier, sourceTree,
					getTimestampOrZeroIfNull(oldest(targetTreeFrontier)) - BACKOFF_TIMESPAN, commitIndex);
			// The target side only goes down to 1 ms before the oldest source frontier, so it
			// never overtakes the source side by more than that; once the source side is
			// exhausted (empty frontier) it goes down to 0, so the two sides still meet.
			targetTreeFrontier = advanceTree(targetTreeFrontier, targetTree,
					getTimestampOrZeroIfNull(oldest(sourceTreeFrontier)) - 1, commitIndex);

			// Source frontier nodes already reached by the target side are dropped; once all are
			// dropped the loop ends, because the histories have met.
			sourceTreeFrontier.removeAll(targetTreeFrontier);
			sourceTreeFrontier.removeAll(targetTree);
		}
	}

	private static long getTimestampOrZeroIfNull(@Nullable CommitDescriptor commitDescriptor) {
		if (commitDescriptor != null) {
			return commitDescriptor.getTimestamp();
		}
		return 0;
	}

	/**
	 * Advances the tree along one branch and puts unprocessed commits on the way into the frontier. The given breakTime
	 * is a timestamp to explore down to.
	 */
	private Set<CommitDescriptor> advanceTree(
			Set<CommitDescriptor> frontierNodes, Set<CommitDescriptor> treeNodes,
			long breakTimestamp, CommitDescriptorIndex commitIndex
	) throws StorageException {
		// A negative break time is clamped to 0, so exploration goes at most down to the epoch.
		if (breakTimestamp < 0) {
			breakTimestamp = 0;
		}

		HashSet<@NonNull CommitDescriptor> newFrontier = new HashSet<>();

		Deque<@NonNull CommitDescriptor> worklist = new ArrayDeque<>(frontierNodes);
		while (!worklist.isEmpty()) {
			CommitDescriptor frontierNode = worklist.poll();

			// A commit reached twice, for example through two merge parents, is expanded only
			// once.
			if (treeNodes.contains(frontierNode)) {
				continue;
			}
			treeNodes.add(frontierNode);

			// Parents on other branches are fed back into this worklist, so side branches are
			// explored in the same round down to the same break time.
			worklist.addAll(advanceFrontierNode(frontierNode, breakTimestamp, newFrontier, treeNodes, commitIndex));
		}

		return newFrontier;
	}

	/**
	 * Extends the given frontier node to the next commit for the current branch. It then follows the tree along that
	 * branch, and adds all nodes in that branch up to the breakTimestamp to the tree. All parent nodes outside of the
	 * current branch are then returned. If no commit is found on the current branch within the timeframe, the next
	 * earlier commit on the current branch is fetched instead.
	 *
	 * @param frontierNode  Node to start the exploration from
	 * @param breakTimestamp Timestamp to stop exploring the branch
	 * @param newFrontier Will be populated with the next frontier node on the current branch (if it could be found)
	 * @param treeNodes Will be populated with all nodes in the branch up to the breakTimeStamp
	 * @param commitIndex Index which is able to produce nodes for the current repository
	 * @return All parent nodes outside of the current branch
	 */
	private Set<CommitDescriptor> advanceFrontierNode(
			CommitDescriptor frontierNode, long breakTimestamp,
			HashSet<@NonNull CommitDescriptor> newFrontier,
			Set<CommitDescriptor> treeNodes, CommitDescriptorIndex commitIndex
	) throws StorageException {
		// Parents on other branches are collected from the frontier node itself as well as from
		// every commit passed on its branch.
		Set<CommitDescriptor> newWorklistItems = new HashSet<>(
				getParentsOnOtherBranch(cacheParentedCommit(frontierNode, commitIndex))
		);

		List<ParentedCommitDescriptor> commitsInTimeframe = getAllCommitsOnBranchExcludingBounds(
				frontierNode.getBranchName(), breakTimestamp, frontierNode.getTimestamp(),
				commitIndex
		);
		// The oldest commit inside the window becomes the next frontier; the newer ones are marked
		// as done.
		if (!commitsInTimeframe.isEmpty()) {
			CommitDescriptor oldestInTimeframe = oldest(commitsInTimeframe);
			for (ParentedCommitDescriptor commitOnBranch : commitsInTimeframe) {
				cacheParentedCommit(commitOnBranch, commitIndex);
				newWorklistItems.addAll(getParentsOnOtherBranch(commitOnBranch));

				// Reference comparison works here because oldestInTimeframe was taken from this
				// same list.
				if (commitOnBranch != oldestInTimeframe) {
					treeNodes.add(commitOnBranch);
				} else {
					newFrontier.add(oldestInTimeframe);
				}
			}
		} else {
			// Start 1 millisecond before the frontier node so that the node itself is not found again
			Optional<CommitDescriptor> nextParent = commitIndex.getFirstActualCommitBeforeOrAt(
					new CommitDescriptor(frontierNode.getBranchName(), frontierNode.getTimestamp() - 1),
					0
			);

			// When no commit lies in the window, the branch still moves one commit past it, so the
			// frontier never stalls on an empty window.
			if (nextParent.isPresent()) {
				newFrontier.add(nextParent.get());
				newWorklistItems.addAll(
						getParentsOnOtherBranch(cacheParentedCommit(nextParent.get(), commitIndex))
				);
			}

		}
		return newWorklistItems;
	}

	private ParentedCommitDescriptor cacheParentedCommit(CommitDescriptor commit, CommitDescriptorIndex commitIndex) throws StorageException {
		ParentedCommitDescriptor storedCommit = parentedCommits.get(commit);
		if (storedCommit != null) {
			return storedCommit;
		}

		ParentedCommitDescriptor parentedCommit;
		// A descriptor that already carries parents is cached as is, which avoids an index lookup.
		if (commit instanceof ParentedCommitDescriptor) {
			parentedCommit = (ParentedCommitDescriptor) commit;
		} else {
			parentedCommit = commitIndex.getCommit(commit);
		}
		parentedCommits.put(commit, parentedCommit);
		return parentedCommit;
	}

	private static @Nullable CommitDescriptor oldest(@NonNull Collection<@NonNull ? extends CommitDescriptor> commits) {
		if (commits.isEmpty()) {
			return null;
		}
		return Collections.min(commits, CommitDescriptor.BY_TIMESTAMP_COMPARATOR);
	}

	/**
	 * Returns a list of all commits on the given branch between the indicated timestamps. The given timestamps are both
	 * exclusive. If both timestamps represent the same millisecond, returns an empty list.
	 */
	private static List<ParentedCommitDescriptor> getAllCommitsOnBranchExcludingBounds(
			String branchName, long fromTimestamp, long toTimestamp,
			CommitDescriptorIndex commitIndex
	) throws StorageException {

		// Both bounds are made exclusive: from 10 to 12 queries only 11, and from 10 to 11 gives
		// 11 > 10, so the list is empty.
		fromTimestamp += 1;
		toTimestamp -= 1;

		if (fromTimestamp > toTimestamp) {
			return Collections.emptyList();
		}

		return commitIndex.getCommits(
				commitIndex.getAllCommitsOnBranchBetweenInclusive(
						new CommitDescriptor(branchName, fromTimestamp),
						new CommitDescriptor(branchName, toTimestamp)
				)
		);
	}

	private static List<CommitDescriptor> getParentsOnOtherBranch(ParentedCommitDescriptor commit) {
		return CollectionUtils.filter(commit.getParentCommits(),
				parent -> !parent.getBranchName().equals(commit.getBranchName())
		);
	}

	/**
	 * Look up a commit in the index for a given branch + timestamp, according to the CommitDescriptor, using
	 * {@link CommitDescriptorIndex#getFirstActualCommitBeforeOrAt(CommitDescriptor, long)}. If no such commit exists
	 * in the index, an {@link IllegalArgumentException} is thrown.
	 */
	private static ParentedCommitDescriptor resolveCommitOrThrow(CommitDescriptor commit, CommitDescriptorIndex commitIndex)
			throws StorageException, BadRequestException {
		Optional<@NonNull CommitDescriptor> actualCommit = commitIndex.getFirstActualCommitBeforeOrAt(commit, 0);
		if (actualCommit.isEmpty()) {
			String formattedDate = DateUtils.getUiFormattedDateString(commit.getTimestamp());
			throw new IllegalArgumentException("Could not find actual commit for branch " + commit.getBranchName() + " at " + formattedDate);
		}
		return commitIndex.getCommit(actualCommit.get());
	}

	private Optional<MergeBaseInfo> computeMergeParentInfo(
			@NonNull CommitDescriptor sourceCommit,
			@NonNull CommitDescriptor targetCommit
	) {
		Set<CommitDescriptor> ancestorsOfTarget = exploreAncestors(targetCommit,
				Collections.singleton(sourceCommit));
		Set<CommitDescriptor> ancestorsOfSource = exploreAncestors(sourceCommit, ancestorsOfTarget);

		// If the two ancestor sets share no commit, the histories never met in the loaded region
		// and no merge base is reported.
		if (!CollectionUtils.anyMatch(ancestorsOfSource,
				ancestorsOfTarget::contains
		)) {
			return Optional.empty();
		}

		// if we can reach the source commit from the target commit,
		// then it is the merge base.
		//
		// OR we only have that single commit in the history of the source commit
		// (not counting those that have also been used by the target).
		if (ancestorsOfTarget.contains(sourceCommit) || ancestorsOfSource.size() == 1) {
			return Optional.of(new MergeBaseInfo(sourceCommit, null, null, Collections.emptySet()));
		}

		// Every commit here was reached through the cache, so the lookup in
		// getCachedParentedCommits is expected to succeed.
		Set<ParentedCommitDescriptor> ancestorsOfSourceButNotOfTarget = getCachedParentedCommits(
				CollectionUtils.differenceSet(ancestorsOfSource, ancestorsOfTarget));
		MergeBaseCommits mergeBase = computeMergeBase(ancestorsOfSourceButNotOfTarget);
		return Optional.of(new MergeBaseInfo(mergeBase.getMergeBaseCommit(),
				mergeBase.getBranchPointCommit().orElse(null),
				mergeBase.getOldestNonMergeChildInSourceHistory().orElse(null), ancestorsOfSourceButNotOfTarget));
	}

	/**
	 * Returns a set of all commit descriptors reachable while ascending from the start commit in the commit tree.
	 * <p>
	 * It stops processing a commit if it occurs in the stopCommits set, or when a commit is not in the cache of
	 * parented commits. Commits in the stopCommits set are still contained in the result.
	 */
	private Set<CommitDescriptor> exploreAncestors(
			@NonNull CommitDescriptor startCommit, Set<CommitDescriptor> stopCommits
	) {
		Set<@NonNull CommitDescriptor> ancestors = new HashSet<>();
		Queue<@NonNull CommitDescriptor> queue = new ArrayDeque<>();
		queue.add(startCommit);
		while (!queue.isEmpty()) {
			CommitDescriptor next = queue.poll();
			// A commit is added before the stop check, so stop commits appear in the result but
			// their parents are not followed.
			if (!ancestors.add(next)) {
				continue;
			}
			if (stopCommits.contains(next)) {
				continue;
			}
			ParentedCommitDescriptor parentedNext = parentedCommits.get(next);
			if (parentedNext != null) {
				queue.addAll(parentedNext.getParentCommits());
			}
		}
		return ancestors;
	}

	/**
	 * The set is non-empty here, because size 1 was handled by the caller. Its parents outside the
	 * set include at least one ancestor of the target, so get() finds a value.
	 */
	private static MergeBaseCommits computeMergeBase(Set<ParentedCommitDescriptor> ancestorsOfSourceButNotOfTarget) {
		// determine potential merge base = newest parent of ancestorsOfSourceButNotOfTarget set
		CommitDescriptor mergeBase = CollectionUtils.unionSetAll(
						CollectionUtils.map(ancestorsOfSourceButNotOfTarget, ParentedCommitDescriptor::getParentCommits)
				).stream()
				.filter(commit -> !ancestorsOfSourceButNotOfTarget.contains(commit))
				.max(CommitDescriptor.BY_TIMESTAMP_COMPARATOR).get();

		Set<ParentedCommitDescriptor> nonMergeChildrenInSourceHistory =
				computeNonMergeChildrenOfCommit(mergeBase, ancestorsOfSourceButNotOfTarget);
		// min by timestamp picks the oldest of these children.
		Optional<ParentedCommitDescriptor> oldestNonMergeChildInSourceHistory =
				nonMergeChildrenInSourceHistory.stream().min(CommitDescriptor.BY_TIMESTAMP_COMPARATOR);

		Optional<CommitDescriptor> branchPoint = computeBranchPoint(ancestorsOfSourceButNotOfTarget);

		return new MergeBaseCommits(mergeBase,
				branchPoint.orElse(null), oldestNonMergeChildInSourceHistory.orElse(null)
		);
	}

	private static Optional<CommitDescriptor> computeBranchPoint(
			Set<ParentedCommitDescriptor> commits
	) {
		if (commits.isEmpty()) {
			return Optional.empty();
		}

		// The natural ordering of ParentedCommitDescriptor is used here, not
		// BY_TIMESTAMP_COMPARATOR.
		ParentedCommitDescriptor oldestCommit = Collections.min(commits);
		return Optional.ofNullable(oldestCommit.getFirstParentCommit());
	}

	/**
	 * Returns all non-merge commits in {@code ancestorsOfSource} that are children of the given spawn commit, either
	 * directly or via merge commits only.
	 */
	private static Set<ParentedCommitDescriptor> computeNonMergeChildrenOfCommit(
			@NonNull CommitDescriptor spawnCommit, Set<ParentedCommitDescriptor> ancestorsOfSource
	) {
		Set<ParentedCommitDescriptor> nonMergeChildrenInSourceHistory = new HashSet<>();

		// Iterative depth-first traversal over the children
		Set<ParentedCommitDescriptor> processedChildren = new HashSet<>();
		Deque<ParentedCommitDescriptor> childrenToProcess = new ArrayDeque<>(
				CollectionUtils.filterToSet(ancestorsOfSource, commit-> commit.getParentCommits().contains(spawnCommit)));

		while (!childrenToProcess.isEmpty()) {
			ParentedCommitDescriptor current = childrenToProcess.pop();
			// A merge commit reachable along several paths is expanded only once.
			if(!processedChildren.add(current)) {
				continue;
			}

			// Merge commits are passed through to their own children, so only non-merge commits
			// are collected.
			if (current.isMergeCommit()) {
				Set<ParentedCommitDescriptor> childrenOfCurrent = CollectionUtils.filterToSet(ancestorsOfSource, commit->
						commit.getParentCommits().contains(current));
				childrenToProcess.addAll(childrenOfCurrent);
			} else {
				nonMergeChildrenInSourceHistory.add(current);
			}
		}
		return nonMergeChildrenInSourceHistory;
	}

	private Set<ParentedCommitDescriptor> getCachedParentedCommits(HashSet<@NonNull CommitDescriptor> shallowCommits) {
		Set<@NonNull ParentedCommitDescriptor> fullCommits = new HashSet<>(shallowCommits.size());
		for (CommitDescriptor commit : shallowCommits) {
			ParentedCommitDescriptor fullCommit = parentedCommits.get(commit);
			CCSMAssert.isNotNull(fullCommit, "Cache failure for " + commit);
			fullCommits.add(fullCommit);
		}
		return fullCommits;
	}

	private static class MergeBaseCommits {
		@NonNull
		private final CommitDescriptor mergeBaseCommit;
		private final CommitDescriptor branchPointCommit;
		private final ParentedCommitDescriptor oldestNonMergeChildInSourceHistory;

		private MergeBaseCommits(
				@NonNull CommitDescriptor mergeBaseCommit,
				CommitDescriptor branchPointCommit,
				ParentedCommitDescriptor oldestNonMergeChildInSourceHistory
		) {
			this.mergeBaseCommit = mergeBaseCommit;
			this.branchPointCommit = branchPointCommit;
			this.oldestNonMergeChildInSourceHistory = oldestNonMergeChildInSourceHistory;
		}

		private @NonNull CommitDescriptor getMergeBaseCommit() {
			return mergeBaseCommit;
		}

		private Optional<CommitDescriptor> getBranchPointCommit() {
			return Optional.ofNullable(branchPointCommit);
		}

		private Optional<ParentedCommitDescriptor> getOldestNonMergeChildInSourceHistory() {
			return Optional.ofNullable(oldestNonMergeChildInSourceHistory);
		}

	}
}
