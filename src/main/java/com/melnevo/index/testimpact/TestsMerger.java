package com.melnevo.index.testimpact;

import java.util.Iterator;
import java.util.List;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.trigger.MergeCommitAnalysisStepBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Merges the test details from source and target branch after a merge commit. This roughly works as follows.
 * We use the first parent as basis for the merge result.
 * For every other parent in this merge commit, we apply the following procedure:
 * For every test detail in the parent, compares it with the test detail stored in the first parent.
 * In case the first parent has no detail for the test, the one from the other parent is written to the newTestIndex.
 * In case the detail from the other parent is newer, the content of the first parent's detail is replaced
 * with it and the result is written to the newTestIndex.
 */
public class TestsMerger extends MergeCommitAnalysisStepBase {

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestIndex newTestIndex;

	@IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<TestIndex> oldTestIndices;

	@Override
	protected void processMergeCommit() throws StorageException {
		// The first parent is the basis of the merge result.
		TestIndex baseTestIndex = oldTestIndices.get(0);
		// Every parent after the first is compared against the first parent itself, not against
		// the results already written, so later parents never see earlier merges.
		for (int i = 1; i < oldTestIndices.size(); i++) {
			TestIndex newQualityIndex = oldTestIndices.get(i);
			PairList<UniformPath, TestDetails> testDetailsToUpdate = getTestsToUpdate(
					baseTestIndex, newQualityIndex);
			newTestIndex.setTestDetails(getSchedulingCommit(), testDetailsToUpdate);
		}
	}

	private static PairList<UniformPath, TestDetails> getTestsToUpdate(
			TestIndex targetBranchTestIndex, TestIndex sourceBranchTestIndex) throws StorageException {
		List<UniformPath> testPaths = sourceBranchTestIndex.getAllTests();
		List<TestDetails> sourceBranchTestDetails =
				sourceBranchTestIndex.getTestDetailsForUniformPaths(testPaths);
		List<TestDetails> targetBranchTestDetails =
				targetBranchTestIndex.getTestDetailsForUniformPaths(testPaths);

		// Both detail lists are looked up with the same path list, so each must hold exactly one
		// entry per path.
		CCSMAssert.isTrue(testPaths.size() == sourceBranchTestDetails.size() &&
						testPaths.size() == targetBranchTestDetails.size(),
				() -> String.format(
						"Sizes of test paths (%d) old details (%d) and new details (%d) did not match",
						testPaths.size(), targetBranchTestDetails.size(),
						sourceBranchTestDetails.size()));

		Iterator<UniformPath> testPathIterator = testPaths.iterator();
		Iterator<TestDetails> sourceBranchTestDetailsIterator = sourceBranchTestDetails.iterator();
		Iterator<TestDetails> targetBranchTestDetailsIterator =
				targetBranchTestDetails.iterator();

		/**
		 * we only create a new list with the same size as the test paths are, as the iteration below
		 * adds at most one element per test path. Therefore, it will never require a bigger size than
		 * there are test paths.
		 */
		PairList<UniformPath, TestDetails> testsToMerge = new PairList<>(testPaths.size());

		while (testPathIterator.hasNext()) {
			UniformPath testPath = testPathIterator.next();
			// The three lists are walked in lockstep, relying on the size check above; the detail
			// at each position belongs to the test path at the same position.
			TestDetails sourceBranchTestDetail = sourceBranchTestDetailsIterator.next();
			TestDetails targetBranchTestDetail = targetBranchTestDetailsIterator.next();

			// The first parent lacks this test, so the other parent's detail is taken unchanged.
			if (targetBranchTestDetail == null) {
				testsToMerge.add(testPath, sourceBranchTestDetail);
				continue;
			}

			// A source detail wins only when strictly newer; on equal timestamps the first
			// parent's detail stands and nothing is written for this test.
			if (sourceBranchTestDetail.getLastChangedTimestamp() >
					targetBranchTestDetail.getLastChangedTimestamp()) {
				// The first parent's detail object is reused and only its content replaced, so
				// fields other than the content and its timestamp come from the first parent.
				targetBranchTestDetail.setContent(sourceBranchTestDetail.getContent());
				testsToMerge.add(testPath, targetBranchTestDetail);
			}
		}
		return testsToMerge;
	}
}
