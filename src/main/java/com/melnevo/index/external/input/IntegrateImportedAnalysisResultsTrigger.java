/*
 * Integrates one committed upload session of external analysis reports into the external analysis
 * results index at a newly chosen write commit. execute looks up the session for the scheduling
 * commit and picks a free upload timestamp. It prepares an addition through
 * ExternalUploadIndexModifier and opens the read indexes at that commit, plus a result index
 * wrapped in a RecordingStore. Report paths are then handled in memory-bounded batches: paths are
 * corrected, reports integrated, test-wise coverage converted, and per-file results built from
 * import infos and stored content. The recorded key delta, stripped of the partition prefix,
 * becomes the commit info, and a status entry records success or failure with the collected
 * messages.
 */
package com.melnevo.index.external.input;

import com.google.common.collect.Iterables;
import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.ExternalUploadReportArchiveOption;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;
import com.melnevo.index.external.tools.ExternalUploadIndexModifier;
import com.melnevo.index.external.update.ExternalAnalysisResultsChangeRetriever;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.tests.extractor.TestPathLookupIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.analysis.IndexFindingUtils;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.CommitResolver;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.path_lookup.IMatchingPathsLookup;
import org.solmerio.engine.index.core.path_lookup.PathLookupIndex;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.ExternalAnalysisReportArchiveIndex;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.run.worker.RecordingStore;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ExternalDependencyInfo;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoMetricSchemaChange;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoProcessStepInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoTestExecution;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResult;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultLineCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResults;
import org.solmerio.engine.sourcecode.coverage.TestArtifactUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Integrate external analysis results.
 */
public class IntegrateImportedAnalysisResultsTrigger extends PrivilegedTriggerBase {

	/**
	 * Offset added to the timestamp of an upload commit so that it does not
	 * clash with another upload at the same timestamp.
	 */
	public static final int UPLOAD_TO_OTHER_UPLOAD_OFFSET = 1;

	/**
	 * Our index has to load the content of several files, for some of which we need
	 * to create a LineOffsetConverter. In order to not blow up the heap, we limit
	 * the max batch here.
	 */
	public static final int MAX_BATCH_SIZE = 200;

	/**
	 * Estimated factor by which a report grows in memory after it is read in. Only
	 * used to limit the batch size.
	 */
	private static final int REPORT_BLOW_UP = 100;

	/** Index holding the upload sessions. */
	private ExternalAnalysisImportSessionIndex sessionIndex;

	/**
	 * Source file content at the plain write commit, set in createIndexes; read per corrected
	 * path, and its full key set seeds the PathCorrector.
	 */
	private TokenElementIndex contentIndex;

	/**
	 * Metric directory at the write commit; an architecture artifact path only gets a result if it
	 * has an entry here.
	 */
	private MetricDirectoryIndex metricsDirectoryIndex;

	/**
	 * Maps uploaded paths to index paths; the same instance is handed to the report integrator and
	 * the test-wise coverage integrator, so both apply identical corrections.
	 */
	private PathCorrector pathCorrector;

	/**
	 * Opened for writing at the artificial write commit through the recording decorator, so every
	 * write, including the partition removal, lands in resultRecorder's delta.
	 */
	private ExternalAnalysisResultIndex resultIndex;

	/** A delta tracker for the external analysis results index. */
	private RecordingStore resultRecorder;

	/** Messages collected during integration. */
	private final List<String> messages = new ArrayList<>();

	/**
	 * Turns the reports of one batch of corrected paths into import infos, reading from the
	 * session index and the indexes passed in createReportIntegrator.
	 */
	private ReportIntegrator reportIntegrator;

	/**
	 * Converts test-wise coverage batch by batch; its persistState at the end yields further paths
	 * whose results are stored after all batches.
	 */
	private TestWiseToLineCoverageIntegrator testWiseCoverageIntegrator;

	private static final Logger LOGGER = LogManager.getLogger();

	/** Adjusts locations if they are in Simulink models */
	private FindingLocationAdjuster findingLocationAdjuster;

	/**
	 * Order matters: sessionIndex must be open before getSession, and createIndexes must run
	 * before removePartition because it sets resultIndex. A failure in getSession or
	 * createUploadCommit happens before the try block, so no status is stored for it.
	 */
	@Override
	public void execute() throws StorageException {
		// Status and archive indexes are opened on the raw project storage, not on the modifier's
		// modification storage used below.
		SchemaAwareStorageSystem projectStorageSystem = indexLayer
				.openRawProjectStorageSystem(jobDescriptor.getInternalProjectId());
		ExternalAnalysisStatusIndex statusIndex = projectStorageSystem
				.openProjectIndex(ExternalAnalysisStatusIndex.class, null);
		ExternalAnalysisReportArchiveIndex reportArchiveIndex = projectStorageSystem
				.openProjectIndex(ExternalAnalysisReportArchiveIndex.class, null);
		// The archive size limit comes from a server option in global storage and is passed
		// through to the report integrator.
		ServerOptionIndex serverOptionIndex = IndexUtils.openServerOptionIndex(indexLayer.openGlobalStorageSystem());
		long maxReportArchiveIndexSize = ExternalUploadReportArchiveOption
				.getMaxReportArchiveIndexSize(serverOptionIndex);
		sessionIndex = projectStorageSystem.openProjectIndex(ExternalAnalysisImportSessionIndex.class, null);
		ExternalAnalysisSessionInfo session = getSession();
		// The plain commit is used for reading indexes and storing status; results are written at
		// the artificial commit that prepareForAddition derives from it.
		CommitDescriptor plainWriteCommit = createUploadCommit(session, projectStorageSystem);
		LOGGER.info("Using write commit: " + plainWriteCommit);
		try {
			IStorageSystem rawProjectStorageSystem = indexLayer
					.openRawStorageSystem(jobDescriptor.getInternalProjectId().toString());
			// Modifications to the "external-analysis-results" store are collected in in-memory
			// stores until completeAddition.
			ExternalUploadIndexModifier<ExternalAnalysisCommitInfo> modifier = new ExternalUploadIndexModifier<>(
					rawProjectStorageSystem,
					indexLayer.getStorageCacheProvider().getCacheProvider(
							jobDescriptor.getInternalProjectId().toString()),
					InMemoryStore::new, "external-analysis-results",
					ExternalAnalysisResultIndex.class);
			ExternalUploadIndexModifier.AdditionInfo additionInfo = modifier.prepareForAddition(plainWriteCommit);
			SchemaAwareStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
			// Indexes opened below read and write through the modification storage, with commits
			// resolved by a CommitResolver.
			CommitResolvingStorageSystem commitResolvingProjectStorageSystem = new CommitResolvingStorageSystem(
					modifier.getModificationStorageSystem(),
					indexLayer.getStorageSystemCacheProvider(jobDescriptor.getInternalProjectId().toString()),
					new CommitResolver(), false);
			createIndexes(commitResolvingProjectStorageSystem, globalStorageSystem, plainWriteCommit,
					additionInfo.getArtificialWriteCommit());

			// Existing results of this session's partition are cleared first, so only results
			// written in this run remain for it.
			resultIndex.removePartition(session.getPartition());
			try {
				processSession(session, additionInfo.getArtificialWriteCommit(), plainWriteCommit, reportArchiveIndex,
						maxReportArchiveIndexSize);
			} finally {
				// In the finally block, so the session is removed from the session index even when
				// processing throws.
				sessionIndex.deleteSession(session.getSessionId());
			}
			modifier.completeAddition(additionInfo);
			// The change retriever is scheduled only when the modifier did not schedule a
			// rollback.
			if (!modifier.scheduleRollbackIfNeeded(jobDescriptor.getInternalProjectId(), indexLayer)) {
				scheduleExternalAnalysisResultsChangeRetriever();
			}
			storeProcessingStatus(true, session, plainWriteCommit, statusIndex);
		} catch (Throwable t) {
			// Catches Throwable, so errors too are recorded as a failed STORED step with a
			// "Fatal:" message before being rethrown unchanged.
			messages.add("Fatal: " + t.getMessage());
			storeProcessingStatus(false, session, plainWriteCommit, statusIndex);
			throw t;
		}
	}

	/**
	 * Looks the status up by the session's original commit. If there is none, a new one is created
	 * at the actual write commit. If the write commit differs, for example session at 1000 and
	 * write commit 1001, the old entry is removed before its commit is changed, so the status is
	 * not left under 1000. A STORED step carrying all messages collected so far is then added and
	 * the status is written back.
	 */
	private void storeProcessingStatus(boolean success, ExternalAnalysisSessionInfo session,
			CommitDescriptor actualCommit, ExternalAnalysisStatusIndex statusIndex)
			throws StorageException {
		ExternalAnalysisStatusInfo status = statusIndex.getStatus(session.getCommit());
		if (status == null) {
			status = new ExternalAnalysisStatusInfo(actualCommit, true, session.getUploadTimestamp());
		} else if (!session.getCommit().equals(actualCommit)) {
			statusIndex.removeStatus(status);
			status.setCommit(actualCommit);
		}
		status.setMessage(session.getMessage());
		ExternalAnalysisProcessingStepInfo step = new ExternalAnalysisProcessingStepInfo(
				EExternalAnalysisProcessingStatus.STORED, success);
		step.addMessages(messages);
		status.addProcessingStep(step);
		statusIndex.updateStatus(status);
	}

	/**
	 * @param session the current upload session
	 * @param projectStorageSystem the system to use
	 * @return A commit to use as the write commit for this upload.
	 */
	private CommitDescriptor createUploadCommit(ExternalAnalysisSessionInfo session,
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem
				.openProjectIndex(CommitDescriptorIndex.class, null);
		// Starts from the scheduling commit; the branch is kept, only the timestamp is shifted.
		CommitDescriptor uploadCommit = jobDescriptor.getSchedulingCommit();
		long timeOffset = 0;
		if (session.shouldMoveUploadToLastCommit()) {
			// When the session asks to move, the upload is based on the first actual commit at or
			// before the scheduling commit, falling back to the scheduling commit if there is
			// none.
			uploadCommit = commitDescriptorIndex.getFirstActualCommitBeforeOrAt(uploadCommit, 0).orElse(uploadCommit);
			// place the upload shortly after the last actual commit
			timeOffset = UPLOAD_TO_OTHER_UPLOAD_OFFSET * 20L;
		}
		// An upload already at the base commit resets the offset to 1, overriding the 20 set
		// above.
		if (hasUploadAtCommit(projectStorageSystem, uploadCommit)) {
			timeOffset = UPLOAD_TO_OTHER_UPLOAD_OFFSET;
		}
		CommitDescriptor result;
		// Tries increasing timestamps one step at a time until no upload sits exactly there.
		// Example with base 1000: no move and no upload tries 1000 and returns it; an upload at
		// 1000 tries 1001, then 1002 if that is taken too; a move without a clash tries 1020
		// first.
		do {
			result = new CommitDescriptor(uploadCommit.getBranchName(),
					uploadCommit.getTimestamp() + timeOffset);
			timeOffset += UPLOAD_TO_OTHER_UPLOAD_OFFSET;
		} while (hasUploadAtCommit(projectStorageSystem, result));
		return result;
	}

	private static boolean hasUploadAtCommit(SchemaAwareStorageSystem projectStorageSystem,
			CommitDescriptor uploadCommit) throws StorageException {
		// Reads the result index as of that timestamp; its commit info may belong to an earlier
		// upload, so only an exact timestamp match counts as taken.
		HistoryAccessOption historyAccess = HistoryAccessOption.readTimestamp(uploadCommit.getBranchName(),
				uploadCommit.getTimestamp());
		ExternalAnalysisResultIndex externalAnalysisIndex = projectStorageSystem
				.openProjectIndex(ExternalAnalysisResultIndex.class,
						historyAccess);
		ExternalAnalysisCommitInfo commitInfo = externalAnalysisIndex.getCommitInfo();
		return commitInfo != null && uploadCommit.getTimestamp() == commitInfo.getTimestamp();
	}

	private void processSession(ExternalAnalysisSessionInfo session, CommitDescriptor artificialWriteCommit,
			CommitDescriptor plainWriteCommit, ExternalAnalysisReportArchiveIndex reportArchiveIndex,
			long maxReportArchiveIndexSize) throws StorageException {
		List<String> reportPaths = sessionIndex.getUniformPathsInSession(session);

		// Iterables.partition yields consecutive chunks of the batch size, the last one possibly
		// smaller.
		for (List<String> pathChunk : Iterables.partition(reportPaths, getBatchSizeForSession(session))) {
			importForPaths(session, pathChunk, plainWriteCommit, reportArchiveIndex, maxReportArchiveIndexSize);
		}

		// Runs once after all batches, so coverage gathered across every batch is persisted before
		// results are built for the returned paths.
		Set<ImportInfoPath> paths = testWiseCoverageIntegrator.persistState(session);
		createAndStoreExternalAnalysisResultsForPaths(session, paths);
		// Ties the artificial write commit and the session to the keys written in this run, with
		// the partition prefix removed so they are plain paths.
		resultIndex.setCommitInfo(new ExternalAnalysisCommitInfo(artificialWriteCommit, session,
				stripPartitionPrefix(resultRecorder.obtainDelta(), session)));
	}

	/** At some batch size imports blow over the allocated memory. We limit that here so we don't get OOMs. */
	private static int getBatchSizeForSession(ExternalAnalysisSessionInfo session) {
		// memory estimate in megabytes
		long neededMemory = ((session.getMaxReportSize() / 1048576L) * REPORT_BLOW_UP);
		// Integer division rounds reports below 1 MiB down to zero memory, which yields the full
		// batch size.
		if (neededMemory <= 0) {
			return MAX_BATCH_SIZE;
		}

		// A budget of 2048 MB is shared among the reports. Example: a largest report of 3 MiB
		// needs 300, so 2048 / 300 = 6 per batch; 25 MiB needs 2500, giving 0, which is clamped to
		// 1.
		int batchSize = (int) (2048L / neededMemory);
		return Math.min(MAX_BATCH_SIZE, Math.max(batchSize, 1));
	}

	private void scheduleExternalAnalysisResultsChangeRetriever() throws StorageException {
		// The trigger is scheduled by its simple class name for this project.
		SchedulerCommunicator.scheduleExternallyStartedTrigger(indexLayer,
				jobDescriptor.getInternalProjectId(), ExternalAnalysisResultsChangeRetriever.class.getSimpleName());
	}

	/**
	 * Strips the partition prefix of the given session from all keys of the delta.
	 */
	private static KeyDelta stripPartitionPrefix(KeyDelta delta, ExternalAnalysisSessionInfo session) {
		String partition = session.getPartition();
		return stripPartitionPrefix(
				delta,
				partition);
	}

	/**
	 * Strips the prefix of the given partition from all keys of the delta.
	 */
	public static KeyDelta stripPartitionPrefix(KeyDelta delta, String partition) {
		// The prefix is the key of an empty path in the partition, so it matches whatever
		// makePathKey puts before a path.
		String prefix = ExternalAnalysisResultIndex.makePathKey(partition, "");
		return new KeyDelta(stripPrefix(delta.getAddedOrChangedKeysAsStrings(), prefix),
				stripPrefix(delta.getDeletedKeysAsStrings(), prefix));
	}

	/** Strips the prefix from all keys. */
	private static Collection<StorageKey> stripPrefix(List<String> keys, String prefix) {
		return CollectionUtils.map(keys, key -> new StorageKey(StringUtils.stripPrefix(key, prefix)));
	}

	private void createIndexes(SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem, CommitDescriptor plainWriteCommit,
			ParentedCommitDescriptor artificialWriteCommit) throws StorageException {
		// Every read index below is opened as of the plain write commit's timestamp on its branch.
		HistoryAccessOption historyAccess = HistoryAccessOption.readTimestamp(plainWriteCommit.getBranchName(),
				plainWriteCommit.getTimestamp());
		// contentIndex and pathCorrector must be set before createReportIntegrator, which receives
		// both.
		contentIndex = projectStorageSystem.openProjectIndex(TokenElementIndex.class, "content",
				historyAccess);
		SimulinkModelInfoIndex simulinkModelInfoIndex = projectStorageSystem
				.openProjectIndex(SimulinkModelInfoIndex.class, historyAccess);
		findingLocationAdjuster = new FindingLocationAdjuster(simulinkModelInfoIndex);
		metricsDirectoryIndex = projectStorageSystem.openProjectIndex(MetricDirectoryIndex.class,
				"metrics-dir", historyAccess);
		IMatchingPathsLookup matchingPathsLookup = projectStorageSystem
				.openProjectIndex(PathLookupIndex.class, historyAccess)
				.createPreloadedLookup(true);
		IMatchingPathsLookup testMatchingPathsLookup = projectStorageSystem
				.openProjectIndex(TestPathLookupIndex.class, historyAccess)
				.createPreloadedLookup(false);
		// The corrector gets the whole set of content keys up front, together with the preloaded
		// path lookup.
		pathCorrector = new PathCorrector(matchingPathsLookup, contentIndex.getAllKeys());
		reportIntegrator = createReportIntegrator(projectStorageSystem, globalStorageSystem, historyAccess,
				matchingPathsLookup, testMatchingPathsLookup);
		// sessionIndex is already open from execute; the integrator shares it and the path
		// corrector.
		testWiseCoverageIntegrator = new TestWiseToLineCoverageIntegrator(sessionIndex, pathCorrector);
		createResultIndex(projectStorageSystem, artificialWriteCommit);
	}

	private ReportIntegrator createReportIntegrator(SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem, HistoryAccessOption historyAccess,
			IMatchingPathsLookup matchingPathsLookup, IMatchingPathsLookup testMatchingPathsLookup) throws StorageException {
		BinaryElementIndex binaryElementIndex = projectStorageSystem.openProjectIndex(BinaryElementIndex.class,
				historyAccess);
		TypeIndex typeIndex = projectStorageSystem.openProjectIndex(TypeIndex.class, historyAccess);
		ExternalFindingsGroupDescriptionIndex externalFindingsGroupDescriptionIndex = globalStorageSystem.openGlobalIndex(
				ExternalFindingsGroupDescriptionIndex.class);
		return new ReportIntegrator(sessionIndex, matchingPathsLookup, testMatchingPathsLookup, typeIndex,
				externalFindingsGroupDescriptionIndex, contentIndex, binaryElementIndex, pathCorrector);
	}

	private void createResultIndex(SchemaAwareStorageSystem projectStorageSystem,
			ParentedCommitDescriptor artificialWriteCommit) throws StorageException {
		// The decorator is active only while the result index is opened, so only its store is
		// wrapped; the lambda stores the wrapper in resultRecorder for later delta retrieval.
		projectStorageSystem.getSchema().setDecorator((delegate) -> {
			resultRecorder = new RecordingStore(delegate);
			return resultRecorder;
		});
		// Reads the head and writes at the artificial commit's timestamp; when that commit has a
		// first parent, it is set as the explicit parent for history access.
		HistoryAccessOption historyAccess = HistoryAccessOption.readHeadWriteTimestamp(
				artificialWriteCommit.getBranchName(),
				artificialWriteCommit.getTimestamp());
		CommitDescriptor parentCommit = artificialWriteCommit.getFirstParentCommit();
		if (parentCommit != null) {
			historyAccess.setExplicitParentCommit(parentCommit.getBranchName(), parentCommit.getTimestamp());
		}
		resultIndex = projectStorageSystem.openProjectIndex(
				ExternalAnalysisResultIndex.class,
				historyAccess);
		// Reset so indexes opened later on this storage system are not wrapped in a recorder.
		projectStorageSystem.getSchema().setDecorator(null);
	}

	@Override
	public boolean canCauseSchedulingConflicts() {
		return false;
	}

	@Override
	public Set<String> getCrossCommitBlockingWriteStores() {
		// Writes to the results store block across commits.
		return CollectionUtils.asHashSet("external-analysis-results");
	}

	/**
	 * Returns the session for the scheduling commit to process and asserts that
	 * it has been committed.
	 */
	private ExternalAnalysisSessionInfo getSession() throws StorageException {
		CommitDescriptor schedulingCommit = jobDescriptor.getSchedulingCommit();
		String sessionId = sessionIndex.getSessionIdByCommit(schedulingCommit);
		// Both a missing session ID and a missing session fail with assertion errors rather than
		// returning null.
		CCSMAssert.isNotNull(sessionId, "Could not find session ID for commit " + schedulingCommit);
		ExternalAnalysisSessionInfo session = sessionIndex.getSessionInfo(sessionId)
				.orElseThrow(() -> new AssertionError("Could not find session for id " + sessionId));
		CCSMAssert.isTrue(!session.isOpen(), "Session " + sessionId + " not committed!");
		return session;
	}

	private void importForPaths(ExternalAnalysisSessionInfo session, List<String> uniformPaths,
			CommitDescriptor writeCommit, ExternalAnalysisReportArchiveIndex reportArchiveIndex,
			long maxReportArchiveIndexSize) throws StorageException {
		// Each ImportInfoPath keeps both the uploaded (original) path and the corrected path.
		Set<ImportInfoPath> paths = pathCorrector.correctPaths(uniformPaths);

		List<ExternalAnalysisImportInfos> newImportInfos = reportIntegrator.processReports(paths, session, writeCommit,
				reportArchiveIndex, maxReportArchiveIndexSize);

		// Conversion runs before this batch's results are built; results are read back from the
		// session index by original path rather than taken from newImportInfos.
		testWiseCoverageIntegrator.convertTestWiseCoverageToLineCoverage(newImportInfos);
		createAndStoreExternalAnalysisResultsForPaths(session, paths);
	}

	private void createAndStoreExternalAnalysisResultsForPaths(ExternalAnalysisSessionInfo session,
			Set<ImportInfoPath> paths) throws StorageException {
		// Import infos are looked up by original path, while content is looked up by corrected
		// path.
		Map<String, ExternalAnalysisImportInfos> importInfosByOriginalPath = sessionIndex.getImportInfos(session,
				CollectionUtils.map(paths, ImportInfoPath::getOriginalPath));
		List<TokenElementInfo> contentElements = contentIndex
				.getValues(CollectionUtils.map(paths, ImportInfoPath::getCorrectedPath));

		@SuppressWarnings("unchecked")
		PairList<String, ExternalAnalysisResults> resultValues = new PairList<>();
		// Paths and content elements are paired by position; a path without content pairs with
		// null, which createFileResult skips.
		CollectionUtils
				.forEachWithException(paths, contentElements, (path, contentElement) -> {
					ExternalAnalysisImportInfos importInfos = importInfosByOriginalPath.get(path.getOriginalPath());
					CCSMAssert.isNotNull(importInfos, "No import info found for " + path.getCorrectedPath());

					ExternalAnalysisResults results = createExternalAnalysisResult(path.getCorrectedPath(), importInfos,
							contentElement);
					// Paths whose results are all empty get no entry.
					if (!results.isEmpty()) {
						resultValues
								.add(path.getCorrectedPath(), results);
					}
				});
		// All results of the batch are written under the session's partition in one call.
		resultIndex.setAnalysisResults(session.getPartition(),
				resultValues);
	}

	private ExternalAnalysisResults createExternalAnalysisResult(String uniformPath,
			ExternalAnalysisImportInfos importInfos, TokenElementInfo contentElement) throws StorageException {
		ExternalAnalysisResults results = new ExternalAnalysisResults();
		// Each import info adds at most one result; skipped ones contribute nothing.
		for (ExternalAnalysisImportInfo<?> importInfo : importInfos) {
			createExternalAnalysisResult(uniformPath, importInfo, contentElement).ifPresent(results::addResult);
		}
		// Line coverage results of the same file, for example from several reports, are merged
		// into one via mergeCoverage.
		results.mergeResultsOfType(ExternalAnalysisResultLineCoverage.class,
				ExternalAnalysisResultLineCoverage::mergeCoverage);
		return results;
	}

	private Optional<ExternalAnalysisResult<?>> createExternalAnalysisResult(String uniformPath,
			ExternalAnalysisImportInfo<?> importInfo, TokenElementInfo contentElement) throws StorageException {
		// Metric schema changes, test executions, and process or test artifact paths are not tied
		// to file content, so they are created without content lookup or adjustment.
		if (importInfo instanceof ExternalAnalysisImportInfoMetricSchemaChange
				|| importInfo instanceof ExternalAnalysisImportInfoTestExecution
				|| ExternalProcessStepInfo.isProcessArtifactPath(uniformPath)
				|| TestArtifactUtils.isTestArtifact(uniformPath)) {
			return Optional.of(importInfo.createAnalysisResult());
		} else if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			// Architecture artifacts must already have a metrics directory entry; otherwise the
			// result is dropped with an error log.
			if (metricsDirectoryIndex.getValue(uniformPath) == null) {
				LOGGER
						.error("Cannot add metrics to a path that does not exist: " + uniformPath);
				return Optional.empty();
			}
			return Optional.of(importInfo.createAnalysisResult());
		} else {
			return createFileResult(uniformPath, contentElement, importInfo);
		}
	}

	private Optional<ExternalAnalysisResult<?>> createFileResult(String uniformPath,
			TokenElementInfo contentInfo, ExternalAnalysisImportInfo<?> importInfo)
			throws StorageException {
		// A path absent from the content index yields no result, only a warning.
		if (contentInfo == null) {
			LOGGER.warn("Obtained external results for a file that is not in the index: " + uniformPath);
			return Optional.empty();
		}
		// Process metrics on a non-process path are logged but still turned into a result below.
		if (importInfo instanceof ExternalAnalysisImportInfoProcessStepInfo) {
			LOGGER.error("Non-process path " + uniformPath + " contained process metrics!");
		}
		try {
			// Findings locations go through the Simulink-aware adjuster, and dependency locations
			// get missing offsets filled in from the file content.
			return Optional.of(importInfo.createAdjustedAnalysisResult(contentInfo, uniformPath,
					findingLocationAdjuster::createFindingsAdjuster,
					IntegrateImportedAnalysisResultsTrigger::createDependencyAdjuster));
		} catch (SolmeRioException e) {
			// Assumes every SolmeRioException thrown here is a StorageException. Any other subtype
			// causes a ClassCastException.
			throw (StorageException) e;
		}
	}

	/**
	 * Fills in missing offsets of the dependency locations based on the given
	 * content.
	 */
	private static void fillInMissingOffsets(String content, ExternalDependencyInfo dependencyInfo) {
		// One converter is built per call and shared by every dependency and location.
		LineOffsetConverter lineOffsetConverter = new LineOffsetConverter(content);
		List<ExternalDependencyInfo.Dependency> dependencies = dependencyInfo.getDependencies();
		for (ExternalDependencyInfo.Dependency dependency : dependencies) {
			// The live list is copied, cleared and refilled, so each location is replaced by its
			// filled-in version in the original order.
			List<TextRegionLocation> locations = new ArrayList<>(dependency.getLocations());
			dependency.getLocations().clear();
			for (TextRegionLocation location : locations) {
				dependency.getLocations().add(IndexFindingUtils.fillInMissingOffsets(location, lineOffsetConverter,
						content));
			}
		}
	}

	/**
	 * Creates a dependency adjuster that fills in missing text offsets.
	 */
	public static ExternalAnalysisImportInfo.IDependencyAdjuster createDependencyAdjuster(String importedContent) {
		// The returned adjuster changes the given info in place and returns the same object.
		return dependencyInfo -> {
			fillInMissingOffsets(importedContent, dependencyInfo);
			return dependencyInfo;
		};
	}

	@Override
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.EXPENSIVE;
	}

	@Override
	public Set<String> getReadOnlyPreviousStores() {
		// Adds to the base set the stores read as of the write commit by the indexes opened in
		// createIndexes.
		return CollectionUtils.unionSet(super.getReadOnlyPreviousStores(), Arrays.asList(
				"content", "binary-content",
				"simulink-model-info",
				"path-lookup",
				"types",
				"metrics-dir"));
	}

	@Override
	public Set<String> getWriteStores() {
		// Besides the results store, the session store is written when the processed session is
		// deleted.
		return CollectionUtils.unionSet(super.getWriteStores(), Arrays.asList(
				"external-analysis-results",
				"external-analysis-session"));
	}
}
