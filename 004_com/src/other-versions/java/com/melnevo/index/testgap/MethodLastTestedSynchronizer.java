package com.melnevo.index.testgap;

import com.google.common.collect.Lists;
import com.melnevo.index.testcoverage.CoverageMetricSynchronizerBase;
import com.melnevo.index.testcoverage.LineCoverageIndex;
import com.melnevo.index.testgap.trend.TestCoverageDeltaIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.element_details.PartOfTestCodeDetail;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.region.RegionSet;
import org.solmerio.lib.commons.region.SimpleRegion;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * The core synchronization step for updating the last tested timestamps of methods based on
 * uploaded coverage.
 */
public class MethodLastTestedSynchronizer {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Parameters of the current run; set at the start of each process call and read by every later
	 * step.
	 */
	private TestInfoProcessorParameters parameters;

	/** Index deltas of coverage metric results. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestCoverageDeltaIndex deltaIndex;

	/** Index of executed methods */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExecutedMethodIndex executedMethodIndex;

	/** The token element index. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;

	/** The coverage index. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private LineCoverageIndex coverageIndex;

	/** Index that stores the resource types for all files. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	public ExtendedResourceTypeIndex resourceTypeIndex;

	/** Delta of the coverage index */
	@DeltaSource(LineCoverageIndex.class)
	private KeyDelta coverageDelta;

	/**
	 * Partitions in which at least one method's lines were covered by the scheduling commit's
	 * coverage.
	 */
	private final Set<String> coveredPartitions = new HashSet<>();
	/**
	 * Non-trivial, non-test methods whose lines were covered; handed to the executed method index
	 * when results are persisted.
	 */
	private final List<AssociatedMethodInfo> executedMethods = new ArrayList<>();
	/**
	 * Last tested commits collected across all batches and written to the new last tested index in
	 * one call at the end.
	 */
	private final PairList<MethodLastTestedIndex.AccessKey, CommitDescriptor> updatedTestInfoData = new PairList<>();
	/**
	 * Methods per partition that are covered now but were not tested since their last change.
	 */
	private final Map<String, List<MethodLocation>> newlyCoveredMethodsByPartition = new HashMap<>();
	private CommitDescriptor schedulingCommit;
	private IProfilingMonitor profilingMonitor;
	/**
	 * Cache of line converters per uniform path, kept for the lifetime of this object so a file's
	 * text is split into lines only once.
	 */
	private final Map<String, LineOffsetConverter> lineOffsetConvertersByPath = new HashMap<>();

	/**
	 * Process {@link #coverageDelta} by updating the {@link MethodLastTestedIndex} and
	 * {@link TestCoverageDeltaIndex} for all methods that are mentioned in the coverage. The old
	 * last tested indexes are read and the new one is written.
	 *
	 * @param schedulingCommit
	 * 		The current scheduling commit.
	 * @param parameters
	 * 		{@link TestInfoProcessorParameters}.
	 * @param profilingMonitor
	 * 		The {@link IProfilingMonitor} used to profile the single steps.
	 */
	public void process(CommitDescriptor schedulingCommit, TestInfoProcessorParameters parameters,
						IProfilingMonitor profilingMonitor) throws StorageException {

		// Stored in fields because the per-file helpers read them instead of taking them as
		// arguments.
		this.schedulingCommit = schedulingCommit;
		this.parameters = parameters;
		this.profilingMonitor = profilingMonitor;

		// Runs before the early return below, so deletions are handled even when no coverage was
		// added or changed.
		updateDeletedEntries();

		List<PartitionAndPath> changedCoverageInfoKeys = PartitionIndexBase.getPartitionAndPaths(coverageDelta.getAddedOrChangedKeysAsStrings());
		// With nothing added or changed, nothing is persisted at all, not even the newly covered
		// methods.
		if (changedCoverageInfoKeys.isEmpty()) {
			return;
		}

		// Sorting by path before cutting into batches keeps the keys of one file in the same or
		// adjacent batches.
		changedCoverageInfoKeys.sort(Comparator.comparing(PartitionAndPath::getUniformPath));

		// The coverage data is not processed all at once, but in batches.
		for (List<PartitionAndPath> changedCoverageInfoKeysBatch : Lists.partition(changedCoverageInfoKeys,
				500)) {
			// Batches of 500 keys bound how much coverage, method and content data is held in
			// memory at once.
			processBatch(schedulingCommit, parameters, changedCoverageInfoKeysBatch);
		}

		profilingMonitor.startProfiling("persisting results");
		persistResults();
		profilingMonitor.stopProfiling("persisting results");
	}

	private void processBatch(CommitDescriptor schedulingCommit, TestInfoProcessorParameters parameters,
							  List<PartitionAndPath> changedCoverageInfoKeysBatch) throws StorageException {
		profilingMonitor.startProfiling("Obtaining data for batch");

		// Obtain all coverage infos now for more performant access later on
		Map<PartitionAndPath, LineCoverageInfo> coverageInfosByPartitionAndPath =
				coverageIndex.getCoverageInfos(changedCoverageInfoKeysBatch);

		// Only coverage whose timestamp equals the scheduling commit's belongs to this commit;
		// older entries touched by the delta are ignored.
		List<Map.Entry<PartitionAndPath, LineCoverageInfo>> relevantEntries =
				CollectionUtils.filter(coverageInfosByPartitionAndPath.entrySet(),
						entry -> entry.getValue().getTimestamp() == schedulingCommit.getTimestamp());

		List<String> uniformPaths =
				CollectionUtils.map(relevantEntries, entry -> entry.getKey().getUniformPath());

		// Fetch the method info containers (without cross annotation info) first so that they may be used to
		// determine the last coverage commits for each method.
		Map<String, MethodInfoContainer> containers =
				parameters.getMethodInfoIndex().getMethodContainersWithoutCrossAnnotationInfoByUniformPath(uniformPaths);

		// Files without a content entry are skipped with a warning in the loop below.
		Map<String, TokenElementInfo> tokenElementInfos = contentIndex.getValuesByKeys(uniformPaths);

		// Retrieve only for methods of files with coverage information in the scheduling commit
		List<PartitionAndPath> relevantPartitionsAndPaths = CollectionUtils.map(relevantEntries, Map.Entry::getKey);
		// Keyed by partition and method location; holds the newest commit found in any old last
		// tested index.
		Map<Pair<String, MethodLocation>, CommitDescriptor> lastCoverageCommits =
				getLastCoverageCommits(relevantPartitionsAndPaths, containers);

		Set<String> testCodePaths = getTestCodePathsInDelta(tokenElementInfos.values());

		profilingMonitor.stopProfiling("Obtaining data for batch");

		for (Map.Entry<PartitionAndPath, LineCoverageInfo> entry : relevantEntries) {
			String uniformPath = entry.getKey().getUniformPath();
			MethodInfoContainer container = containers.get(uniformPath);
			TokenElementInfo tokenElementInfo = tokenElementInfos.get(uniformPath);
			// Files without method info have no methods to attribute coverage to, so they are
			// skipped silently.
			if (container == null) {
				continue;
			}

			if (tokenElementInfo == null) {
				LOGGER.warn("The file '" + uniformPath + "' for which coverage was uploaded does not" +
						" exist. Skipping.");
				continue;
			}

			profilingMonitor.startProfiling("Processing coverage for file");
			processCoverageForFile(entry.getKey().getPartition(), uniformPath, container, entry.getValue(),
					tokenElementInfo, lastCoverageCommits, testCodePaths.contains(uniformPath));
			profilingMonitor.stopProfiling("Processing coverage for file");
		}
	}

	/** Look at all the {@link TokenElementInfo}'s in the delta and check which of them are test code. */
	private static Set<String> getTestCodePathsInDelta(Collection<TokenElementInfo> tokenElements) {
		Set<String> testCodePaths = new HashSet<>();
		for (TokenElementInfo tokenElement : tokenElements) {
			if (tokenElement.getFirstDetailOfType(PartOfTestCodeDetail.class)
					.isPresent()) {
				testCodePaths.add(tokenElement.getUniformPath());
			}
		}

		return testCodePaths;
	}

	/**
	 * If {@link #coverageDelta} includes deleted entries, we might need to update the new last tested
	 * index of the {@link #parameters}.
	 */
	private void updateDeletedEntries() throws StorageException {
		// Every path out of this method has to stop the profiling section it starts here.
		profilingMonitor.startProfiling("updating deleted entries");

		List<PartitionAndPath> deletedKeys = PartitionIndexBase.getPartitionAndPaths(coverageDelta.getDeletedKeysAsStrings());
		if (deletedKeys.isEmpty()) {
			profilingMonitor.stopProfiling("updating deleted entries");
			return;
		}

		deletedKeys.sort(Comparator.comparing(PartitionAndPath::getUniformPath));

		for (List<PartitionAndPath> deletedKeyBatch : Lists.partition(deletedKeys, 500)) {
			List<String> uniformPaths = CollectionUtils.map(deletedKeyBatch, PartitionAndPath::getUniformPath);
			// This container is fetched without annotation information, since a deleted coverage key
			// may not have any annotation information.
			Map<String, MethodInfoContainer> containers =
					parameters.getMethodInfoIndex().getMethodContainersWithoutCrossAnnotationInfoByUniformPath(uniformPaths);

			Map<Pair<String, MethodLocation>, CommitDescriptor> lastCoverageCommits =
					getLastCoverageCommits(deletedKeyBatch, containers);

			PairList<MethodLastTestedIndex.AccessKey, CommitDescriptor> updatedEntries = new PairList<>();
			for (Map.Entry<Pair<String, MethodLocation>, CommitDescriptor> entry : lastCoverageCommits.entrySet()) {
				Pair<String, MethodLocation> key = entry.getKey();
				MethodLocation methodId = key.getSecond();
				updatedEntries.add(new MethodLastTestedIndex.AccessKey(key.getFirst(), methodId.getUniformPath(),
								methodId.getRegion()),
						entry.getValue());
			}
			// Deleted coverage is rewritten with the newest commit from the old indexes and a
			// timestamp of 0, so those methods keep their last known tested commit.
			parameters.getNewLastTestedIndex().setLastTestedTimestamps(updatedEntries, 0L);
		}

		profilingMonitor.stopProfiling("updating deleted entries");
	}

	/**
	 * Finds the most recent coverage commit for each method in all partitions over all old last tested
	 * indexes provided by {@link #parameters}.
	 */
	private Map<Pair<String, MethodLocation>, CommitDescriptor> getLastCoverageCommits(
			List<PartitionAndPath> relevantPartitionsAndPaths, Map<String, MethodInfoContainer> containers)
			throws StorageException {

		// Each partition appears once, even if several paths of the batch share it.
		List<String> partitions = CollectionUtils.mapDistinct(relevantPartitionsAndPaths, PartitionAndPath::getPartition);

		Set<MethodLocation> uniformPathsAndRegions =
				buildRelevantPathsAndRegionsList(relevantPartitionsAndPaths, containers);

		Map<Pair<String, MethodLocation>, CommitDescriptor> lastCoverageCommits = new HashMap<>();

		// Every old index is queried, each with its own partition update map, and the results are
		// merged into one map.
		for (int i = 0;
			 i < parameters.getOldLastTestedIndexes()
					 .size(); i++) {
			MethodLastTestedIndex oldTestInfoIndex = parameters.getOldLastTestedIndexes().get(i);
			List<AssociatedMethodTestInfo> lastChangeTimestampsInIndex =
					oldTestInfoIndex.getTestInfosForPartitionsAndPathsAndMethodLocations(partitions,
							uniformPathsAndRegions,
							parameters
							.getOldPartitionToLastUpdateMap(i));
			for (AssociatedMethodTestInfo lastChange : lastChangeTimestampsInIndex) {
				MethodLocation methodId =
						new MethodLocation(lastChange.getUniformPath(), lastChange.getAssociatedRegion());
				Pair<String, MethodLocation> key =
						new Pair<>(lastChange.getPartition(), methodId);
				// Where several old indexes know the same method, the later commit wins.
				lastCoverageCommits.merge(key, lastChange.getCommit(), CommitDescriptor::max);
			}
		}

		return lastCoverageCommits;
	}

	/**
	 * Collects the location of every known method in the given files; paths without a container
	 * add nothing.
	 */
	private static Set<MethodLocation> buildRelevantPathsAndRegionsList(
			List<PartitionAndPath> relevantPartitionsAndPaths,
			Map<String, MethodInfoContainer> containers) {
		Set<MethodLocation> uniformPathsAndRegions = new HashSet<>();
		for (PartitionAndPath relevantPartitionsAndPath : relevantPartitionsAndPaths) {
			String uniformPath = relevantPartitionsAndPath.getUniformPath();
			MethodInfoContainer container = containers.get(uniformPath);
			if (container == null) {
				continue;
			}

			for (Map.Entry<OffsetBasedRegion, MethodInfo> entry : container.entrySet()) {
				uniformPathsAndRegions.add(new MethodLocation(uniformPath, entry.getKey()));
			}
		}
		return uniformPathsAndRegions;
	}

	private LineOffsetConverter getOrCreateRawLineOffsetConverter(TokenElementInfo tokenElementInfo) {
		// Cached by uniform path only, so the same path in two partitions reuses the first file's
		// text.
		return lineOffsetConvertersByPath.computeIfAbsent(tokenElementInfo.getUniformPath(),
				(key) -> new LineOffsetConverter(tokenElementInfo.getText()));
	}

	/** Processes the given coverage data for a given file. */
	private void processCoverageForFile(String partition, String uniformPath,
										MethodInfoContainer container,
										LineCoverageInfo coverageInfo, TokenElementInfo tokenElementInfo,
										Map<Pair<String, MethodLocation>, CommitDescriptor> lastTestedTimestamps,
										boolean pathIsTestCode) {
		// Turns true for any covered method, trivial and test code ones included, so those still
		// mark their partition as covered.
		boolean coveredAtLeastOneMethod = false;

		// We need this token element info to compute the code regions of the methods so we can
		// check which of the lines with coverage info belong to methods.
		LineOffsetConverter rawLineOffsetConverter = getOrCreateRawLineOffsetConverter(tokenElementInfo);
		// Do not consider code in the coverage data that has not been built
		correctLineCoverage(coverageInfo, tokenElementInfo);

		// Assumes the covered lines come back in ascending order.
		RegionSet coveredLines = RegionSet.fromSortedPositionList(coverageInfo.getCoveredLines());

		for (Map.Entry<OffsetBasedRegion, MethodInfo> entry : container.entrySet()) {
			OffsetBasedRegion region = entry.getKey();
			LineBasedRegion lineBasedRegion = getUnfilteredLineRegion(rawLineOffsetConverter, region);
			// A method counts as covered when any one of its lines is covered, even if only the
			// first line of its region is.
			if (!coveredLines.containsAny(lineBasedRegion)) {
				// Even if this method has no coverage information in this commit we
				// keep the last known timestamp
				Optional<CommitDescriptor> lastTestCommit =
						getLastTestCommit(partition, uniformPath, lastTestedTimestamps, region);
				// Methods without coverage carry their old commit forward; methods never tested
				// before get no entry.
				lastTestCommit.ifPresent(
						commitDescriptor -> addUpdatedTestInfoData(partition, uniformPath, region, commitDescriptor));
				continue;
			}
			MethodInfo methodInfo = entry.getValue();
			// Trivial and test code methods are not recorded as tested at this commit, but still
			// count toward the partition's coverage.
			if (!methodInfo.isTrivial() && !pathIsTestCode) {
				// Only non-trivial methods outside of test code are marked as executed.
				executedMethods.add(
						new AssociatedMethodInfo(uniformPath, region, methodInfo));
				addUpdatedTestInfoData(partition, uniformPath, region, schedulingCommit);
				updateNewlyCoveredMethods(partition, uniformPath, lastTestedTimestamps, entry, region);
			}
			coveredAtLeastOneMethod = true;
		}
		if (coveredAtLeastOneMethod) {
			coveredPartitions.add(partition);
		}
	}

	private static Optional<CommitDescriptor> getLastTestCommit(String partition, String uniformPath,
																Map<Pair<String, MethodLocation>, CommitDescriptor> lastTestedTimestamps,
																OffsetBasedRegion region) {
		return Optional.ofNullable(lastTestedTimestamps.get(new Pair<>(partition,
				new MethodLocation(uniformPath, region))));
	}

	private void addUpdatedTestInfoData(String partition, String uniformPath, OffsetBasedRegion region,
										CommitDescriptor testCommit) {
		updatedTestInfoData.add(new MethodLastTestedIndex.AccessKey(partition, uniformPath, region), testCommit);
	}

	/**
	 * Corrects the line coverage to not contain any excluded code. See
	 * {@link CoverageMetricSynchronizerBase#correctLineCoverage(TokenElementInfo, LineCoverageInfo, List, boolean)}
	 * for further information.
	 */
	private static void correctLineCoverage(LineCoverageInfo coverageInfo, TokenElementInfo tokenElementInfo) {
		CoverageMetricSynchronizerBase.correctLineCoverage(tokenElementInfo, coverageInfo,
				tokenElementInfo.getShallowEntitiesWithPreprocessorTokens(), true);
	}

	/**
	 * Update the {@link #newlyCoveredMethodsByPartition} to include the given method if it is
	 * newly covered.
	 */
	private void updateNewlyCoveredMethods(String partition, String uniformPath,
										   Map<Pair<String, MethodLocation>, CommitDescriptor> lastTestedTimestamps,
										   Map.Entry<OffsetBasedRegion, MethodInfo> entry,
										   OffsetBasedRegion region) {
		if (isNewlyCovered(partition, uniformPath, region, entry.getValue(), lastTestedTimestamps)) {
			// Starts a list the first time a partition gets a newly covered method.
			newlyCoveredMethodsByPartition.putIfAbsent(partition, new ArrayList<>());
			newlyCoveredMethodsByPartition.get(partition).add(new MethodLocation(uniformPath, region));
		}
	}

	/**
	 * Given a {@link SimpleRegion}, returns the smallest {@link LineBasedRegion} covering the
	 * raw (i.e. with comments and annotations) code of that region.
	 */
	private static LineBasedRegion getUnfilteredLineRegion(LineOffsetConverter rawLineOffsetConverter,
														   SimpleRegion unfilteredRegion) {
		// Both ends are turned into lines of the raw text, comments and annotations included, so a
		// method whose offsets span lines 10 to 14 gives the region 10 to 14.
		int lineStart = rawLineOffsetConverter.getLine(unfilteredRegion.getStart());
		int lineEnd = rawLineOffsetConverter.getLine(unfilteredRegion.getEnd());
		return new LineBasedRegion(lineStart, lineEnd);
	}

	/** Have the {@link #deltaIndex} and {@link #executedMethodIndex} be updated. */
	private void persistResults() throws StorageException {
		// Both indexes are told about the partitions only when some method was covered.
		if (!coveredPartitions.isEmpty()) {
			deltaIndex.addPartitionWithCoverage(schedulingCommit, coveredPartitions);
			parameters.getNewLastTestedIndex().addPartitions(coveredPartitions);
		}

		if (!executedMethods.isEmpty()) {
			executedMethodIndex.addExecutedMethods(schedulingCommit, executedMethods);
		}

		if (!updatedTestInfoData.isEmpty()) {
			parameters.getNewLastTestedIndex()
					.setLastTestedTimestamps(updatedTestInfoData, schedulingCommit.getTimestamp());
		}

		// Always called, even when the map is empty.
		parameters.getNewlyCoveredMethodsIndex()
				.storeMethodsAsNewlyCovered(schedulingCommit, newlyCoveredMethodsByPartition);
	}

	/**
	 * A method is newly covered if it has a last coverage timestamp and it has been changed
	 * after that date or if there is none.
	 */
	private static boolean isNewlyCovered(String partition, String uniformPath, OffsetBasedRegion region,
										  MethodInfo methodInfo,
										  Map<Pair<String, MethodLocation>, CommitDescriptor> lastTestedTimestamps) {
		Optional<CommitDescriptor> lastTestCommit = getLastTestCommit(partition, uniformPath, lastTestedTimestamps, region);
		// The method counts as newly covered if it has no known test commit or if it changed after
		// that commit's timestamp; a change at exactly that timestamp does not count.
		return lastTestCommit.isEmpty() ||
				methodInfo.getLastChangedTimestamp() > lastTestCommit.get().getTimestamp();
	}

}
