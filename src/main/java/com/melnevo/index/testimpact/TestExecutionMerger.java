/*
 * Merges test executions for a merge commit. It asks TestDeltaCalculator for the commits brought
 * in through non-first parents and collects the tests named in their test-execution deltas. It
 * reads those tests from every parent index, merges the executions found for each partition and
 * path, and writes the results to the current index. Tests not named in any such delta are left
 * untouched.
 */
package com.melnevo.index.testimpact;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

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
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

public class TestExecutionMerger extends MergeCommitAnalysisStepBase {

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestExecutionIndex testExecutionIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TestExecutionDeltaIndex testExecutionDeltaIndex;

	@IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<TestExecutionIndex> parentTestExecutionIndices;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CommitDescriptorIndex commitDescriptorIndex;

	@Override
	public void processMergeCommit() throws StorageException {
		// Passes the step's injected indices to the static merge, which tests can call directly.
		mergeTestExecutions(getSchedulingCommit(),
				testExecutionIndex, parentTestExecutionIndices, testExecutionDeltaIndex,
				commitDescriptorIndex);
	}

	@VisibleForTesting
	static void mergeTestExecutions(CommitDescriptor schedulingCommit,
									TestExecutionIndex targetTestExecutionIndex,
									List<TestExecutionIndex> parentTestExecutionIndices,
									TestExecutionDeltaIndex testExecutionDeltaIndex,
									CommitDescriptorIndex commitDescriptorIndex)
			throws StorageException {

		// Throws IllegalStateException when there are fewer than two parent indices.
		Preconditions.checkState(parentTestExecutionIndices.size() > 1,
				"Expecting more than to parent indexes for merge commit.");

		// The checked cast requires a commit that carries its parents, because the unmerged-commit
		// lookup needs them.
		Set<PartitionAndPath> affectedTests = collectAffectedTests(CCSMAssert.checkedCast(schedulingCommit,
				ParentedCommitDescriptor.class), testExecutionDeltaIndex, commitDescriptorIndex);

		ListMap<PartitionAndPath, TestExecutionWithPartition> allParentPathsAndTests =
				getTestExecutionsByPartitionAndPath(parentTestExecutionIndices, affectedTests);

		PairList<String, TestExecutionWithPartition> values = new PairList<>();
		// Each key holds one execution per parent that has the test. For example, a test present
		// in both of two parents yields a list of two, while a test found only in the second
		// parent yields a list of one.
		for (PartitionAndPath partitionAndPath : allParentPathsAndTests.getKeys()) {
			// collect and merge tests
			List<TestExecutionWithPartition> testExecutionWithPartitions =
					allParentPathsAndTests.getCollection(partitionAndPath);
			TestExecutionWithPartition mergedExecution =
					TestExecutionWithPartition.merge(schedulingCommit, testExecutionWithPartitions);
			// The key here is only the uniform path; the partition travels inside the merged
			// execution.
			values.add(partitionAndPath.getUniformPath(), mergedExecution);
		}

		// Only the affected tests are written, in a single call for all of them.
		targetTestExecutionIndex.setTestExecutions(values);
	}

	/** Returns the parents' test executions of the affected tests, grouped by partition and path. */
	private static ListMap<PartitionAndPath, TestExecutionWithPartition> getTestExecutionsByPartitionAndPath(
			List<TestExecutionIndex> parentTestExecutionIndices, Set<PartitionAndPath> affectedTests)
			throws StorageException {

		ListMap<PartitionAndPath, TestExecutionWithPartition> allParentPathsAndTests = new ListMap<>();

		for (TestExecutionIndex parentTestExecutionIndex : parentTestExecutionIndices) {
			// The set is copied into a list because the lookup takes a list; entries come back
			// null for tests that this parent lacks.
			List<TestExecutionWithPartition> testExecutions =
					parentTestExecutionIndex.getTestExecutionsForPartitionAndPaths(new ArrayList<>(affectedTests));

			// The key is rebuilt from each execution's own partition and path, so results do not
			// need to line up with the order of the request.
			testExecutions.stream()
					.filter(Objects::nonNull)
					.forEach(testExecution -> allParentPathsAndTests
							.add(new PartitionAndPath(testExecution.getPartition(),
									testExecution.getTestExecution().getUniformPath()), testExecution));
		}
		return allParentPathsAndTests;
	}

	/** Gathers the tests affected by the test execution deltas of all unmerged commits. */
	private static Set<PartitionAndPath> collectAffectedTests(
			ParentedCommitDescriptor schedulingCommit,
			TestExecutionDeltaIndex testExecutionDeltaIndex,
			CommitDescriptorIndex commitDescriptorIndex) throws StorageException {

		// This is the same commit set that TestDeltaCalculator uses for the coverage change delta.
		List<ParentedCommitDescriptor> unmergedCommits =
				TestDeltaCalculator.getUnmergedCommits(schedulingCommit, commitDescriptorIndex);
		List<TestExecutionDeltaIndex.TestExecutionDelta> testExecutionDeltas =
				testExecutionDeltaIndex.getEntries(unmergedCommits);
		// Using a set means a test affected in several unmerged commits is looked up only once.
		Set<PartitionAndPath> affectedTests = new HashSet<>();

		for (TestExecutionDeltaIndex.TestExecutionDelta testExecutionDelta : testExecutionDeltas) {
			// Commits without a delta entry give null and add nothing.
			if (testExecutionDelta == null) {
				continue;
			}
			affectedTests.addAll(testExecutionDelta.getAffectedTests());
		}
		return affectedTests;
	}
}
