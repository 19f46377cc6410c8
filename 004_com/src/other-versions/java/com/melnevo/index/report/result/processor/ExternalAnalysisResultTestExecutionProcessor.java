/*
 * Buffers test executions by partition and path while extracting and writes them in one batch on
 * persist. The persist step looks up each updated path's execution in the previous revision's
 * index and stores the new execution together with the commit and, if one was found, the previous
 * execution's commit. Deletions are removed from the index at once, without buffering. Calling
 * reset clears both buffers, which must happen between runs so that old entries are not written
 * again.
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
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultTestExecution;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * {@link ExternalAnalysisResultProcessorBase} for external analysis results in the shape of {@link
 * TestExecution}.
 */
public class ExternalAnalysisResultTestExecutionProcessor
		extends ExternalAnalysisResultProcessorBase<TestExecution, ExternalAnalysisResultTestExecution> {

	/**
	 * The same index type appears twice: the previous revision is only read to find earlier
	 * executions, and the current one receives the writes.
	 */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private TestExecutionIndex previousTestExecutionIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestExecutionIndex testExecutionIndex;

	/**
	 * Partition to (uniform path string to execution); a second extract for the same partition and
	 * path overwrites the map entry.
	 */
	private final Map<String, Map<String, TestExecution>> newTestExecutions = new HashMap<>();
	/**
	 * Every extract adds an entry in call order, and persist lines these entries up by position
	 * with the lookup results.
	 */
	private final List<PartitionAndPath> updatedPartitionAndPaths = new ArrayList<>();

	@Override
	public boolean isRelevantPath(UniformPath uniformPath) {
		return uniformPath.isTestExecutionPath();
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
	public boolean isPartOfPartialReport(String partition, ExternalAnalysisResultTestExecution result) {
		return result.isPartOfPartialReport();
	}

	@Override
	public boolean extract(String partition, UniformPath uniformPath,
						   ExternalAnalysisResultTestExecution analysisResult, CommitDescriptor commit,
						   BasicTokenElementInfo element) {
		newTestExecutions.computeIfAbsent(partition, p -> new HashMap<>())
				.put(uniformPath.toString(), analysisResult.getData());
		updatedPartitionAndPaths.add(new PartitionAndPath(partition, uniformPath));
		return true;
	}

	@Override
	public void persist(CommitDescriptor commit) throws StorageException {
		// With nothing extracted, persist skips the lookup and the index write.
		if (newTestExecutions.isEmpty()) {
			return;
		}

		// Read by position i below, with a null entry where a path had no previous execution.
		List<TestExecutionWithPartition> previousTestExecutions =
				previousTestExecutionIndex.getTestExecutionsForPartitionAndPaths(updatedPartitionAndPaths);

		PairList<PartitionAndPath, TestExecutionWithPartition> testExecutionsWithPartition = new PairList<>();

		for (int i = 0; i < updatedPartitionAndPaths.size(); i++) {
			// E.g. a test last run at commit C gets the list [C], and a test seen for the first
			// time gets an empty list.
			List<CommitDescriptor> previousCommits = Collections.emptyList();
			if (previousTestExecutions.get(i) != null) {
				previousCommits = Collections.singletonList(previousTestExecutions.get(i).getCommit());
			}
			PartitionAndPath partitionAndPath = updatedPartitionAndPaths.get(i);

			TestExecution testExecution =
					newTestExecutions.get(partitionAndPath.getPartition()).get(partitionAndPath.getUniformPath());

			TestExecutionWithPartition executionWithPartition = new TestExecutionWithPartition(testExecution,
					partitionAndPath.getPartition(), commit, previousCommits);

			testExecutionsWithPartition
					.add(partitionAndPath, executionWithPartition);
		}

		// All collected executions are written in this single call.
		testExecutionIndex.setTestExecutions(testExecutionsWithPartition);
	}

	@Override
	public void processDeleted(Collection<PartitionAndPath> deletedPartitionAndPaths,
							   CommitDescriptor commit) throws StorageException {
		// Goes straight to the current index, so reset does not affect it.
		testExecutionIndex.removeTestExecutions(deletedPartitionAndPaths);
	}

	@Override
	public void reset() {
		// Both buffers are cleared together so that their positions stay aligned for the next
		// persist.
		newTestExecutions.clear();
		updatedPartitionAndPaths.clear();
	}
}
