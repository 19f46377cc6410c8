/*
 * Buffers uploaded line coverage per partition and uniform path during extract and writes the
 * whole buffer to the line coverage index in persist. Several uploads for the same partition and
 * path are folded into a single LineCoverageInfo. The buffer is the only state shared between
 * calls, and reset empties it. processDeleted removes stored coverage from the index directly,
 * without touching the buffer.
 */
package com.melnevo.index.report.result.processor;

import com.melnevo.index.external.status.EExternalAnalysisResultType;
import com.melnevo.index.testcoverage.LineCoverageIndex;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultLineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Processor for line coverage result.
 */
public class ExternalAnalysisResultLineCoverageProcessor
		extends ExternalAnalysisResultProcessorBase<LineCoverageInfo, ExternalAnalysisResultLineCoverage> {

	/** Line coverage index. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private LineCoverageIndex lineCoverageIndex;

	/** Partition -> uniformPath -> coverage */
	private final Map<String, Map<String, LineCoverageInfo>> newLineCoverageInfos = new HashMap<>();

	@Override
	public boolean isRelevantPath(UniformPath uniformPath) {
		return uniformPath.isCodePath();
	}

	@Override
	public EExternalAnalysisResultType getResultType() {
		return EExternalAnalysisResultType.TEST_COVERAGE;
	}

	@Override
	public Class<ExternalAnalysisResultLineCoverage> getResultClass() {
		return ExternalAnalysisResultLineCoverage.class;
	}

	@Override
	public boolean extract(String partition, UniformPath uniformPath,
			ExternalAnalysisResultLineCoverage analysisResult, CommitDescriptor commit, BasicTokenElementInfo element) {
		LineCoverageInfo coverageInfo = analysisResult.getData();
		// A timestamp of -1 means none was set, so the commit's timestamp is used. Coverage
		// carrying any other timestamp that differs from the commit's is skipped but still
		// reported as handled (true). For example, with a commit at 1000, coverage stamped 900 is
		// dropped while coverage stamped -1 is restamped to 1000.
		if (coverageInfo.getTimestamp() == -1) {
			// make line coverage results have the same timestamp as commit
			coverageInfo.setTimestamp(commit.getTimestamp());
		} else if (coverageInfo.getTimestamp() != commit.getTimestamp()) {
			return true;
		}
		// The first coverage for a path is stored as is; any later coverage for the same partition
		// and path is combined into it by mergeCoverage.
		newLineCoverageInfos.computeIfAbsent(partition, p -> new HashMap<>()).merge(uniformPath.toString(),
				coverageInfo,
				ExternalAnalysisResultLineCoverageProcessor::mergeCoverage);
		return true;
	}

	private static LineCoverageInfo mergeCoverage(LineCoverageInfo lineCoverageInfo1,
			LineCoverageInfo lineCoverageInfo2) {
		// Mutates the first, already buffered info in place and returns it, so the map keeps the
		// same object.
		lineCoverageInfo1.addAll(lineCoverageInfo2);
		return lineCoverageInfo1;
	}

	@Override
	public void persist(CommitDescriptor commit) throws StorageException {
		// Skips the index write when no coverage was buffered.
		if (newLineCoverageInfos.isEmpty()) {
			return;
		}
		lineCoverageIndex.setCoverageInfos(newLineCoverageInfos);
	}

	@Override
	public void processDeleted(Collection<PartitionAndPath> deletedPartitionAndPaths, CommitDescriptor commit)
			throws StorageException {
		// The given partitions and paths are passed through unchanged, so they must name the
		// partitions the coverage was stored under.
		lineCoverageIndex.removeCoverage(deletedPartitionAndPaths);
	}

	@Override
	public void reset() {
		newLineCoverageInfos.clear();
	}
}
