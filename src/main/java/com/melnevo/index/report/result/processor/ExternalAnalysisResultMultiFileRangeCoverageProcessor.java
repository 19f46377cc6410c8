/*
 * Collects test-wise coverage from external analysis results for test paths and hands it to a
 * coverage integrator that writes it. Extract stamps each coverage object with the commit time and
 * files it under its partition and the test's path string. Persist feeds each partition's list to
 * the integrator and then calls its persist once, and reset drops the buffered entries. Deleted
 * tests are turned into partition-and-test pairs and deleted through the same integrator. The
 * token element index reaches the integrator only through this class's setter.
 */
package com.melnevo.index.report.result.processor;

import com.melnevo.index.external.status.EExternalAnalysisResultType;
import com.melnevo.index.testimpact.TestwiseCoverageIntegrator;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultMultiFileRangeCoverage;
import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Processes {@link MultiFileRangeCoverageInfo}s contained in an external analysis report.
 */
public class ExternalAnalysisResultMultiFileRangeCoverageProcessor extends
		ExternalAnalysisResultProcessorBase<MultiFileRangeCoverageInfo, ExternalAnalysisResultMultiFileRangeCoverage> {

	@StepParameterObject
	private final TestwiseCoverageIntegrator testwiseCoverageIntegrator = new TestwiseCoverageIntegrator();

	/**
	 * Buffered coverage, mapping each partition to (test path string, coverage) pairs; filled by
	 * extract and emptied by reset.
	 */
	private final Map<String, PairList<String, MultiFileRangeCoverageInfo>> multiFileRangeCoveragesByPartition = new HashMap<>();

	/** Sets the token element index that is to be used. */
	public void setBasicTokenElementIndex(BasicTokenElementIndex basicTokenElementIndex) {
		testwiseCoverageIntegrator.setBasicTokenElementIndex(basicTokenElementIndex);
	}

	@Override
	public boolean isRelevantPath(UniformPath uniformPath) {
		return uniformPath.isTestPath();
	}

	@Override
	public EExternalAnalysisResultType getResultType() {
		return EExternalAnalysisResultType.TEST_COVERAGE;
	}

	@Override
	public Class<ExternalAnalysisResultMultiFileRangeCoverage> getResultClass() {
		return ExternalAnalysisResultMultiFileRangeCoverage.class;
	}

	@Override
	public boolean extract(String partition, UniformPath uniformPath,
			ExternalAnalysisResultMultiFileRangeCoverage analysisResult, CommitDescriptor commit,
			BasicTokenElementInfo element) {
		MultiFileRangeCoverageInfo multiFileRangeCoverageInfo = analysisResult.getData();
		// Extracting one test path twice in one partition appends another pair; nothing is
		// replaced here.
		multiFileRangeCoveragesByPartition.computeIfAbsent(partition, x -> new PairList<>()).add(uniformPath.toString(),
				fixCoverage(multiFileRangeCoverageInfo, commit));
		return true;
	}

	private static MultiFileRangeCoverageInfo fixCoverage(MultiFileRangeCoverageInfo coverageInfo,
			CommitDescriptor commit) {
		// Mutates the object taken from the result in place, overwriting any timestamp it carried
		// with the commit's timestamp, and returns that same instance.
		coverageInfo.setTimestamp(commit.getTimestamp());
		return coverageInfo;
	}

	@Override
	public void persist(CommitDescriptor commit) throws StorageException {
		for (Map.Entry<String, PairList<String, MultiFileRangeCoverageInfo>> partitionAndMultiFileRangeCoverage : multiFileRangeCoveragesByPartition
				.entrySet()) {
			// All partitions are appended before the single persist call below, and that call is
			// made even when nothing was buffered.
			testwiseCoverageIntegrator.appendCoverageInfos(commit, partitionAndMultiFileRangeCoverage.getKey(),
					partitionAndMultiFileRangeCoverage.getValue());
		}
		testwiseCoverageIntegrator.persist();
	}

	@Override
	public void processDeleted(Collection<PartitionAndPath> deletedPartitionAndPaths, CommitDescriptor commit)
			throws StorageException {
		// Only the partition and path are carried over; each deletion becomes one
		// PartitionAndTest.
		List<PartitionAndTest> partitionAndTests = CollectionUtils.map(deletedPartitionAndPaths,
				partitionAndTest -> new PartitionAndTest(partitionAndTest.getPartition(),
						partitionAndTest.getUniformPath()));
		testwiseCoverageIntegrator.deleteTests(commit, partitionAndTests);
	}

	@Override
	public void reset() {
		// Clears only this class's buffer; the integrator is not touched here.
		multiFileRangeCoveragesByPartition.clear();
	}

}
