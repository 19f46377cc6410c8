package com.melnevo.index.simulink.tracing;

import com.melnevo.index.testcoverage.LineCoverageIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Derives the test coverage of Simulink models from the line coverage of the code generated from them (see
 * {@link SimulinkTraceLinkUtils}): a block's coverable and covered lines are the generated lines traced to it (the
 * coverage of all partitions merged). Stores the coverage per block in the {@link DerivedTestCoverageIndex} and the
 * sums per model as the metrics "model-coverable-lines" and "model-covered-lines".
 */
public class SimulinkGeneratedCodeCoverageSynchronizer extends AnalysisStepBase {

	/** The metric of the coverable lines of a model. */
	private static final String COVERABLE_LINES_METRIC = "model-coverable-lines";

	/** The metric of the covered lines of a model. */
	private static final String COVERED_LINES_METRIC = "model-covered-lines";

	/** The changed line coverage. */
	@DeltaSource(LineCoverageIndex.class)
	private KeyDelta coverageDelta;

	/** The line coverage. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private LineCoverageIndex lineCoverageIndex;

	/** The files. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;

	/** The abbreviations of the Simulink systems. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TracelinkAbbreviationIndex abbreviationIndex;

	/** The blocks of the models. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private SimulinkModelInfoIndex modelInfoIndex;

	/** The coverage of the blocks. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private DerivedTestCoverageIndex derivedCoverageIndex;

	/** The metrics of the models. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "metrics")
	private MetricsIndex metricsIndex;

	@Override
	public void execute() throws StorageException {
		Set<String> changedPaths = new LinkedHashSet<>();
		// Delta keys carry a partition as well as a path. Several partitions of the same file
		// collapse into one path here, because coverage is later merged across all partitions.
		for (PartitionAndPath partitionAndPath : PartitionIndexBase
				.getPartitionAndPaths(coverageDelta.getAllKeysAsStrings())) {
			changedPaths.add(partitionAndPath.getUniformPath());
		}
		if (changedPaths.isEmpty()) {
			return;
		}

		Map<String, DerivedTestCoverageInfo> changedInfos = new HashMap<>();
		// Every stored block is scanned, and the contributions of the changed files are removed
		// first. A block that is no longer traced from a changed file therefore loses those lines.
		for (Pair<String, DerivedTestCoverageInfo> entry : derivedCoverageIndex.getAllEntries()) {
			boolean changed = false;
			for (String path : changedPaths) {
				// The operator |= does not short-circuit, so every changed path is removed, even
				// after the first removal succeeds.
				changed |= entry.getSecond().removeSource(path);
			}
			if (changed) {
				// The info is changed in place and kept here, so deriveCoverage adds to this copy
				// instead of reloading the stored one, which still holds the removed lines.
				changedInfos.put(entry.getFirst(), entry.getSecond());
			}
		}
		// Coverage is read from every partition, not only from the changed ones, so the merged
		// result for a file is complete.
		List<String> partitions = lineCoverageIndex.getPartitions();
		for (String path : changedPaths) {
			deriveCoverage(path, partitions, changedInfos);
		}

		PairList<String, DerivedTestCoverageInfo> infosToStore = new PairList<>();
		List<String> blocksToRemove = new ArrayList<>();
		Set<String> changedModels = new LinkedHashSet<>();
		for (Map.Entry<String, DerivedTestCoverageInfo> entry : changedInfos.entrySet()) {
			// A block left with no sources is removed from the index instead of being stored
			// empty.
			if (entry.getValue().isEmpty()) {
				blocksToRemove.add(entry.getKey());
			} else {
				infosToStore.add(entry.getKey(), entry.getValue());
			}
			// The models of removed blocks are included too, so their sums drop.
			changedModels.addAll(modelInfoIndex.getUniformPathsForBlockId(entry.getKey()));
		}
		derivedCoverageIndex.removeValues(blocksToRemove);
		derivedCoverageIndex.setValues(infosToStore);
		updateModelMetrics(changedModels);
	}

	/** Derives the coverage of the blocks from the merged line coverage of the generated file. */
	private void deriveCoverage(String path, List<String> partitions, Map<String, DerivedTestCoverageInfo> infos)
			throws StorageException {
		TokenElementInfo element = contentIndex.getValue(path);
		// A file missing from the content index contributes nothing. Its blocks keep only the
		// removal, and they are deleted if nothing else is left.
		if (element == null) {
			return;
		}
		LineCoverageInfo coverage = new LineCoverageInfo(false);
		for (Map<String, LineCoverageInfo> coverageByPath : lineCoverageIndex
				.getCoverageInfos(partitions, List.of(path)).values()) {
			if (coverageByPath.containsKey(path)) {
				coverage.addAll(coverageByPath.get(path));
			}
		}
		Map<String, int[]> linesByBlock = new HashMap<>();
		// The covered lines are copied into a hash set, so each traced line is checked in constant
		// time.
		Set<Integer> coveredLines = new LinkedHashSet<>(coverage.getCoveredLines());
		SimulinkTraceLinkUtils
				.getTracedBlocksByLine(element.getText(), abbreviationIndex.getAbbreviationsForFile(path))
				.forEach((line, block) -> {
					// A traced line that is not coverable is counted neither as coverable nor as
					// covered.
					if (coverage.getAllCoverableLines().contains(line)) {
						int[] lines = linesByBlock.computeIfAbsent(block, key -> new int[2]);
						lines[0]++;
						if (coveredLines.contains(line)) {
							lines[1]++;
						}
					}
				});
		for (Map.Entry<String, int[]> entry : linesByBlock.entrySet()) {
			DerivedTestCoverageInfo info = infos.get(entry.getKey());
			if (info == null) {
				// A block that is absent from changedInfos had no lines from the changed files, so
				// its stored value is still current and can be extended.
				info = derivedCoverageIndex.getValue(entry.getKey());
			}
			if (info == null) {
				info = new DerivedTestCoverageInfo();
			}
			info.setLines(path, entry.getValue()[0], entry.getValue()[1]);
			infos.put(entry.getKey(), info);
		}
	}

	/** Stores the sums of the coverable and covered lines of the blocks of the models. */
	private void updateModelMetrics(Set<String> modelPaths) throws StorageException {
		PairList<String, Double> coverableLines = new PairList<>();
		PairList<String, Double> coveredLines = new PairList<>();
		for (String modelPath : modelPaths) {
			List<String> blockIds = modelInfoIndex.getValue(modelPath);
			double coverable = 0;
			double covered = 0;
			// A model with no block list still gets both metrics, written as 0.
			if (blockIds != null) {
				for (DerivedTestCoverageInfo info : derivedCoverageIndex.getValues(blockIds)) {
					if (info != null) {
						coverable += info.getCoverableLines();
						covered += info.getCoveredLines();
					}
				}
			}
			coverableLines.add(modelPath, coverable);
			coveredLines.add(modelPath, covered);
		}
		metricsIndex.setValues(coverableLines, COVERABLE_LINES_METRIC);
		metricsIndex.setValues(coveredLines, COVERED_LINES_METRIC);
	}
}
