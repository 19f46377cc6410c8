/*
 * Gathers probe coverage from external analysis results for code paths and writes it to a probe
 * coverage index in one call. Extract files each result in a nested map, keyed first by partition
 * and then by path string. Persist passes the whole map to the index unless it is empty, and reset
 * clears it. Deletions go straight to the index's removal method, independent of anything
 * buffered.
 */
package com.melnevo.index.report.result.processor;

import com.melnevo.index.external.status.EExternalAnalysisResultType;
import com.melnevo.index.testcoverage.ProbeCoverageIndex;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultProbeCoverage;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Processes the information contained in an {@link ExternalAnalysisResultProbeCoverage} object. Stores it in a
 * {@link ProbeCoverageIndex}.
 */
public class ExternalAnalysisResultProbeCoverageProcessor
		extends ExternalAnalysisResultProcessorBase<ProbeCoverageInfo, ExternalAnalysisResultProbeCoverage> {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The index that the probe coverage will be written into. Must be set in the index definition as additional index
	 * access.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ProbeCoverageIndex probeCoverageIndex;

	/** The probe coverage that should eventually be written into the {@link #probeCoverageIndex}. */
	private final Map<String, Map<String, ProbeCoverageInfo>> probeCoverageInfosPerPartition = new HashMap<>();

	@Override
	public boolean isRelevantPath(UniformPath uniformPath) {
		return uniformPath.isCodePath();
	}

	@Override
	public EExternalAnalysisResultType getResultType() {
		return EExternalAnalysisResultType.PROBE_COVERAGE;
	}

	@Override
	public Class<ExternalAnalysisResultProbeCoverage> getResultClass() {
		return ExternalAnalysisResultProbeCoverage.class;
	}

	@Override
	public boolean extract(String partition, UniformPath uniformPath, ExternalAnalysisResultProbeCoverage analysisResult,
			CommitDescriptor commit, BasicTokenElementInfo element) {
		// Partition maps are created lazily, so a partition appears only after its first extracted
		// path.
		Map<String, ProbeCoverageInfo> coverageInfo = probeCoverageInfosPerPartition.computeIfAbsent(partition,
				x -> new HashMap<>());
		ProbeCoverageInfo oldValue = coverageInfo.put(uniformPath.toString(), analysisResult.getData());
		// A path already present in the same partition is overwritten by the newer result, so the
		// last one extracted wins. The error is logged, but extraction still reports success.
		if (oldValue != null) {
			LOGGER.error("Encountered multiple probe coverage entries for path " + uniformPath + " and partition "
					+ partition + " which is not supported! Only one of the values will be considered.");
		}
		return true;
	}

	@Override
	public void persist(CommitDescriptor commit) throws StorageException {
		// With nothing buffered, the index is not accessed at all.
		if (probeCoverageInfosPerPartition.isEmpty()) {
			return;
		}
		probeCoverageIndex.setCoverageInfos(probeCoverageInfosPerPartition);
	}

	@Override
	public void processDeleted(Collection<PartitionAndPath> deletedPartitionAndPaths, CommitDescriptor commit)
			throws StorageException {
		// Removal runs immediately against the index and does not affect entries buffered for the
		// next persist.
		probeCoverageIndex.removeCoverage(deletedPartitionAndPaths);
	}

	@Override
	public void reset() {
		probeCoverageInfosPerPartition.clear();
	}
}
