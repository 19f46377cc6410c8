/*
 * Collects multi-file range coverage results per partition while extracting and hands them to a
 * coverage unit integrator on persist. Each call to extract stamps the coverage with the commit
 * timestamp and appends it, keyed by its uniform path string, to the list for its partition. Each
 * call to persist feeds every buffered partition list to the integrator and then calls the
 * integrator's own persist. Deletions skip the buffer and go to the integrator at once. Calling
 * reset empties the buffer for the next run, and setBasicTokenElementIndex forwards the index that
 * the integrator works with.
 */
package com.melnevo.index.report.result.processor;

import com.melnevo.index.external.status.EExternalAnalysisResultType;
import com.melnevo.index.testimpact.CoverageUnitIntegrator;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultMultiFileRangeCoverage;
import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * {@link ExternalAnalysisResultProcessorBase} for external analysis results in the shape of {@link
 * MultiFileRangeCoverageInfo}.
 */
public class ExternalAnalysisResultMultiFileRangeCoverageProcessor
		extends ExternalAnalysisResultProcessorBase<MultiFileRangeCoverageInfo, ExternalAnalysisResultMultiFileRangeCoverage> {

	/**
	 * Receives the appended coverage units, the persist call and the deletion requests, so it is
	 * the only route by which this processor writes anything.
	 */
	@StepParameterObject
	private final CoverageUnitIntegrator coverageUnitIntegrator = new CoverageUnitIntegrator();

	/**
	 * Buffer from partition to (uniform path string, coverage) pairs; extract fills it and reset
	 * clears it.
	 */
	private final Map<String, PairList<String, MultiFileRangeCoverageInfo>> multiFileRangeCoveragesByPartition = new HashMap<>();

	/**
	 * Passes the basic token element index on to the coverage unit integrator.
	 */
	public void setBasicTokenElementIndex(BasicTokenElementIndex basicTokenElementIndex) {
		coverageUnitIntegrator.setBasicTokenElementIndex(basicTokenElementIndex);
	}

	@Override
	public boolean isRelevantPath(UniformPath uniformPath) {
		// Coverage is accepted both for test execution paths and for execution unit paths.
		return uniformPath.isTestExecutionPath() || uniformPath.isExecutionUnit();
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
	public boolean isPartOfPartialReport(String partition, ExternalAnalysisResultMultiFileRangeCoverage result) {
		return result.isPartOfPartialReport();
	}

	@Override
	public boolean extract(String partition, UniformPath uniformPath,
						   ExternalAnalysisResultMultiFileRangeCoverage analysisResult, CommitDescriptor commit,
						   BasicTokenElementInfo element) {
		MultiFileRangeCoverageInfo multiFileRangeCoverageInfo = analysisResult.getData();
		// The list for a partition is created the first time that partition is seen.
		multiFileRangeCoveragesByPartition.computeIfAbsent(partition, x -> new PairList<>())
				.add(uniformPath.toString(), fixCoverage(multiFileRangeCoverageInfo, commit));
		return true;
	}

	/**
	 * Changes the given object in place and returns that same instance, so the caller's result
	 * data also carries the commit timestamp afterwards.
	 */
	private static MultiFileRangeCoverageInfo fixCoverage(MultiFileRangeCoverageInfo coverageInfo,
														  CommitDescriptor commit) {
		coverageInfo.setTimestamp(commit.getTimestamp());
		return coverageInfo;
	}

	@Override
	public void persist(CommitDescriptor commit) throws StorageException {
		// Each partition's buffered list goes to the integrator together with the commit being
		// persisted.
		for (Map.Entry<String, PairList<String, MultiFileRangeCoverageInfo>> partitionAndMultiFileRangeCoverage : multiFileRangeCoveragesByPartition
				.entrySet()) {
			coverageUnitIntegrator
					.appendCoverageUnits(commit, partitionAndMultiFileRangeCoverage.getKey(),
							partitionAndMultiFileRangeCoverage.getValue());
		}

		// Called even when nothing was buffered.
		coverageUnitIntegrator.persist();
	}

	@Override
	public void processDeleted(Collection<PartitionAndPath> deletedPartitionAndPaths,
							   CommitDescriptor commit) throws StorageException {
		// Deleted paths are turned into coverage unit keys for the same partition and path before
		// the integrator deletes them.
		List<PartitionAndPath> partitionAndTests = CollectionUtils.map(deletedPartitionAndPaths,
				partitionAndTest -> PartitionAndPath
						.forCoverageUnit(partitionAndTest.getPartition(), partitionAndTest.getUniformPath()));
		coverageUnitIntegrator.deleteCoverageUnits(commit, partitionAndTests);
	}

	@Override
	public void reset() {
		// Clears only this processor's buffer; the integrator's state is left as it is.
		multiFileRangeCoveragesByPartition.clear();
	}
}
