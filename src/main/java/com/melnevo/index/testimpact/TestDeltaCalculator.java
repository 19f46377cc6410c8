package com.melnevo.index.testimpact;

import com.melnevo.index.merge_request.MergeBaseInfo;
import com.melnevo.index.merge_request.MergeBaseResolver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Gathers test-deltas of unmerged commits from the testwise coverage change index and returns the collected tests.
 */
public class TestDeltaCalculator {

	/**
	 * Returns all tests which were changed or deleted in the commits which are merged into the current commit via
	 * its non-first parents.
	 */
	public static List<PartitionAndTest> getTestDelta(ParentedCommitDescriptor currentCommit,
													  CommitDescriptorIndex commitDescriptorIndex,
													  TestwiseCoverageChangeIndex testwiseCoverageChangeIndex)
			throws StorageException {
		// Empty for a commit with at most one parent, since only parents after the first are
		// walked; the result is then an empty list.
		List<ParentedCommitDescriptor> unmergedCommits = getUnmergedCommits(currentCommit, commitDescriptorIndex);
		List<TestChangeEntry> testChangeEntries =
				CollectionUtils.filterNullEntries(testwiseCoverageChangeIndex.getEntries(unmergedCommits));
		// A set, so a test changed in several unmerged commits, or both changed and deleted,
		// appears once; the returned list has no defined order.
		Set<PartitionAndTest> changedOrDeletedTests = new HashSet<>();
		for (TestChangeEntry testChangeEntry : testChangeEntries) {
			changedOrDeletedTests.addAll(testChangeEntry.getChangedTests());
			changedOrDeletedTests.addAll(testChangeEntry.getDeletedTests());
		}
		return new ArrayList<>(changedOrDeletedTests);
	}

	/**
	 * Gathers all commits which are not on the first-parent chain of the current commit and are merged into it.
	 */
	public static List<ParentedCommitDescriptor> getUnmergedCommits(ParentedCommitDescriptor currentCommit,
																	CommitDescriptorIndex commitDescriptorIndex)
			throws StorageException {
		List<ParentedCommitDescriptor> unmergedCommits = new ArrayList<>();
		UnmodifiableList<CommitDescriptor> parentCommits = currentCommit.getParentCommits();
		// When starting at index 1, we only look at parents which are not on main-parent chain
		for (int i = 1; i < parentCommits.size(); i++) {
			// Each non-first parent is compared against the first parent, so for an octopus merge
			// with parents P0, P1, P2 the commits of P1 and P2 relative to P0 are concatenated; a
			// commit reachable from both may appear twice.
			unmergedCommits.addAll(getCommitsToBeMerged(currentCommit.getFirstParentCommit(),
					parentCommits.get(i), commitDescriptorIndex));
		}
		return unmergedCommits;
	}

	/**
	 * Returns the list of commits to be merged by finding the merge-base first, i.e. the common ancestor of the user branch and the
	 * target branch.
	 */
	private static List<ParentedCommitDescriptor> getCommitsToBeMerged(CommitDescriptor targetCommit, CommitDescriptor sourceCommit,
																	   CommitDescriptorIndex commitDescriptorIndex)
			throws StorageException {
		Optional<MergeBaseInfo> mergeBaseInfo = MergeBaseResolver.computeMergeBaseInfo(sourceCommit, targetCommit,
				commitDescriptorIndex);
		// Without a merge base the whole history of the source is used, starting at timestamp 0,
		// so every commit of that branch counts as unmerged.
		if (mergeBaseInfo.isPresent()) {
			return mergeBaseInfo.get().getAncestorsOfSource();
		}
		return commitDescriptorIndex.getCommitHistory(sourceCommit, 0L);
	}

}
