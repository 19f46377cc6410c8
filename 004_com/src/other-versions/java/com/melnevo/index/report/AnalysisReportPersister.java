/*
 * Integrates imported external analysis results for paths whose report entries were added or
 * changed in the scheduling commit, and deletes results whose previous entries were neither
 * rewritten nor protected. execute first walks the added or changed keys in chunks. For each
 * import info it resolves a processor from the manager and lets ChangedPathProcessor extract
 * results, while collecting the touched partitions, partial partitions, result types and
 * partition/path pairs that got new data. handleDeletions then reads the previous revision and
 * uses those collections, so it must run after all chunks. Finally partitions and their
 * last-update commit are stored, and a processing step is appended to the commit's status.
 */
package com.melnevo.index.report;

import com.google.common.annotations.VisibleForTesting;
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
import org.solmerio.engine.index.shared.CommitDescriptor;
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

public class AnalysisReportPersister extends AnalysisStepBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Delta of the report index keys: added or changed keys drive extraction, and its full key
	 * list drives deletion.
	 */
	@DeltaSource(ReportResultByCodePathIndex.class)
	private KeyDelta reportResultByCodePathDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ReportResultByCodePathIndex reportResultByCodePathIndex;

	/**
	 * Same index at the previous revision, read to find which import infos existed before this
	 * commit.
	 */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private ReportResultByCodePathIndex previousReportResultByCodePathIndex;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "basic-token-elements")
	public BasicTokenElementIndex basicTokenElementIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisPartitionIndex partitionIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisStatusIndex statusIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private SimulinkModelInfoIndex simulinkModelInfoIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected ElementHistoryIndex elementHistoryIndex;

	private FindingLocationAdjuster findingLocationAdjuster;

	/**
	 * Result types touched by extraction or deletion during this run; reportStatus adds each of
	 * them to the commit's status.
	 */
	private final Set<EExternalAnalysisResultType> types = EnumSet.noneOf(EExternalAnalysisResultType.class);

	/**
	 * Partitions that some processor reported as part of a partial report; entries are only ever
	 * set to true.
	 */
	private final Map<String, Boolean> containsPartialData = new HashMap<>();

	/**
	 * Per import info class, the partition/path pairs that received result data in this run; they
	 * are subtracted from deletion candidates.
	 */
	private final Map<Class<? extends ExternalAnalysisImportInfo>, Set<PartitionAndPath>> newPartitionAndPaths = new HashMap<>();

	/**
	 * Strategy pattern object to handling different kinds of analysis results
	 * through {@link ExternalAnalysisResultProcessorBase}s in a polymorphic way.
	 */
	@StepParameterObject
	private final ExternalAnalysisResultProcessorManager processorManager = new ExternalAnalysisResultProcessorManager();

	@Override
	public void execute() throws StorageException {

		// Shared indices must be set before any processor extracts or deletes below.
		processorManager.initSharedIndices(basicTokenElementIndex, elementHistoryIndex);
		findingLocationAdjuster = new FindingLocationAdjuster(simulinkModelInfoIndex);

		try {
			Map<String, Boolean> coveragePartitions = new HashMap<>();
			// Each chunk of at most 200 keys is read, processed and persisted before the next, and
			// the per-partition coverage flags of all chunks are ORed together.
			List<List<String>> addedFilesChunks = Lists.partition(reportResultByCodePathDelta.getAddedOrChangedKeysAsStrings(),
					200);
			for (List<String> addedFilesChunk : addedFilesChunks) {
				processChangedPaths(addedFilesChunk)
						.forEach((key, value) -> coveragePartitions.merge(key, value, Boolean::logicalOr));
			}
			// Must follow all chunks because it relies on containsPartialData and
			// newPartitionAndPaths filled during change processing; it receives all keys, so
			// changed paths are checked as well as deleted ones.
			handleDeletions(reportResultByCodePathDelta.getAllKeysAsStrings());

			// Create or update partitions
			for (Map.Entry<String, Boolean> partition : coveragePartitions.entrySet()) {
				// The flag is true when the partition received coverage for a code path in this
				// run.
				partitionIndex.addPartition(partition.getKey(), getSchedulingCommit(), partition.getValue());
				partitionLastUpdateIndex.setValue(partition.getKey(), getSchedulingCommit());
			}

			reportStatus(null);
		} catch (SolmeRioException e) {
			// The status is written before rethrowing so a failed run still appears in the status
			// index; SolmeRio errors are wrapped because execute only declares StorageException.
			reportStatus(e);
			throw new StorageException(e);
		} catch (Throwable t) {
			// Any other failure is recorded the same way and rethrown unchanged.
			reportStatus(t);
			throw t;
		}
	}

	/** Report the status of this step to the status index using the current commit. */
	private void reportStatus(Throwable error) throws StorageException {
		// A null error means success, and the step is then recorded without an error.
		if (error != null) {
			LOGGER.error(error.toString(), error);
		}

		ExternalAnalysisStatusInfo status = statusIndex.getStatus(getSchedulingCommit());
		if (status == null) {
			// no status exists for this commit, so there is nothing to report
			return;
		}

		ExternalAnalysisProcessingStepInfo step = AnalysisReportIntegrator.createStepInfo(
				EExternalAnalysisProcessingStatus.PROCESSED, error);
		status.addProcessingStep(step);
		// Types from both extraction and deletion are added, so a run that only deleted results
		// still reports their types.
		types.forEach(status::addType);

		statusIndex.updateStatus(status);
	}

	/**
	 * Processes the given changed paths. Returns for each affected partition
	 * whether it contains coverage uploads.
	 */
	private Map<String, Boolean> processChangedPaths(List<String> changedPaths)
			throws SolmeRioException {
		Map<String, Boolean> partitions = new HashMap<>();

		// Content exists only for code paths; for other paths the lookup yields null and the
		// processor receives null content.
		Map<String, BasicTokenElementInfo> basicTokenElementLookup = buildBasicTokenElementInfoLookup(changedPaths);
		List<ExternalAnalysisImportInfos> values = reportResultByCodePathIndex.getValues(changedPaths);
		ChangedPathProcessor changedPathProcessor = new ChangedPathProcessor(containsPartialData, getSchedulingCommit(),
				types, newPartitionAndPaths, findingLocationAdjuster, partitions);

		// Values are paired with changedPaths by position.
		for (int i = 0; i < changedPaths.size(); i++) {
			ExternalAnalysisImportInfos analysisImportInfos = values.get(i);
			BasicTokenElementInfo content = basicTokenElementLookup.get(changedPaths.get(i));
			UniformPath path = UniformPathCompatibilityUtil.convert(changedPaths.get(i));

			for (ExternalAnalysisImportInfo<?> info : analysisImportInfos) {
				ExternalAnalysisResultProcessorBase processor = processorManager
						.getProcessorForImportClass(info.getClass());

				// Relevance is decided on the key path, while extraction uses the path stored in
				// the import info.
				if (!processor.isRelevantPath(path)) {
					continue;
				}

				changedPathProcessor.processChangedPath(info, processor, content);
			}
		}

		// Results gathered by all processors for this chunk are written before the next chunk
		// starts.
		processorManager.persistAll(getSchedulingCommit());

		return partitions;
	}

	/** Processes the import infos of a single changed path. */
	@VisibleForTesting
	record ChangedPathProcessor(Map<String, Boolean> containsPartialData, CommitDescriptor schedulingCommit, Set<EExternalAnalysisResultType> types,
								Map<Class<? extends ExternalAnalysisImportInfo>, Set<PartitionAndPath>> newPartitionAndPaths,
								FindingLocationAdjuster findingLocationAdjuster, Map<String, Boolean> partitions) {

		/**
		 * Every collection held by the record belongs to the step, so each update made here is
		 * visible to execute and handleDeletions.
		 */
		public void processChangedPath(ExternalAnalysisImportInfo<?> info, ExternalAnalysisResultProcessorBase processor,
				BasicTokenElementInfo content) throws SolmeRioException {
			String partition = info.getPartition();
			String stringUniformPath = info.getUniformPath();
			UniformPath uniformPath = UniformPathCompatibilityUtil.convert(stringUniformPath);

			ExternalAnalysisResult<?> analysisResult = getExternalAnalysisResult(content, info, stringUniformPath);

			// Marking is one way: a later import of the same partition never clears the flag.
			if (processor.isPartOfPartialReport(partition, analysisResult)) {
				containsPartialData.put(partition, true);
			}

			boolean containsResultData = processor.extract(partition, uniformPath, analysisResult, schedulingCommit, content);

			// Only infos that produced data are remembered as new, so an info without data does
			// not protect its previous entry from deletion.
			if (containsResultData) {
				types.add(processor.getResultType());
				newPartitionAndPaths.computeIfAbsent(info.getClass(), key -> new HashSet<>())
						.add(new PartitionAndPath(partition, stringUniformPath));
			}
			// The partition is recorded even when no data was extracted. Example: partition p gets
			// a findings import (false) and then coverage on a code path (true); the OR merge
			// keeps true in either order.
			boolean isCoveragePartition = EExternalAnalysisResultType.TEST_COVERAGE_UPLOAD_TYPES.contains(
					processor.getResultType()) && uniformPath.isCodePath();
			partitions.merge(partition, isCoveragePartition, (oldValue, newValue) -> oldValue || newValue);
		}

		private ExternalAnalysisResult<?> getExternalAnalysisResult(BasicTokenElementInfo content,
				ExternalAnalysisImportInfo<?> info, String uniformPath) throws SolmeRioException {
			// The import info builds the result itself, using the finding location adjuster and
			// the dependency adjuster factory passed as method references.
			ExternalAnalysisResult<?> analysisResult = info.createAdjustedAnalysisResult(content, uniformPath,
					findingLocationAdjuster::createFindingsAdjuster,
					IntegrateImportedAnalysisResultsTrigger::createDependencyAdjuster);

			// Line coverage results take over the timestamp of the imported data
			if (analysisResult instanceof ExternalAnalysisResultLineCoverage) {
				((ExternalAnalysisResultLineCoverage) analysisResult).getData().setTimestamp(
						((ExternalAnalysisImportInfoLineCoverage) info).getData().getTimestamp());
			}
			return analysisResult;
		}

	}

	/** Fetches a {@link BasicTokenElementInfo} for each code path in the given list. */
	private Map<String, BasicTokenElementInfo> buildBasicTokenElementInfoLookup(List<String> addedFiles)
			throws StorageException {
		Map<String, BasicTokenElementInfo> lookup = new HashMap<>();
		// Non-code paths are dropped, so the token element index is only queried for code paths.
		List<String> codePaths = CollectionUtils.filter(addedFiles, path -> UniformPathCompatibilityUtil.convert(path).isCodePath());
		List<BasicTokenElementInfo> elements = basicTokenElementIndex.getValues(codePaths);
		// Pairs each code path with the element at the same position.
		CollectionUtils.forEach(codePaths, elements, lookup::put);
		return lookup;
	}

	/** Handles deletions of external analysis findings */
	private void handleDeletions(List<String> changedOrDeletedPaths)
			throws StorageException {
		// Read at the previous revision so that entries of deleted keys can still be found.
		List<ExternalAnalysisImportInfos> previousImportInfos = previousReportResultByCodePathIndex.getValues(
				changedOrDeletedPaths);

		for (Class<? extends ExternalAnalysisImportInfo<?>> importInfoClass : processorManager.getSupportedExternalAnalysisImportInfoClasses()) {
			ExternalAnalysisResultProcessorBase processor = processorManager.getProcessorForImportClass(importInfoClass);

			Set<PartitionAndPath> partitionAndPaths = getPreviousPartitionAndPaths(changedOrDeletedPaths,
					previousImportInfos, processor, importInfoClass);

			// Processors with nothing to delete are not called, and their type is not recorded.
			if (partitionAndPaths.isEmpty()) {
				continue;
			}

			processor.processDeleted(partitionAndPaths, getSchedulingCommit());
			types.add(processor.getResultType());
		}
	}

	private @NonNull Set<PartitionAndPath> getPreviousPartitionAndPaths(List<String> changedOrDeletedPaths,
			List<ExternalAnalysisImportInfos> previousImportInfos, ExternalAnalysisResultProcessorBase processor,
			Class<? extends ExternalAnalysisImportInfo<?>> importInfoClass) {
		Set<PartitionAndPath> partitionAndPaths = new HashSet<>();

		for (int i = 0; i < changedOrDeletedPaths.size(); i++) {
			String changedOrDeletedPath = changedOrDeletedPaths.get(i);
			ExternalAnalysisImportInfos analysisImportInfos = previousImportInfos.get(i);

			// A null value means the key had no entry at the previous revision.
			if (analysisImportInfos == null || !processor.isRelevantPath(
					UniformPathCompatibilityUtil.convert(changedOrDeletedPath))) {
				continue;
			}

			// Previous infos whose partition was marked partial in this run are never deletion
			// candidates.
			partitionAndPaths.addAll(CollectionUtils.filterAndMap(analysisImportInfos.filterByType(importInfoClass),
					this::isNotPartOfPartialPartition,
					importInfo -> new PartitionAndPath(importInfo.getPartition(), importInfo.getUniformPath())));
		}

		// Example: if p/a.java held findings before and was rewritten with data in this run, the
		// pair is removed here and those findings are not deleted.
		partitionAndPaths.removeAll(newPartitionAndPaths.getOrDefault(importInfoClass, Set.of()));
		return partitionAndPaths;
	}

	private boolean isNotPartOfPartialPartition(ExternalAnalysisImportInfo<?> importInfo) {
		// Partitions never marked default to false, so their previous entries may be deleted.
		return !this.containsPartialData.getOrDefault(importInfo.getPartition(), false);
	}

}
