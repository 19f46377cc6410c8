package com.melnevo.index.testimpact;

import java.util.List;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Updates the {@link TestDetailsIndex} with all partition entries from the non-first parent revisions.
 */
public class TestDetailsSynchronizer extends AnalysisStepBase {

	/** Input delta containing repo log (used as trigger) */
	@DeltaSource(RepositoryLogIndex.class)
	private KeyDelta repositoryLogDelta;

	/** Output index to be updated */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestDetailsIndex newTestDetailsIndex;

	/**
	 * One index per parent revision, in parent order; element 0 belongs to the first parent.
	 */
	@IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<TestDetailsIndex> oldTestDetailsIndices;

	@Override
	public void execute() throws StorageException {
		// Zero or one parent means there is nothing merged in from a side branch, so the index
		// stays as inherited.
		if (oldTestDetailsIndices.size() <= 1) {
			// ignore commits with at most one parent
			return;
		}

		// skip first parent
		for (int i = 1; i < oldTestDetailsIndices.size(); i++) {
			TestDetailsIndex oldTestDetailsIndex = oldTestDetailsIndices.get(i);
			for (String partition : oldTestDetailsIndex.getPartitions()) {
				PairList<String, TestDetails> allTestDetails =
						oldTestDetailsIndex.getPathsAndTestDetailValues(partition);

				// re-use the scheduling commit as persist commit for all parents
				newTestDetailsIndex.setTestDetails(partition, getSchedulingCommit(), allTestDetails);
			}
		}
	}
}
