package com.melnevo.index.testimpact;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.trigger.MergeCommitAnalysisStepBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.index.tests.TestExecutionDeltaIndex;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * (De-)Merges test execution information for a single, merged commit. If the
 * merge commit has multiple parents, the test executions are merged via the
 * {@link #mergeTestExecutions} method.
 */
public class TestExecutionMerger extends MergeCommitAnalysisStepBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestExecutionIndex testExecutionIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestExecutionDeltaIndex testExecutionDeltaIndex;

	@IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<TestExecutionIndex> parentTestExecutionIndices;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CommitDescriptorIndex commitDescriptorIndex;

	@Override
	public void processMergeCommit() throws StorageException {
		// The scheduling commit must be a ParentedCommitDescriptor, because the unmerged commits
		// are found through its parents.
		Set<PartitionAndPath> affectedTests = collectAffectedTests(
				CCSMAssert.checkedCast(getSchedulingCommit(), ParentedCommitDescriptor.class),
				testExecutionDeltaIndex, commitDescriptorIndex);

		// Affected tests are handled in chunks of at most 500, so a single read or write of the
		// indexes never covers more than 500 paths, and memory stays bounded even when many
		// unmerged commits are pending.
		List<List<PartitionAndPath>> affectedTestsChunks = Lists.partition(new ArrayList<>(affectedTests), 500);
		for (List<PartitionAndPath> affectedTestsChunk : affectedTestsChunks) {
			mergeTestExecutions(getSchedulingCommit(), testExecutionIndex, parentTestExecutionIndices,
					affectedTestsChunk);
		}
		// The delta is recorded only after every chunk has been merged. If a merge throws, no
		// delta is written for this commit.
		testExecutionDeltaIndex.insertOrMerge(getSchedulingCommit(), affectedTests);
	}

	/**
	 * This method merges test execution information for multiple parent
	 * commits. This means:
	 * <ol>
	 * <li>For every test partition/path, we collect the respective test
	 * execution info from all parent indexes using the given
	 * {@link TestExecutionIndex#getTestExecutionsForPartitionAndPaths( List)}
	 * method.</li>
	 * <li>We then merge this test info using the
	 * {@link TestExecutionWithPartition#merge} method.</li>
	 * <li>Lastly, we store the merged execution info in our index using the
	 * {@link TestExecutionIndex#setTestExecutions(PairList)} method.</li>
	 * </ol>
	 */
	@VisibleForTesting
	/* package */ static void mergeTestExecutions(CommitDescriptor schedulingCommit,
			TestExecutionIndex targetTestExecutionIndex, List<TestExecutionIndex> parentTestExecutionIndices,
			List<PartitionAndPath> affectedTests) throws StorageException {
		// The check requires at least two parent indexes, although the message speaks of more than
		// two. A merge commit with a single parent fails this check with an IllegalStateException.
		Preconditions.checkState(parentTestExecutionIndices.size() > 1,
				"Expecting more than two parent indexes for merge commit.");
		ListMap<PartitionAndPath, TestExecutionWithPartition> allParentPathsAndTests = getTestExecutionsByPartitionAndPath(
				parentTestExecutionIndices, affectedTests);
		PairList<String, TestExecutionWithPartition> values = new PairList<>();
		// Only tests found in at least one parent get an entry. A test that is missing from all
		// parents is neither written nor removed in the target index.
		for (PartitionAndPath partitionAndPath : allParentPathsAndTests.getKeys()) {
			List<TestExecutionWithPartition> testExecutionWithPartitions = allParentPathsAndTests
					.getCollection(partitionAndPath);
			TestExecutionWithPartition mergedExecution = TestExecutionWithPartition.merge(schedulingCommit,
					testExecutionWithPartitions);
			values.add(partitionAndPath.getUniformPath(), mergedExecution);
		}
		targetTestExecutionIndex.setTestExecutions(values);
	}

	private static ListMap<PartitionAndPath, TestExecutionWithPartition> getTestExecutionsByPartitionAndPath(
			List<TestExecutionIndex> parentTestExecutionIndices, List<PartitionAndPath> affectedTests)
			throws StorageException {
		ListMap<PartitionAndPath, TestExecutionWithPartition> allParentPathsAndTests = new ListMap<>();
		for (TestExecutionIndex parentTestExecutionIndex : parentTestExecutionIndices) {
			List<TestExecutionWithPartition> testExecutions = parentTestExecutionIndex
					.getTestExecutionsForPartitionAndPaths(affectedTests);
			// Parent results are matched to the requested paths by position, so the order of the
			// returned list must follow the order of affectedTests. Nulls mark tests that this
			// parent does not have.
			CollectionUtils.forEach(affectedTests, testExecutions, (test, testExecution) -> {
				if (testExecution != null) {
					allParentPathsAndTests.add(test, testExecution);
				}
			});
		}
		return allParentPathsAndTests;
	}

	/**
	 * Returns all the unique tests to be updated. This includes the tests
	 * changed from all commits that were not merged yet.
	 */
	@VisibleForTesting
	/* package */ static Set<PartitionAndPath> collectAffectedTests(ParentedCommitDescriptor schedulingCommit,
			TestExecutionDeltaIndex testExecutionDeltaIndex, CommitDescriptorIndex commitDescriptorIndex)
			throws StorageException {
		List<ParentedCommitDescriptor> unmergedCommits = TestDeltaCalculator.getUnmergedCommits(schedulingCommit,
				commitDescriptorIndex);

		LOGGER.info("Processing {} unmerged commits.", unmergedCommits.size());
		Set<PartitionAndPath> affectedTests = new HashSet<>();
		// Delta entries are read in chunks of 500 commits. For example, 1200 unmerged commits lead
		// to three reads of 500, 500 and 200 commits.
		List<List<ParentedCommitDescriptor>> commitChunks = Lists.partition(new ArrayList<>(unmergedCommits), 500);
		for (List<ParentedCommitDescriptor> commitChunk : commitChunks) {
			List<TestExecutionDeltaIndex.TestExecutionDelta> testExecutionDeltas = testExecutionDeltaIndex
					.getEntries(commitChunk);
			for (TestExecutionDeltaIndex.TestExecutionDelta testExecutionDelta : testExecutionDeltas) {
				if (testExecutionDelta == null) {
					// skip commits that have no delta entry
					continue;
				}
				// The result is a set, so a test changed by several unmerged commits is merged
				// only once.
				affectedTests.addAll(testExecutionDelta.getAffectedTests());
			}
		}
		LOGGER.info("{} tests need to be merged.", affectedTests.size());
		return affectedTests;
	}

}
