/*
 * Collects the per-test details of each imported result during extraction, grouped by partition,
 * and writes them to the test index on persist. On deletion, it asks the shared test execution
 * path index which tests no longer exist and removes their details, except for tests whose stored
 * details carry a location. The collected data lives in memory until reset clears it.
 */
package com.melnevo.index.report.result.processor;

import com.melnevo.index.external.status.EExternalAnalysisResultType;
import com.melnevo.index.testimpact.TestIndex;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.tests.TestExecutionPathIndex;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultTestDetails;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Extractor for external analysis results that contain test details, i.e.
 * test-to-code-mapping per test.
 */
public class ExternalAnalysisResultTestDetailsProcessor
		extends ExternalAnalysisResultProcessorBase<TestDetails, ExternalAnalysisResultTestDetails> {

	/**
	 * Manages the paths that are used to store test execution. This is a shared
	 * index, that must be set via {@link #setTestExecutionPathIndex}.
	 */
	private TestExecutionPathIndex testExecutionPathIndex;

	/** Manages the test details. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestIndex testIndex;

	/**
	 * Map of all relevant test details mapped from partition to test detail list.
	 */
	private final Map<String, PairList<UniformPath, TestDetails>> testDetailsByPartition = new HashMap<>();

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
	public Class<ExternalAnalysisResultTestDetails> getResultClass() {
		return ExternalAnalysisResultTestDetails.class;
	}

	@Override
	public boolean isPartOfPartialReport(String partition, ExternalAnalysisResultTestDetails result) {
		return result.isPartOfPartialReport();
	}

	@Override
	public boolean extract(String partition, UniformPath uniformPath, ExternalAnalysisResultTestDetails analysisResult,
			CommitDescriptor commit,
			BasicTokenElementInfo element) {
		// Entries are only ever appended, so a path extracted twice in one partition appears twice
		// in the list; extraction always reports success.
		testDetailsByPartition.computeIfAbsent(partition, x -> new PairList<>())
				.add(uniformPath, analysisResult.getData());
		return true;
	}

	@Override
	public void persist(CommitDescriptor commit) throws StorageException {
		for (Map.Entry<String, PairList<UniformPath, TestDetails>> partitionAndTestDetails : testDetailsByPartition
				.entrySet()) {
			// The partition key itself is not passed, so each partition's list is written with
			// only the commit; the map is not cleared here, because that is left to reset.
			testIndex.setTestDetails(commit, partitionAndTestDetails.getValue());
		}
	}

	@Override
	public void processDeleted(Collection<PartitionAndPath> deletedPartitionAndPaths, CommitDescriptor commit)
			throws StorageException {
		// Deleted partition and path pairs are first turned into the tests that no longer exist
		// anywhere; that list is then filtered in place before the details are removed.
		List<String> testsToDelete = testExecutionPathIndex.getNonExistingTests(deletedPartitionAndPaths);
		removeTestsWithLocation(testsToDelete);
		testIndex.removeTestDetails(UniformPathCompatibilityUtil.convertCollection(testsToDelete));
	}

	/**
	 * Relies on getTestDetails returning one entry per requested test, in the same order and with
	 * null for a missing test, because the iterator is advanced in step with the details;
	 * testsToDelete must also support removal. For example, tests [a, b, c] with details [null,
	 * one with a location, one without] leave [a, c].
	 */
	private void removeTestsWithLocation(List<String> testsToDelete) throws StorageException {
		List<TestDetails> testDetails = testIndex.getTestDetails(testsToDelete);
		Iterator<String> testsToDeletePathIterator = testsToDelete.iterator();
		for (TestDetails testDetail : testDetails) {
			testsToDeletePathIterator.next();
			if (testDetail != null && testDetail.getLocation() != null) {
				testsToDeletePathIterator.remove();
			}
		}
	}

	@Override
	public void reset() {
		// Called by the manager after persist, so a later run starts with an empty map.
		testDetailsByPartition.clear();
	}
}
