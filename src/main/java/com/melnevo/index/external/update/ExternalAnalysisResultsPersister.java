package com.melnevo.index.external.update;

import com.google.common.collect.Lists;
import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.EExternalAnalysisResultType;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;
import com.melnevo.index.report.result.processor.ExternalAnalysisResultCompileCommandProcessor;
import com.melnevo.index.report.result.processor.ExternalAnalysisResultDependencyInfoProcessor;
import com.melnevo.index.report.result.processor.ExternalAnalysisResultFindingsProcessor;
import com.melnevo.index.report.result.processor.ExternalAnalysisResultMetricsProcessor;
import com.melnevo.index.report.result.processor.ExternalAnalysisResultProcessorBase;
import com.melnevo.index.report.result.processor.ExternalAnalysisResultProcessorManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.BranchingLayerAccess;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.metrics.IMetricSource;
import org.solmerio.engine.index.resource.metrics.IndexMetricSource;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoCompilationCommand;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoDependencyInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoMetrics;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResult;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultMetricSchemaChange;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResults;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Processes {@link ExternalAnalysisCommitInfo} elements and extracts the
 * uploaded external analysis data from them.
 */
public class ExternalAnalysisResultsPersister
		extends ExternalUploadPersisterBase<ExternalAnalysisCommitInfo> {

	/** Number elements processed at once */
	public static final int ELEMENT_CHUNK_SIZE = 200;

	/** Prefix for the revision associated with external analysis commits. */
	private static final String REVISION_PREFIX = "EA";

	private static final Logger LOGGER = LogManager.getLogger();

	/** External analysis result commit tree revisions and their data files */
	@BranchingLayerAccess(ExternalAnalysisResultIndex.class)
	private IBranchingLayer externalAnalysisResultBranchingLayer;

	/** Partition overview index */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisPartitionIndex externalAnalysisPartitionIndex;

	/** Source index */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex basicTokenElementIndex;

	/** Metrics index */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "metrics")
	private MetricsIndex metricsIndex;

	/** The metric schema of the project */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "metric-schema")
	private MetricSchemaIndex metricSchemaIndex;

	/** Partition to last update index */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex;

	/** Commit status index */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisStatusIndex statusIndex;

	/** Commit (tree) index - of external analysis data */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "external-analysis-commit-tree")
	private CommitTreeIndex commitTreeIndex;

	/** Delta between this and previous step (for {@link #commitTreeIndex}). */
	@DeltaSource(value = CommitTreeIndex.class, indexName = "external-analysis-commit-tree")
	private KeyDelta commitTreeDelta;

	/**
	 * Map indicating whether to delete old entries in the external analysis
	 * index.
	 */
	private final Map<String, Boolean> containsPartialData = new HashMap<>();

	/** Possible result types contained within this result commit */
	private final Set<EExternalAnalysisResultType> types = EnumSet
			.noneOf(EExternalAnalysisResultType.class);

	/**
	 * The partition in which the scheduling commit of this run lies. Used to
	 * determine whether this is a code review commit.
	 */
	private String schedulingCommitPartition = null;

	/**
	 * The processors are fields, so their status messages and partial-data state are read after
	 * processing for the status update.
	 */
	@StepParameterObject
	private final ExternalAnalysisResultProcessorManager processorManager = new ExternalAnalysisResultProcessorManager();

	@StepParameterObject
	private final ExternalAnalysisResultDependencyInfoProcessor dependencyProcessor = new ExternalAnalysisResultDependencyInfoProcessor();

	@StepParameterObject
	private final ExternalAnalysisResultCompileCommandProcessor compilationCommandsProcessor = new ExternalAnalysisResultCompileCommandProcessor();

	@StepParameterObject
	private final ExternalAnalysisResultMetricsProcessor metricsProcessor = new ExternalAnalysisResultMetricsProcessor();

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected String getRepositoryIdentifier() {
		return "external analysis";
	}

	@Override
	protected ECommitType getCommitType() {
		if (ExternalAnalysisResultFindingsProcessor
				.isReviewFindingCommit(schedulingCommitPartition)) {
			return ECommitType.CODE_REVIEW;
		}
		return ECommitType.EXTERNAL_ANALYSIS;
	}

	@Override
	protected KeyDelta getCommitTreeDelta() {
		return commitTreeDelta;
	}

	@Override
	protected void processCommitsForNodes(List<ICommitTreeNode> commitTreeNodes)
			throws StorageException {
		// The map is filled before any processing so that the status update in the catch block can
		// still find each node's commit info.
		Map<CommitTreeRevision, ExternalAnalysisCommitInfo> commitInfoByRevision = new HashMap<>();
		try {
			for (ICommitTreeNode node : commitTreeNodes) {
				ExternalAnalysisCommitInfo externalCommit = getExternalUploadIndex(
						node).getCommitInfo();

				// collect information about commits in a map, first - so they
				// are accessible for updateExternalAnalysisStatus later even in
				// case of an exception
				commitInfoByRevision.put(node.getRevision(), externalCommit);
			}

			processCommitsForNodes(commitTreeNodes, commitInfoByRevision);
			updateExternalAnalysisStatus(null, commitTreeNodes,
					commitInfoByRevision);

		} catch (Throwable t) {
			// The failure is recorded in the status index for every node before it is rethrown, so
			// the status shows the fatal message even though the step aborts.
			updateExternalAnalysisStatus(t, commitTreeNodes,
					commitInfoByRevision);
			throw t;
		}
	}

	private void updateExternalAnalysisStatus(Throwable error,
			List<ICommitTreeNode> commitTreeNodes,
			Map<CommitTreeRevision, ExternalAnalysisCommitInfo> commitInfoByRevision)
			throws StorageException {
		// if processing gave an error, the processing step is marked as
		// unsuccessful
		ExternalAnalysisProcessingStepInfo step = new ExternalAnalysisProcessingStepInfo(
				EExternalAnalysisProcessingStatus.PROCESSED, error == null);

		if (error != null) {
			step.addMessage("Fatal: " + error.getMessage());
		}

		// add all messages from all processors to the processing step
		for (ExternalAnalysisResultProcessorBase<?, ?> processor : processorManager
				.getAllProcessors()) {
			List<String> uploadStatusMessages = processor
					.getUploadStatusMessages();
			if (!uploadStatusMessages.isEmpty()) {
				step.addMessages(uploadStatusMessages);
			}
		}

		// add the processing step to all commit status information
		for (ICommitTreeNode node : commitTreeNodes) {
			CommitDescriptor commit = new CommitDescriptor(
					node.getRevision().getBranchName(),
					node.getOriginalTimestamp());

			ExternalAnalysisCommitInfo commitInfo = commitInfoByRevision
					.get(node.getRevision());

			ExternalAnalysisStatusInfo status = statusIndex.getStatus(commit);
			// Without an existing status a new entry is created for this commit; its flag marks
			// the scheduling commit as missing.
			if (status == null) {
				// if there is no status for this commit (can that happen at
				// all??), create a
				// missing scheduling commit entry.
				status = new ExternalAnalysisStatusInfo(commit, true,
						commitInfo.getUploadTimestamp());
			}

			status.setMessage(commitInfo.getMessage());
			status.addPartition(commitInfo.getPartition());
			// The result types gathered during processing are added to every node's status, not
			// only to the node that produced them.
			types.forEach(status::addType);
			status.addProcessingStep(step);
			statusIndex.updateStatus(status);
		}
	}

	@Override
	protected void markUploadAsFailed(String errorMessage,
			CommitDescriptor currentCommit) throws StorageException {

		ExternalAnalysisProcessingStepInfo step = new ExternalAnalysisProcessingStepInfo(
				EExternalAnalysisProcessingStatus.FAILED, false);

		ExternalAnalysisStatusInfo status = statusIndex.getStatus(currentCommit);
		step.addMessage("Fatal: " + errorMessage);
		if (status == null) {
			// No upload timestamp is known at this point, so zero is used for a newly created
			// status.
			status = new ExternalAnalysisStatusInfo(currentCommit, true, 0);
		}
		status.addProcessingStep(step);
		statusIndex.updateStatus(status);
	}

	/**
	 * Process a list of external commit tree nodes. We process them
	 * individually depending on the content of the respective commits.
	 */
	private void processCommitsForNodes(List<ICommitTreeNode> commitTreeNodes,
			Map<CommitTreeRevision, ExternalAnalysisCommitInfo> commitInfoByRevision)
			throws StorageException {
		// Processors are registered on every call; they share the token element and element
		// history indices set up here.
		processorManager.initSharedIndices(basicTokenElementIndex,
				elementHistoryIndex);
		metricsProcessor.setMetricsIndex(metricsIndex);
		processorManager.register(ExternalAnalysisImportInfoMetrics.class,
				metricsProcessor);
		processorManager.register(ExternalAnalysisImportInfoCompilationCommand.class,
				compilationCommandsProcessor);
		processorManager.register(ExternalAnalysisImportInfoDependencyInfo.class,
				dependencyProcessor);

		PairList<String, Long> partitionLastUpdates = new PairList<>();
		Map<String, KeyDelta> changesByPartition = new HashMap<>();
		Map<String, List<ICommitTreeNode>> nodesByPartition = new HashMap<>();

		ExternalAnalysisCommitInfo schedulingCommitInfo = collectChangesByPartition(
				commitTreeNodes, commitInfoByRevision, partitionLastUpdates,
				changesByPartition, nodesByPartition);

		// A null return means the node list was empty, so nothing is stored.
		if (schedulingCommitInfo == null) {
			// no nodes to process, should actually be impossible
			return;
		}

		// The partition of the last node decides whether getCommitType reports a code review
		// commit.
		schedulingCommitPartition = schedulingCommitInfo.getPartition();

		boolean containsInitialExternalCommit = CollectionUtils.anyMatch(
				commitTreeNodes, node -> node.getParentRevisions().isEmpty());
		Set<String> knownCoveragePartitions = new HashSet<>(
				externalAnalysisPartitionIndex.getCoveragePartitions());
		Set<String> allAddedOrEditedPaths = new HashSet<>();
		Set<String> allDeletedPaths = new HashSet<>();

		// We do not need to check every commitTreeNode as the actual
		// external commit info is the same.
		ICommitTreeNode last = CollectionUtils.getLast(commitTreeNodes);
		ExternalAnalysisResultIndex externalUploadIndex = getExternalUploadIndex(
				last);

		// TODO changes are actually stored by partition (is that even
		// necessary?). In retrospect this step could be moved up into
		// collectChangesByPartition.
		for (String partition : changesByPartition.keySet()) {
			List<ICommitTreeNode> partitionNodes = nodesByPartition.get(partition);
			Set<String> additionalChangedPaths = determineAdditionalChangedPaths(
					commitInfoByRevision.get(CollectionUtils.getLast(partitionNodes).getRevision()),
					externalUploadIndex, knownCoveragePartitions, partitionNodes);

			KeyDelta keyDelta = determineKeyDeltaForPartition(partition, changesByPartition,
					containsInitialExternalCommit, additionalChangedPaths,
					externalUploadIndex);
			storeOrExtractAddedOrChangedResults(keyDelta, partition,
					externalUploadIndex, additionalChangedPaths);

			allAddedOrEditedPaths.addAll(keyDelta.getAddedOrChangedKeysAsStrings());

			// The partition is recorded with coverage information gathered so far, so partitions
			// processed earlier in this loop may influence hasCoverage for later ones.
			externalAnalysisPartitionIndex.addPartition(partition,
					getSchedulingCommit(), hasCoverage());

			// Deletions use the merged key delta, which after a full re-read also includes files
			// that have no uploaded data.
			deleteRemovedEntries(keyDelta.getDeletedKeysAsStrings(), partition);

			// The repository log only reports paths deleted by the uploads themselves, not those
			// derived for a full re-read.
			allDeletedPaths.addAll(changesByPartition.get(partition)
					.getDeletedKeysAsStrings());
		}
		// Last-update timestamps are written after all partitions were processed, so
		// determineAdditionalChangedPaths above still saw the previous values.
		partitionLastUpdateIndex.setValues(partitionLastUpdates);

		generateAndStoreElementHistoryEntries(allAddedOrEditedPaths);

		writeRepositoryLogEntry(schedulingCommitInfo, commitTreeNodes,
				changesByPartition.keySet(), allAddedOrEditedPaths,
				allDeletedPaths);
	}

	/**
	 * For a partition, determines the key delta, i.e. the files that have to be read.
	 *
	 * The key delta includes, potentially several types of changes.
	 * <ul>
	 *     <li>The items contained by the upload (delta).</li>
	 *     <li>The items that have be changes caused by another commit.</li>
	 *     <li>If the processed commits contain an initial external commit, everything is read.</li>
	 * </ul>
	 */
	private KeyDelta determineKeyDeltaForPartition(String partition,
			Map<String, KeyDelta> changesByPartition, boolean containsInitialExternalCommit,
			Set<String> additionalChangedPaths, ExternalAnalysisResultIndex externalUploadIndex)
			throws StorageException {
		KeyDelta keyDelta = changesByPartition.get(partition);

		boolean shouldMergeWithAdditionalPaths = !additionalChangedPaths.isEmpty();
		if (shouldMergeWithAdditionalPaths) {
			// The additional paths are merged in as added or changed only, with an empty deleted
			// set, so they never cause deletions on their own.
			keyDelta = KeyDelta.aggregateDeltas(
					keyDelta,
					KeyDelta.fromStrings(additionalChangedPaths, Collections.emptySet())
			);
		}

		// Only an initial external commit (a node without parents) forces a full re-read;
		// otherwise the upload delta, possibly extended by the additional paths, is enough.
		boolean shouldReadEverything = containsInitialExternalCommit;
		if (!shouldReadEverything) {
			return keyDelta;
		}

		Set<StorageKey> allFileKeys = CollectionUtils.mapToSet(basicTokenElementIndex.getAllKeys(),
				StorageKey::new);
		Set<StorageKey> allExternalDataKeys = CollectionUtils.mapToSet(
				externalUploadIndex.getAllElementPaths(
						partition),
				StorageKey::new);

		// Files known to the token element index but without uploaded data for this partition end
		// up as the deleted side of the delta, so their old results get removed; everything that
		// has data is treated as added or changed.
		allFileKeys.removeAll(allExternalDataKeys);

		return new KeyDelta(allExternalDataKeys, allFileKeys);
	}

	/** Collects all uploaded information by partition. */
	private static @Nullable ExternalAnalysisCommitInfo collectChangesByPartition(
			List<ICommitTreeNode> commitTreeNodes,
			Map<CommitTreeRevision, ExternalAnalysisCommitInfo> commitInfoByRevision,
			PairList<String, Long> partitionLastUpdates, Map<String, KeyDelta> changesByPartition,
			Map<String, List<ICommitTreeNode>> nodesByPartition) {
		// The info of the last node processed is returned and becomes the scheduling commit info;
		// null only when the list is empty.
		ExternalAnalysisCommitInfo commit = null;

		for (ICommitTreeNode node : commitTreeNodes) {
			commit = commitInfoByRevision.get(node.getRevision());
			String partition = commit.getPartition();

			partitionLastUpdates.add(partition, commit.getTimestamp());

			KeyDelta delta = commit.getFileDelta();
			// Several nodes in the same partition have their file deltas aggregated into a single
			// delta.
			changesByPartition.merge(partition,
					new KeyDelta(delta.getAddedOrChangedKeys(), delta.getDeletedKeys()),
					(oldDelta, newDelta) -> KeyDelta
							.aggregateDeltas(oldDelta, newDelta));

			nodesByPartition.computeIfAbsent(partition, x -> new ArrayList<>())
					.add(node);
		}

		return commit;
	}

	/** Determine which coverage entries would have to be changed as well. */
	private Set<String> determineAdditionalChangedPaths(
			ExternalAnalysisCommitInfo commit,
			ExternalAnalysisResultIndex externalUploadIndex,
			Set<String> knownCoveragePartitions, List<ICommitTreeNode> nodes)
			throws StorageException {
		// A partition not yet listed among the coverage partitions has never been processed, so
		// all of its uploaded paths count as changed.
		if (!knownCoveragePartitions.contains(commit.getPartition())) {
			// The whole partition must be processed, because this partition has
			// not been processed before.
			return new HashSet<>(
					externalUploadIndex.getAllElementPaths(commit.getPartition()));
		}

		// A merge node (more than one parent) may bring in code changes that the last-update
		// timestamp does not cover, so every path with data in the partition is reprocessed.
		if (CollectionUtils.anyMatch(nodes, node -> node.getParentRevisions().size() > 1)) {
			// This takes any item that has been changed by an external data
			// upload. This leads to overprocessing, but is still far better than
			// processing everything like in the case above.
			return new HashSet<>(externalUploadIndex.getAllElementPaths(commit.getPartition()));
		}

		Long previousUpdate = partitionLastUpdateIndex
				.getValue(commit.getPartition());
		// Without a recorded last update for the partition there is no starting point in the code
		// history, so no extra paths are added.
		if (previousUpdate == null) {
			return Collections.emptySet();
		}

		Optional<ParentedCommitDescriptor> latestCommitOnBranch = commitDescriptorIndex
				.getLatestCommitForBranch(commit.getCommit().getBranchName());

		if (latestCommitOnBranch.isEmpty()) {
			return Collections.emptySet();
		}

		// Only files touched by code commits since the partition's last update can invalidate
		// stored external results, so only those are reprocessed.
		List<RepositoryLogFileEntry> entries = getRepositoryLogFileEntries(previousUpdate,
				latestCommitOnBranch.get());

		return determineChangedAndStillPresentFiles(entries);
	}

	/**
	 * Determines all uniform paths with paths that are changed and are still
	 * present in the latest state provided by {@code entries}.
	 */
	private static Set<String> determineChangedAndStillPresentFiles(
			List<RepositoryLogFileEntry> entries) {
		Set<String> changedAndStillPresentFiles = new HashSet<>();
		Set<String> deletedFiles = new HashSet<>();

		// Sort entries to begin from newest to oldest. This is important,
		// because a file can be deleted an re-added. Then, the newest entry
		// indicates whether the file is present.
		for (RepositoryLogFileEntry entry : CollectionUtils.sort(entries,
				Comparator.comparing(CommitAssociatedObjectBase::getTimestamp).reversed())) {
			String uniformPath = entry.getUniformPath();

			if (changedAndStillPresentFiles.contains(uniformPath)
					|| deletedFiles.contains(uniformPath)) {
				continue;
			}

			if (entry.isDeleted()) {
				deletedFiles.add(uniformPath);
			} else {
				changedAndStillPresentFiles.add(uniformPath);
			}
		}
		return changedAndStillPresentFiles;
	}

	private List<RepositoryLogFileEntry> getRepositoryLogFileEntries(Long lastUpdate,
			ParentedCommitDescriptor latestCommitOnBranch) throws StorageException {
		List<CommitDescriptor> commits = commitDescriptorIndex
				.getCommitHistoryWithFirstParentCommits(
						latestCommitOnBranch, lastUpdate);

		List<RepositoryLogEntry> logEntries = logIndex.getEntries(commits);
		List<CommitDescriptor> codeCommits = CollectionUtils.filterAndMap(
				logEntries,
				logEntry -> logEntry != null && Optional
						.ofNullable(logEntry.getCommitTypes())
						.orElse(EnumSet.noneOf(ECommitType.class))
						.contains(ECommitType.CODE_COMMIT),
				CommitAssociatedObjectBase::getCommit
		);

		return logFileIndex.getEntriesByCommits(codeCommits);
	}

	/** Does this commit contain relevant test coverage data? */
	private boolean hasCoverage() {
		return types.contains(EExternalAnalysisResultType.TEST_COVERAGE);
	}

	/** Write the repository log entry for the commit being processed. */
	private void writeRepositoryLogEntry(ExternalAnalysisCommitInfo commit,
			List<ICommitTreeNode> commitTreeNodes, Set<String> partitions,
			Set<String> addedOrEditedPaths, Set<String> deletedPaths)
			throws StorageException {
		String message = commit.getMessage();
		// With more than one node, the message lists the distinct upload dates and any partitions
		// other than the scheduling commit's own.
		if (commitTreeNodes.size() > 1) {
			Set<String> additionalPartitions = CollectionUtils.subtract(partitions,
					Set.of(commit.getPartition()));

			message += ". Integrating previously uploaded data from "
					+ StringUtils.concat(
					CollectionUtils.mapDistinct(commitTreeNodes, node -> DateUtils
							.getUiFormattedDateString(node.getOriginalTimestamp())),
					", ");

			if (!additionalPartitions.isEmpty()) {
				message += " in partitions " + StringUtils.concat(additionalPartitions, ", ");
			}
		}

		// Zero is passed for the first count, followed by the number of added or edited paths and
		// the number of deleted paths.
		writeRepositoryLogEntry(getSchedulingCommit(),
				REVISION_PREFIX,
				message, commit.getUsername(),
				0, addedOrEditedPaths.size(),
				deletedPaths.size());

		writeRepositoryLogFileEntries(getSchedulingCommit(),
				new ArrayList<>(addedOrEditedPaths), new ArrayList<>(deletedPaths));
	}

	/**
	 * Store the new data associated with the added or changed files of the given delta.
	 */
	private void storeOrExtractAddedOrChangedResults(KeyDelta delta, String partition,
			ExternalAnalysisResultIndex externalUploadIndex,
			Set<String> additionalChangedPaths) throws StorageException {
		// Results are read and processed in chunks of ELEMENT_CHUNK_SIZE paths, so 450 changed
		// paths become chunks of 200, 200 and 50.
		List<List<String>> addedFilesChunks = Lists.partition(
				delta.getAddedOrChangedKeysAsStrings(), ELEMENT_CHUNK_SIZE);
		for (List<String> addedFilesChunk : addedFilesChunks) {
			List<ExternalAnalysisResults> analysisResults = externalUploadIndex
					.getAnalysisResults(partition, addedFilesChunk);

			// The result list is read by index in step with the chunk, so it must hold one entry,
			// possibly null, per path in the same order.
			warnIfAnalysisResultIsMissing(additionalChangedPaths, addedFilesChunk, analysisResults);

			// Metric schema changes must be stored before the processors run, because processors
			// rely on the metric information they add.
			storeUnbufferedResults(analysisResults);

			// next, store information that we send to the analysis results
			// processors
			// This method has to run after processing unbuffered results, as
			// unbuffered results contain metric information.
			extractProcessorBasedResults(
					UniformPathCompatibilityUtil.convertCollection(addedFilesChunk), analysisResults,
					partition);
		}
	}

	/**
	 * External clients are not required to upload data for each uniform path
	 * added to their partition. Hence it is perfectly normal if no data exists
	 * for some of the paths. But no data is usually an indication of an
	 * integration problem, hence we issue at least a warning.
	 */
	private static void warnIfAnalysisResultIsMissing(Set<String> additionalChangedPaths,
			List<String> addedFiles, List<ExternalAnalysisResults> analysisResults) {
		for (int i = 0; i < addedFiles.size(); i++) {
			String uniformPath = addedFiles.get(i);

			ExternalAnalysisResults analysisResult = analysisResults.get(i);
			// Paths that were only added for reprocessing may well have no data, so only paths
			// from the upload delta itself cause a warning.
			if (isAnalysisResultMissing(analysisResult)
					&& !additionalChangedPaths.contains(uniformPath)) {
				LOGGER.warn("Missing value for file " + uniformPath);
			}
		}
	}

	/**
	 * Store data from external analysis result instances, which cannot be buffered.
	 */
	private void storeUnbufferedResults(List<ExternalAnalysisResults> analysisResultsByFile)
			throws StorageException {

		for (ExternalAnalysisResults analysisResult : analysisResultsByFile) {
			if (isAnalysisResultMissing(analysisResult)) {
				continue;
			}

			for (ExternalAnalysisResultMetricSchemaChange entry : analysisResult
					.getByType(ExternalAnalysisResultMetricSchemaChange.class)) {
				storeMetricSchemaChanges(entry);
			}
		}
	}

	/**
	 * Store data from external analysis result instances that are sent to processors.
	 */
	private void extractProcessorBasedResults(List<UniformPath> addedFiles,
			List<ExternalAnalysisResults> analysisResultsByFile, String partition)
			throws StorageException {
		Map<UniformPath, BasicTokenElementInfo> elementLookup = buildBasicTokenElementInfoLookup(
				addedFiles);
		for (int i = 0; i < addedFiles.size(); i++) {
			UniformPath uniformPath = addedFiles.get(i);
			ExternalAnalysisResults analysisValues = analysisResultsByFile.get(i);
			BasicTokenElementInfo element = elementLookup.get(uniformPath);

			if (isAnalysisResultMissing(analysisValues)) {
				continue;
			}

			// Code paths need their token element; without it the path is skipped with a warning.
			// Non-code paths are passed on with a null element.
			if (uniformPath.isCodePath() && element == null) {
				LOGGER.warn("Missing file content for " + uniformPath);
				continue;
			}

			for (ExternalAnalysisResultProcessorBase processor : processorManager.getAllProcessors()) {
				Class<? extends ExternalAnalysisResult<?>> resultClass = processor
						.getResultClass();
				List<? extends ExternalAnalysisResult<?>> results = analysisValues
						.getByType(resultClass);

				for (ExternalAnalysisResult<?> analysisResult : results) {
					// A partial report stops deleteRemovedEntries from removing entries for this
					// partition, since absent files need not be missing.
					if (processor.isPartOfPartialReport(partition, analysisResult)) {
						// For the current partition we have processed a partial
						// report. To prevent deletion of entries of files that
						// are missing, because they do not actually exist for
						// this processor, we remember this for later.
						containsPartialData.put(partition, true);
					}

					boolean containsResultData = processor.extract(
							partition,
							uniformPath,
							analysisResult,
							getSchedulingCommit(),
							element);

					if (containsResultData) {
						types.add(processor.getResultType());
					}
				}
			}
		}

		// Buffered processor data is written once per chunk, after all paths of the chunk have
		// been extracted.
		processorManager.persistAll(getSchedulingCommit());
	}

	/**
	 * Builds lookup for keys of analysis results. Only entries corresponding to
	 * code paths are added to the returned map, as the content is only needed
	 * for code paths (however, it may easily be the case that not all code
	 * paths are included in the returned map, e.g. when the element are new).
	 */
	private Map<UniformPath, BasicTokenElementInfo> buildBasicTokenElementInfoLookup(
			List<UniformPath> addedFiles) throws StorageException {
		// each entry has the following tuple:
		//
		// - uniformPath which is lookup path
		// - entry containing file information
		Map<UniformPath, BasicTokenElementInfo> lookup = new HashMap<>();

		List<UniformPath> codePaths = CollectionUtils.filter(addedFiles, UniformPath::isCodePath);
		List<BasicTokenElementInfo> elements = basicTokenElementIndex.getValuesForUniformPaths(
				codePaths);

		// Relies on the index returning one element per code path in the same order.
		CollectionUtils.forEach(codePaths, elements, lookup::put);

		return lookup;
	}

	private static boolean isAnalysisResultMissing(ExternalAnalysisResults analysisValues) {
		return analysisValues == null || analysisValues.isEmpty();
	}

	/** Store global entries for metric schema changes. */
	private void storeMetricSchemaChanges(ExternalAnalysisResultMetricSchemaChange analysisResult)
			throws StorageException {
		List<IMetricSource> sources = metricSchemaIndex.getMetricSources();
		MetricDirectorySchema schema = metricSchemaIndex.getSchema(false);
		List<String> allFiles = basicTokenElementIndex.getAllKeys();

		for (MetricSchemaChangeEntry entry : analysisResult.getData()) {
			// A metric whose id is already used as an index metric partition is skipped, so an
			// existing metric is never redefined or reset.
			if (sources.stream()
					.anyMatch(source -> source instanceof IndexMetricSource
							&& ((IndexMetricSource) source)
							.getMetricPartition()
							.equals(entry.getMetricId()))) {
				LOGGER.warn("The metric " + entry.getMetricId() + " is already "
						+ "present in the project. Skipping.");
				continue;
			}

			IndexMetricSource newMetricSource = new IndexMetricSource(entry.getMetricId());
			sources.add(newMetricSource);
			schema.addEntry(entry.getMetricDirectoryEntry());

			PairList<String, Serializable> newValues = new PairList<>();

			@SuppressWarnings("rawtypes")
			Serializable defaultValue = (Serializable) entry.getMetricDirectoryEntry()
					.getValueType().getDefaultValue();
			// Every known file gets the value type's default value for the new metric, so the
			// metric is present for all files from the start.
			for (String file : allFiles) {
				newValues.add(file, defaultValue);
			}

			metricsIndex.setValues(newValues, newMetricSource.getMetricPartition());
		}

		// The schema and sources are written once after the loop, so all new metrics in one change
		// arrive together.
		metricSchemaIndex.setSchema(schema);
		metricSchemaIndex.setMetricSources(sources);
	}

	private void generateAndStoreElementHistoryEntries(Set<String> addedOrChangedFiles)
			throws StorageException {
		PairList<String, ElementHistoryEntry> historyEntries = new PairList<>();

		// Every added or changed path gets an external analysis upload history entry at the
		// scheduling commit.
		for (String string : addedOrChangedFiles) {
			historyEntries.add(string,
					new ElementHistoryEntry(
							ERepositoryChangeType.EXTERNAL_ANALYSIS_UPLOAD,
							getSchedulingCommit()));
		}

		elementHistoryIndex.setValues(historyEntries);
	}

	/**
	 * Remove repository entries that were deleted in the respective commit.
	 */
	private void deleteRemovedEntries(List<String> removedEntryUniformPaths, String partition)
			throws StorageException {

		// Partitions with partial data skip deletion entirely, so no processor removes stale
		// entries for them.
		if (containsPartialData.getOrDefault(partition, false)) {
			return;
		}

		for (ExternalAnalysisResultProcessorBase<?, ?> processor : processorManager.getAllProcessors()) {
			// Each processor deletes only the paths relevant to it; a processor with at least one
			// such path has its result type added, even when nothing new was uploaded.
			List<String> filteredPaths = processor
					.filterToRelevantStringPaths(removedEntryUniformPaths);
			List<PartitionAndPath> deletedPartitionAndPaths = CollectionUtils.map(filteredPaths,
					path -> new PartitionAndPath(partition, path));

			if (deletedPartitionAndPaths.isEmpty()) {
				continue;
			}

			types.add(processor.getResultType());
			processor.processDeleted(deletedPartitionAndPaths, getSchedulingCommit());
		}
	}

	@Override
	protected IBranchingLayer getExternalUploadBranchingLayer() {
		return externalAnalysisResultBranchingLayer;
	}

	@Override
	protected ExternalAnalysisResultIndex createExternalUploadIndex(IStore store) {
		return new ExternalAnalysisResultIndex(store);
	}

	@Override
	protected ExternalAnalysisResultIndex getExternalUploadIndex(ICommitTreeNode node)
			throws StorageException {
		// The cast depends on createExternalUploadIndex, which always builds an
		// ExternalAnalysisResultIndex.
		return (ExternalAnalysisResultIndex) super.getExternalUploadIndex(node);
	}

}
