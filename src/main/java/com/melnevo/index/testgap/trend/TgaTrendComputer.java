package com.melnevo.index.testgap.trend;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.query.CoverageSourceParameterBase;
import com.melnevo.index.testgap.query.ITgaRequest;
import com.melnevo.index.testgap.query.TgaFileListRequest;
import com.melnevo.index.testgap.query.TgaPathRequest;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceQueryOptions;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;

/** Computes trend for TGA. See {@link TgaTrendComputer#processTgaTrendRequest}. */
public class TgaTrendComputer {

	private static final Logger LOGGER = LogManager.getLogger();

	private final IMelnevoServiceInfo serviceInfo;

	public TgaTrendComputer(IMelnevoServiceInfo serviceInfo) {
		this.serviceInfo = serviceInfo;
	}

	/** A single entry in the resulting trend. */
	public record TgaTrendEntry(long timestamp, Map<ETestGapState, Integer> counts) {

	}

	/** Computes the trend for the given parameters. Fetches all relevant commits between which
	 * we need to calculate trend data, uses assessment results from the cache, updates the cache
	 * depending on commit contents and rebuilds TGA information for committed files.
	 */
	public List<TgaTrendEntry> processTgaTrendRequest(TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
													  TgaRequestQueryOptions tgaRequestParameters,
													  CoverageSourceParameterBase coverageSourceParameters)
			throws StorageException {

		// The log file index is opened without an access timestamp so that the changed files of
		// every commit in the range can be looked up, not only those visible at one point in time.
		RepositoryLogFileIndex logFileIndex = serviceInfo.getProjectStorageSystem().openProjectIndex(
				RepositoryLogFileIndex.class, null);

		// We need the newly covered methods index without an access timestamp, because we need the newly covered method updates
		// for each commit individually.
		NewlyCoveredMethodsIndex newlyCoveredMethodsIndex = serviceInfo.getProjectStorageSystem().openProjectIndex(
				NewlyCoveredMethodsIndex.class, null);

		// The root request fixes the index access commit, the baseline timestamp, the partitions
		// and the path prefix that every later step reads.
		TgaPathRequest request = TgaPathRequest.createRequest(coverageSourceParameters, timeIntervalParameters,
				tgaRequestParameters, serviceInfo);
		String sourcePathPrefix = request.getPathPrefix();
		TgaTrendDataCache trendDataCache = new TgaTrendDataCache();

		IArchitectureTgaTrendAdjuster architectureAdjuster = new NoOpArchitectureTgaTrendAdjuster();
		// For architecture paths the adjuster must be built before the prefix is cleared, because
		// it still needs the architecture path to map files.
		if (request.isArchitecturePathRequest()) {
			architectureAdjuster = handleArchitectureRequest(sourcePathPrefix, trendDataCache, request);
			// Files are aggregated below the architecture, they are technically not present below the source-path
			sourcePathPrefix = "";
		}
		// The calculator receives the possibly emptied prefix, so for architecture requests it
		// returns touched files and covered methods of the whole project and the adjuster narrows
		// them down.
		TouchedFilesCalculator touchedFilesCalculator =
				new TouchedFilesCalculator(newlyCoveredMethodsIndex, logFileIndex, request.getPartitions(),
						sourcePathPrefix);

		return gatherAllRelevantCommitsAndBuildTrend(coverageSourceParameters, timeIntervalParameters,
				tgaRequestParameters, trendDataCache, touchedFilesCalculator, architectureAdjuster, request);
	}

	/** Collects the information needed for architectures. The architecture mapping index is read at the
	 * index access commit of the request. */
	private IArchitectureTgaTrendAdjuster handleArchitectureRequest(String sourcePathPrefix,
																	TgaTrendDataCache trendDataCache,
																	TgaPathRequest rootRequest)
			throws StorageException {
		CommitDescriptor indexAccessCommit = rootRequest.getIndexAccessCommit();
		HistoryAccessOption readAccess = HistoryAccessOption.readTimestamp(indexAccessCommit.getBranchName(),
				indexAccessCommit.getTimestamp());
		MetricsToArchitectureMetricsMappingIndex architectureMappingIndex =
				serviceInfo.getProjectStorageSystem().openProjectIndex(
						MetricsToArchitectureMetricsMappingIndex.class, readAccess);

		return new ArchitectureTgaTrendAdjuster(sourcePathPrefix, architectureMappingIndex, trendDataCache);
	}

	/**
	 * Builds the trend for a given trend request. For this, we maintain caches for files and methods.
	 */
	private List<TgaTrendEntry> gatherAllRelevantCommitsAndBuildTrend(
			CoverageSourceParameterBase coverageParameters, TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
			TgaRequestQueryOptions tgaRequestParameters, TgaTrendDataCache trendDataCache,
			TouchedFilesCalculator touchedFilesCalculator, IArchitectureTgaTrendAdjuster architectureAdjuster,
			TgaPathRequest rootRequest)
			throws StorageException {
		// The trend ends at the request's commit; a HEAD request is extended to the current time
		// below.
		long endTimestamp = rootRequest.getIndexAccessCommit().getTimestamp();
		String branchName = rootRequest.getIndexAccessCommit().getBranchName();

		// For the HEAD commit, the trend ends at the current time.
		if (rootRequest.getIndexAccessCommit().isHeadCommit()) {
			endTimestamp = DateTimeUtils.millisNow();
		}

		// Commits are read from the baseline up to the end timestamp, oldest first, so the cache
		// can be replayed in order.
		PairList<ParentedCommitDescriptor, RepositoryLogEntry> commitsWithLogEntries =
				getCommitsWithLogEntries(rootRequest.getBaselineTimestamp(), endTimestamp, branchName);

		return buildTrend(commitsWithLogEntries, endTimestamp, coverageParameters, timeIntervalParameters,
				tgaRequestParameters, trendDataCache, touchedFilesCalculator, architectureAdjuster, rootRequest);
	}

	/**
	 * Calculates all relevant commits with the given repository log entries.
	 */
	private PairList<ParentedCommitDescriptor, RepositoryLogEntry> getCommitsWithLogEntries(long baselineTimestamp,
																							long endTimestamp,
																							String branchName)
			throws StorageException {
		CommitDescriptorIndex commitDescriptorIndex = serviceInfo.getProjectStorageSystem().openProjectIndex(
				CommitDescriptorIndex.class, null);

		// Find the latest commit at or before the end timestamp.
		Optional<CommitDescriptor> firstCommitResult =
				commitDescriptorIndex.getFirstActualCommitBeforeOrAt(
						new CommitDescriptor(branchName, endTimestamp), 0L);
		// With no commit at or before the end, there is nothing to replay; buildTrend then still
		// emits the baseline and end entries.
		if (firstCommitResult.isEmpty()) {
			return PairList.emptyPairList();
		}

		// We need to process multiple commits, so get the entire history. We are interested in a side-effect only
		// (namely obtaining a PairList<ParentedCommitDescriptor, RepositoryLogEntry>), but since the CommitDescriptors
		// belonging to the RepositoryLogEntries are of the type CommitDescriptor we can't easily use them.
		// Thus, we use the history of CommitDescriptors as an intermediary first, obtain the RepositoryLogEntries from
		// that.
		List<CommitDescriptor> history =
				commitDescriptorIndex.getCommitHistoryWithFirstParentCommits(
						firstCommitResult.get(), baselineTimestamp);

		// We need the log entries with the oldest commit first to compute the trend correctly. By default, we get
		// them with the youngest commit first. Thus, we reverse the history.
		history = CollectionUtils.reverse(history);

		RepositoryLogIndex logIndex =
				serviceInfo.getProjectStorageSystem().openProjectIndex(RepositoryLogIndex.class, null);
		// The entries line up with history by index, which is why a missing entry can be reported
		// with history.get(i).
		List<RepositoryLogEntry> logEntries = logIndex.getEntries(history);

		// Note that history and logEntries are per index i guaranteed to refer to the same commit. It's unfortunate
		// that we currently have to keep both versions (CommitDescriptor and RepositoryLogEntry) of the same information,
		// because CommitDescriptor is a subset of ParentedCommitDescriptor and RepositoryLogEntry is a superset thereof,
		// but this is how it currently is defined.
		PairList<ParentedCommitDescriptor, RepositoryLogEntry> commitsWithLogEntries = new PairList<>();
		for (int i = 0; i < logEntries.size(); i++) {
			RepositoryLogEntry logEntry = logEntries.get(i);
			// Commits without a log entry are logged and skipped, so the trend simply has no point
			// for them instead of failing.
			if (logEntry == null || logEntry.getCommit() == null) {
				LOGGER.error("Did not find log entry for commit: " + history.get(i));
			} else {
				CommitDescriptor commit = logEntry.getCommit();

				// The parented descriptor is needed later to tell whether a commit is a merge
				// commit.
				commitsWithLogEntries.add(commitDescriptorIndex.getCommit(commit), logEntry);
			}
		}
		return commitsWithLogEntries;
	}

	/**
	 * Builds the trend for a given list of commits.
	 */
	private List<TgaTrendEntry> buildTrend(
			PairList<ParentedCommitDescriptor, RepositoryLogEntry> commitsWithLogEntries,
			long endTimestamp, CoverageSourceParameterBase coverageParameters,
			TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
			TgaRequestQueryOptions tgaRequestParameters, TgaTrendDataCache trendDataCache,
			TouchedFilesCalculator touchedFilesCalculator, IArchitectureTgaTrendAdjuster architectureAdjuster,
			TgaPathRequest rootRequest)
			throws StorageException {
		// Falls back to the request's branch when no commit was found.
		String branchName = rootRequest.getIndexAccessCommit().getBranchName();
		if (!commitsWithLogEntries.isEmpty()) {
			// The origin commits all have the same branch name, so we grab the branch name from the first entry.
			branchName = commitsWithLogEntries.getFirst(0).getBranchName();
		}
		CommitDescriptor baselineCommit = new CommitDescriptor(branchName, rootRequest.getBaselineTimestamp());
		TgaPathRequest baselineRequest =
				TgaPathRequest.createRequest(baselineCommit, coverageParameters, timeIntervalParameters,
						tgaRequestParameters, serviceInfo);

		// The baseline is assessed in full once; every later point is derived from it by applying
		// per-commit deltas to the cache.
		AssessedTgaData baselineData = baselineRequest.fetchAndAssessData();
		trendDataCache.addData(baselineData);

		List<TgaTrendEntry> trend = new ArrayList<>();
		// The first entry always sits at the baseline timestamp, so the trend has at least two
		// points when no commit follows it, or one more point than commits otherwise.
		addTrendEntry(trend, rootRequest.getBaselineTimestamp(), trendDataCache, rootRequest);
		for (var commitWithLogEntry : commitsWithLogEntries) {
			// The cache must be updated before the entry is added, since the entry is a snapshot
			// of the cache's current counts.
			updateCacheWithCommitDelta(commitWithLogEntry, coverageParameters, timeIntervalParameters,
					trendDataCache, touchedFilesCalculator, architectureAdjuster, rootRequest);
			addTrendEntry(trend, commitWithLogEntry.getFirst().getTimestamp(), trendDataCache, rootRequest);
		}

		// Add an entry for the end timestamp unless the last commit already lies at it.
		if (commitsWithLogEntries.isEmpty() || commitsWithLogEntries.getFirst(
				commitsWithLogEntries.size() - 1).getTimestamp() < endTimestamp) {
			// For example, with a last commit at 1000 and an end of 1500, a final flat point at
			// 1500 is added; at 1500 exactly, none.
			addTrendEntry(trend, endTimestamp, trendDataCache, rootRequest);
		}
		return trend;
	}

	/** Adds an entry to the trend, using the current status of the cache to populate it. */
	private static void addTrendEntry(List<TgaTrendEntry> trend, long timestamp, TgaTrendDataCache trendDataCache,
									  TgaPathRequest rootRequest) {
		// The chosen list fixes both which states appear and their order; states outside it are
		// counted but not reported.
		List<ETestGapState> allStates = ETestGapState.TEST_GAP_TREE_MAP_STATES;
		if (rootRequest.isExecutionOnly()) {
			allStates = ETestGapState.EXECUTION_TREE_MAP_STATES;
		} else if (rootRequest.isChurn()) {
			allStates = ETestGapState.CHURN_TEST_GAP_TREE_MAP_STATES;
		}
		CounterSet<ETestGapState> states = trendDataCache.countStates();
		Map<ETestGapState, Integer> values = new LinkedHashMap<>();
		for (ETestGapState state : allStates) {
			// The counter is live and shared, so its values are copied into a new map here; later
			// updates must not change earlier entries.
			values.put(state, states.getValue(state));
		}
		trend.add(new TgaTrendEntry(timestamp, values));
	}


	/**
	 * For the given commit, recalculates all assessments for changed files and methods.
	 */
	private void updateCacheWithCommitDelta(Pair<ParentedCommitDescriptor, RepositoryLogEntry> commitWithLogEntry,
											CoverageSourceParameterBase coverageParameters,
											TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
											TgaTrendDataCache trendDataCache,
											TouchedFilesCalculator touchedFilesCalculator,
											IArchitectureTgaTrendAdjuster architectureAdjuster,
											TgaPathRequest rootRequest) throws StorageException {
		ParentedCommitDescriptor commit = commitWithLogEntry.getFirst();
		RepositoryLogEntry logEntry = commitWithLogEntry.getSecond();

		boolean isExternalAnalysisCommit = false;
		boolean isCodeCommit = false;
		// Commits without commit types are treated as neither kind, so only merge handling can
		// apply to them.
		if (logEntry.getCommitTypes() != null) {
			isExternalAnalysisCommit = logEntry.getCommitTypes().contains(ECommitType.EXTERNAL_ANALYSIS);
			isCodeCommit = logEntry.getCommitTypes().contains(ECommitType.CODE_COMMIT);
		}
		// Only external analysis commits (coverage commits) and merge commits contain newly covered methods
		if (isExternalAnalysisCommit || commit.isMergeCommit()) {
			Set<MethodLocation> newlyCoveredMethods =
					touchedFilesCalculator.calculateNewlyCoveredMethodsForCommit(commit);
			newlyCoveredMethods = architectureAdjuster.filterTouchedMethodsThatNeedNoUpdate(newlyCoveredMethods);
			ETestGapState coveredState = ETestGapState.TESTED_CHURN;
			if (rootRequest.isExecutionOnly()) {
				coveredState = ETestGapState.EXECUTED;
			}
			trendDataCache.methodsHaveBeenCovered(newlyCoveredMethods, coveredState);
		}

		// With no touched files, the file list request is still issued with an empty list; the
		// architecture adjuster may add files to it.
		List<String> filesThatNeedToBeRecalculated = Collections.emptyList();

		// A commit can be a code and an external analysis commit at the same time, so we do not use else-if.
		if (isCodeCommit) {
			// Code commits can contain changes to methods and thereby change method boundaries or content-hash.
			// The previous assessments are invalid in this case.
			// Thus, these files' assessments need to be recalculated.
			filesThatNeedToBeRecalculated = touchedFilesCalculator.calculateTouchedFilesForCodeCommit(commit);
		}

		filesThatNeedToBeRecalculated =
				architectureAdjuster.adjustFilesThatNeedToBeRecalculated(filesThatNeedToBeRecalculated);
		// Cleanup files that no longer exist in the architecture
		architectureAdjuster.invalidateFilesRemovedFromTheArchitecture();

		// Only the files whose assessments need to be recalculated are included here.
		ITgaRequest request =
				TgaFileListRequest.createRequest(filesThatNeedToBeRecalculated, commit, coverageParameters,
						timeIntervalParameters, serviceInfo);
		AssessedTgaData assessedData = request.createAssessor().assess(request.fetchUnassessedData());

		// Invalidation has to precede adding, otherwise methods whose regions moved would stay in
		// the cache and stay counted.
		trendDataCache.invalidateFiles(filesThatNeedToBeRecalculated);
		trendDataCache.addData(assessedData);
	}
}
