/*
 * Collects imported test executions per partition and path, and on persist links each one to the
 * commit of its previous execution, if there was one, before writing it. A list keeps every
 * extracted partition and path in extraction order, and persist walks it by index alongside the
 * previous-revision lookup. Persist records the paths in the shared test execution path index
 * before the executions themselves; deletion removes the executions and then their paths. Both
 * in-memory collections keep their contents until reset clears them.
 */
package com.melnevo.index.report.result.processor;

import com.melnevo.index.external.status.EExternalAnalysisResultType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.index.tests.TestExecutionPathIndex;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultTestExecution;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Extractor for {@link ExternalAnalysisResultTestExecution}.
 */
public class ExternalAnalysisResultTestExecutionProcessor
		extends ExternalAnalysisResultProcessorBase<TestExecution, ExternalAnalysisResultTestExecution> {

	/**
	 * Manages the paths that are used to store test execution. This is a shared
	 * index, that must be set via {@link #setTestExecutionPathIndex}.
	 */
	private TestExecutionPathIndex testExecutionPathIndex;

	/** Manages the test executions from previous runs. */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private TestExecutionIndex previousTestExecutionIndex;

	/** Manages the test executions. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestExecutionIndex testExecutionIndex;

	/**
	 * Map of all relevant test executions:
	 * - 1st key is the partition ID
	 * - 2nd key is the path
	 */
	private final Map<String, Map<String, TestExecution>> newTestExecutions = new HashMap<>();

	/** Partitions and paths of all extracted test executions, in extraction order. */
	private final List<PartitionAndPath> updatedPartitionAndPaths = new ArrayList<>();

	/** Set shared indices. The index must be set before any result can be processed. */
	public void setTestExecutionPathIndex(TestExecutionPathIndex testExecutionPathIndex) {
		this.testExecutionPathIndex = testExecutionPathIndex;
	}

	@Override
	public boolean isRelevantPath(UniformPath uniformPath) {
		return uniformPath.isTestPath();
	}

	@Override
	public EExternalAnalysisResultType getResultType() {
		return EExternalAnalysisResultType.TEST_RESULTS;
	}

	@Override
	public Class<ExternalAnalysisResultTestExecution> getResultClass() {
		return ExternalAnalysisResultTestExecution.class;
	}

	@Override
	public boolean extract(String partition, UniformPath uniformPath, ExternalAnalysisResultTestExecution analysisResult,
			CommitDescriptor commit, BasicTokenElementInfo element) {
		// A path extracted twice in one partition overwrites its map entry but adds a second list
		// entry, so persist emits the latest execution once for each occurrence.
		newTestExecutions.computeIfAbsent(partition, p -> new HashMap<>()).put(uniformPath.toString(),
				analysisResult.getData());
		updatedPartitionAndPaths.add(new PartitionAndPath(partition, uniformPath));
		return true;
	}

	@Override
	public void persist(CommitDescriptor commit) throws StorageException {
		// With nothing extracted, neither the previous index nor the write indices are touched.
		if (newTestExecutions.isEmpty()) {
			return;
		}

		// The previous-revision index returns results in the same order as the requested pairs,
		// with null where a pair has no earlier execution; the loop below depends on that
		// alignment by index.
		List<TestExecutionWithPartition> previousTestExecutions = previousTestExecutionIndex
				.getTestExecutionsForPartitionAndPaths(updatedPartitionAndPaths);

		PairList<String, TestExecutionWithPartition> testExecutionsWithPartition = new PairList<>();
		for (int i = 0; i < updatedPartitionAndPaths.size(); i++) {

			// An empty list means the test has no earlier run; otherwise exactly one commit is
			// kept, the commit of the previous execution, so entry 2 with a prior run at commit C
			// gets [C].
			List<CommitDescriptor> previousCommits = Collections.emptyList();
			if (previousTestExecutions.get(i) != null) {
				previousCommits = Collections.singletonList(previousTestExecutions.get(i).getCommit());
			}

			PartitionAndPath partitionAndPath = updatedPartitionAndPaths.get(i);
			TestExecution testExecution = newTestExecutions.get(partitionAndPath.getPartition())
					.get(partitionAndPath.getUniformPath());
			TestExecutionWithPartition executionWithPartition = new TestExecutionWithPartition(testExecution,
					partitionAndPath.getPartition(), commit, previousCommits);
			testExecutionsWithPartition.add(partitionAndPath.getUniformPath(), executionWithPartition);
		}

		// The paths are written before the executions, so the path index already lists every path
		// that the execution index is about to store.
		testExecutionPathIndex.setTestExecutionPaths(updatedPartitionAndPaths);
		testExecutionIndex.setTestExecutions(testExecutionsWithPartition);
	}

	@Override
	public void processDeleted(Collection<PartitionAndPath> deletedPartitionAndPaths, CommitDescriptor commit)
			throws StorageException {
		// Executions are removed before their paths, which is the reverse of the order used in
		// persist.
		testExecutionIndex.removeTestExecutions(deletedPartitionAndPaths);
		testExecutionPathIndex.removeTestExecutionPaths(deletedPartitionAndPaths);
	}

	@Override
	public void reset() {
		// Both collections must be cleared together, because persist indexes into the map using
		// the entries of the list.
		newTestExecutions.clear();
		updatedPartitionAndPaths.clear();
	}
}
