/*
 * Turns the per-path external analysis import infos that changed in ReportResultByCodePathIndex
 * into stored results and deletions for the scheduling commit. execute feeds the delta's added or
 * changed keys through processChangedPaths in chunks of 200. There, each info goes to the
 * processor registered for its class, and extract writes the info's data; processor output is
 * persisted once per chunk. handleDeletions then compares the previous revision's infos with what
 * this run wrote, using the shared fields types, containsPartialData and newPartitionAndPaths, so
 * it must run after all chunks. Finally each partition that received data is registered with the
 * commit and its timestamp, and a PROCESSED step is appended to the commit's status.
 */
package com.melnevo.index.report;

import com.google.common.collect.Lists;
import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.external.input.FindingLocationAdjuster;
import com.melnevo.index.external.input.IntegrateImportedAnalysisResultsTrigger;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.EExternalAnalysisResultType;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.report.result.processor.ExternalAnalysisResultProcessorBase;
import com.melnevo.index.report.result.processor.ExternalAnalysisResultProcessorManager;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResult;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultLineCoverage;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** Persist reports as separate partitions in respective indices */
public class AnalysisReportPersister extends AnalysisStepBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Keys of ReportResultByCodePathIndex that differ from the previous revision; its added or
	 * changed keys drive extraction, and all of its keys are checked for deletions.
	 */
	@DeltaSource(ReportResultByCodePathIndex.class)
	private KeyDelta reportResultByCodePathDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ReportResultByCodePathIndex reportResultByCodePathIndex;

	/**
	 * Same index at the previous revision, read only in handleDeletions to find the partition and
	 * path pairs that earlier results were stored under.
	 */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private ReportResultByCodePathIndex previousReportResultByCodePathIndex;

	/** The code content of the basic tokens. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "basic-token-elements")
	public BasicTokenElementIndex basicTokenElementIndex;

	/**
	 * Partition index for the file update timestamps file. This maps partition name
	 * to the latest time that any external analysis result for any file in the
	 * partition has been uploaded.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex;

	/** The main file that stores the external analysis information. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisPartitionIndex partitionIndex;

	/** Status file. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisStatusIndex statusIndex;

	/**
	 * Only passed to the FindingLocationAdjuster that execute builds at its start.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private SimulinkModelInfoIndex simulinkModelInfoIndex;

	/**
	 * Handed to the processor manager together with basicTokenElementIndex at the start of
	 * execute.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected ElementHistoryIndex elementHistoryIndex;

	/**
	 * Created anew in each execute call; it supplies the findings adjuster factory used when
	 * results are built.
	 */
	private FindingLocationAdjuster findingLocationAdjuster;

	/** Keeps track of processed types */
	private final Set<EExternalAnalysisResultType> types = EnumSet.noneOf(EExternalAnalysisResultType.class);

	/** Keeps track of partitions that contain data for partial reports. */
	private final Map<String, Boolean> containsPartialData = new HashMap<>();

	/**
	 * For each import info class, the partition and path pairs whose extraction returned data
	 * during this run; these pairs are excluded from deletion, so freshly written results are not
	 * removed again.
	 */
	private final Map<Class<? extends ExternalAnalysisImportInfo>, Set<PartitionAndPath>> newPartitionAndPaths = new HashMap<>();

	/**
	 * Its processors must receive the shared indices through initSharedIndices before any
	 * extraction, which is why execute calls it first.
	 */
	@StepParameterObject
	private final ExternalAnalysisResultProcessorManager processorManager = new ExternalAnalysisResultProcessorManager();

	@Override
	public void execute() throws StorageException {
		processorManager.initSharedIndices(basicTokenElementIndex, elementHistoryIndex);
		findingLocationAdjuster = new FindingLocationAdjuster(simulinkModelInfoIndex);
		try {
			// mapping from partition names to a flag indicating whether the partition
			// contains coverage data for code paths
			Map<String, Boolean> coveragePartitions = new HashMap<>();
			// Chunks of 200 keys bound how many index values and token elements are loaded at
			// once; each chunk also ends with its own persistAll.
			List<List<String>> addedFilesChunks = Lists.partition(
					reportResultByCodePathDelta.getAddedOrChangedKeysAsStrings(),
					200);
			for (List<String> addedFilesChunk : addedFilesChunks) {
				// A partition seen in several chunks stays flagged as a coverage partition if any
				// chunk flagged it, because the flags are combined with logical or.
				processChangedPaths(addedFilesChunk)
						.forEach((key, value) -> coveragePartitions.merge(key, value, (a, b) -> a || b));

			}
			// Must run after all chunks, because getPreviousPartitionAndPaths reads
			// containsPartialData and newPartitionAndPaths, which the chunks fill.
			handleDeletions(reportResultByCodePathDelta.getAllKeysAsStrings());

			for (Map.Entry<String, Boolean> partition : coveragePartitions.entrySet()) {
				// Only partitions for which at least one extraction returned data appear here;
				// each is added with the scheduling commit, and its last update time is set to
				// that commit's timestamp.
				partitionIndex.addPartition(partition.getKey(), getSchedulingCommit(), partition.getValue());
				partitionLastUpdateIndex.setValue(partition.getKey(),
						getSchedulingCommit().getTimestamp());
			}

			reportStatus(null);
		} catch (SolmeRioException e) {
			reportStatus(e);
			throw new StorageException(e);
		} catch (Throwable t) {
			reportStatus(t);
			throw t;
		}
	}

	/**
	 * Appends a PROCESSED step, carrying the error if one is given, to the commit's status,
	 * together with every result type touched in this run. If the status index has no entry for
	 * the commit, nothing is written, unlike AnalysisReportSorter, which creates one.
	 */
	private void reportStatus(Throwable error) throws StorageException {
		if (error != null) {
			LOGGER.error(error.toString(), error);
		}

		ExternalAnalysisStatusInfo status = statusIndex.getStatus(getSchedulingCommit());
		if (status == null) {
			return;
		}

		ExternalAnalysisProcessingStepInfo step = AnalysisReportIntegrator
				.createStepInfo(EExternalAnalysisProcessingStatus.PROCESSED, error);
		status.addProcessingStep(step);

		types.forEach(status::addType);

		statusIndex.updateStatus(status);
	}

	/**
	 * Returns, for each partition that received data from this chunk, whether it holds coverage
	 * for a code path. Index values and token lookups are matched to changedPaths by position.
	 * content stays null for paths that are not code paths, and processors that find a path
	 * irrelevant skip its infos.
	 */
	private Map<String, Boolean> processChangedPaths(List<String> changedPaths) throws SolmeRioException {
		Map<String, Boolean> partitions = new HashMap<>();
		Map<String, BasicTokenElementInfo> basicTokenElementLookup = buildBasicTokenElementInfoLookup(changedPaths);

		List<ExternalAnalysisImportInfos> values = reportResultByCodePathIndex.getValues(changedPaths);
		for (int i = 0; i < changedPaths.size(); i++) {

			ExternalAnalysisImportInfos analysisImportInfos = values.get(i);
			BasicTokenElementInfo content = basicTokenElementLookup.get(changedPaths.get(i));
			UniformPath path = UniformPathCompatibilityUtil.convert(changedPaths.get(i));
			for (ExternalAnalysisImportInfo<?> info : analysisImportInfos) {
				ExternalAnalysisResultProcessorBase processor = processorManager
						.getProcessorForImportClass(info.getClass());
				if (!processor.isRelevantPath(path)) {
					continue;
				}
				processChangedPath(partitions, info, processor, content);
			}
		}
		// Flushes what the processors collected for this chunk before the next chunk is read.
		processorManager.persistAll(getSchedulingCommit());
		return partitions;
	}

	/**
	 * Builds the adjusted result for one info and lets the processor extract it. Only when
	 * extraction returns data is the outcome recorded in partitions, types and
	 * newPartitionAndPaths. A partition marked partial here keeps its older results during
	 * deletion handling.
	 */
	private void processChangedPath(Map<String, Boolean> partitions, ExternalAnalysisImportInfo<?> info,
			ExternalAnalysisResultProcessorBase processor, BasicTokenElementInfo content) throws SolmeRioException {
		String partition = info.getPartition();
		String stringUniformPath = info.getUniformPath();
		UniformPath uniformPath = UniformPathCompatibilityUtil.convert(stringUniformPath);
		ExternalAnalysisResult<?> analysisResult = getExternalAnalysisResult(content, info, stringUniformPath);

		if (processor.isPartOfPartialReport(partition, analysisResult)) {
			containsPartialData.put(partition, true);
		}

		boolean containsResultData = processor.extract(partition, uniformPath, analysisResult, getSchedulingCommit(),
				content);
		if (containsResultData) {
			types.add(processor.getResultType());
			newPartitionAndPaths.computeIfAbsent(info.getClass(), key -> new HashSet<>())
					.add(new PartitionAndPath(partition, stringUniformPath));
			// a partition is flagged as coverage partition if it holds test coverage
			// for at least one code path
			boolean isCoveragePartition = EExternalAnalysisResultType.TEST_COVERAGE_UPLOAD_TYPES
					.contains(processor.getResultType()) && uniformPath.isCodePath();
			// Example: partition p first gets a result whose type is outside
			// TEST_COVERAGE_UPLOAD_TYPES (false), then line coverage on a code path (true);
			// merging gives true, and no later false can reset it.
			partitions.merge(partition, isCoveragePartition, (a, b) -> a || b);
		}
	}

	/**
	 * Builds the result from the info, using the token content, the path, a findings adjuster
	 * factory and a dependency adjuster factory.
	 */
	private ExternalAnalysisResult<?> getExternalAnalysisResult(BasicTokenElementInfo content,
			ExternalAnalysisImportInfo<?> info, String uniformPath) throws SolmeRioException {
		// Line coverage results take over the timestamp of their import info.
		ExternalAnalysisResult<?> analysisResult = info.createAdjustedAnalysisResult(content, uniformPath,
				findingLocationAdjuster::createFindingsAdjuster,
				IntegrateImportedAnalysisResultsTrigger::createDependencyAdjuster);
		if (analysisResult instanceof ExternalAnalysisResultLineCoverage analysisResultLineCoverage) {
			analysisResultLineCoverage.getData()
					.setTimestamp(((ExternalAnalysisImportInfoLineCoverage) info).getData().getTimestamp());
		}
		return analysisResult;
	}

	/**
	 * Fetches token elements for code paths only, in one index read, and keys them by path string;
	 * other paths get no entry, so lookups for them yield null.
	 */
	private Map<String, BasicTokenElementInfo> buildBasicTokenElementInfoLookup(List<String> addedFiles)
			throws StorageException {
		Map<String, BasicTokenElementInfo> lookup = new HashMap<>();
		List<String> codePaths = CollectionUtils.filter(addedFiles,
				path -> UniformPathCompatibilityUtil.convert(path).isCodePath());
		List<BasicTokenElementInfo> elements = basicTokenElementIndex.getValues(codePaths);
		CollectionUtils.forEach(codePaths, elements, lookup::put);
		return lookup;
	}

	/**
	 * For each supported import info class, gathers the previous pairs that should disappear and
	 * hands them to that class's processor in one processDeleted call. Classes with nothing to
	 * delete are skipped and do not add their result type.
	 */
	private void handleDeletions(List<String> changedOrDeletedPaths) throws StorageException {
		List<ExternalAnalysisImportInfos> previousImportInfos = previousReportResultByCodePathIndex
				.getValues(changedOrDeletedPaths);
		for (Class<? extends ExternalAnalysisImportInfo<?>> importInfoClass : processorManager
				.getSupportedExternalAnalysisImportInfoClasses()) {
			ExternalAnalysisResultProcessorBase processor = processorManager
					.getProcessorForImportClass(importInfoClass);
			Set<PartitionAndPath> partitionAndPaths = getPreviousPartitionAndPaths(changedOrDeletedPaths,
					previousImportInfos, processor, importInfoClass);
			if (partitionAndPaths.isEmpty()) {
				continue;
			}
			processor.processDeleted(partitionAndPaths, getSchedulingCommit());
			types.add(processor.getResultType());
		}
	}

	/**
	 * previousImportInfos is matched to changedOrDeletedPaths by position. Example: previously
	 * partition p held a.java and b.java for this class, and this run extracted only a.java, so
	 * only (p, b.java) is returned; if p was marked partial in this run, neither pair is returned.
	 */
	private @NonNull Set<PartitionAndPath> getPreviousPartitionAndPaths(List<String> changedOrDeletedPaths,
			List<ExternalAnalysisImportInfos> previousImportInfos, ExternalAnalysisResultProcessorBase processor,
			Class<? extends ExternalAnalysisImportInfo<?>> importInfoClass) {
		Set<PartitionAndPath> partitionAndPaths = new HashSet<>();
		for (int i = 0; i < changedOrDeletedPaths.size(); i++) {
			String changedOrDeletedPath = changedOrDeletedPaths.get(i);
			ExternalAnalysisImportInfos analysisImportInfos = previousImportInfos.get(i);
			if (analysisImportInfos == null
					|| !processor.isRelevantPath(UniformPathCompatibilityUtil.convert(changedOrDeletedPath))) {
				continue;
			}
			for (ExternalAnalysisImportInfo<?> importInfo : analysisImportInfos.filterByType(importInfoClass)) {
				if (!containsPartialData.getOrDefault(importInfo.getPartition(), false)) {
					partitionAndPaths
							.add(new PartitionAndPath(importInfo.getPartition(), importInfo.getUniformPath()));
				}
			}
		}
		partitionAndPaths.removeAll(newPartitionAndPaths.getOrDefault(importInfoClass, Set.of()));
		return partitionAndPaths;
	}

}
