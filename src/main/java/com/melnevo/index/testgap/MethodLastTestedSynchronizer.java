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
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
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
 * Processes behavioral coverage data updates to update our different indices.
 * This marks methods as executed, updates methods in uploaded but otherwise
 * unchanged files as unexecuted, and compares methods timestamps of the last
 * change to their newest coverage timestamp to determine that they're changed
 * and executed.
 */
public class MethodLastTestedSynchronizer {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	private TestInfoProcessorParameters parameters;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestCoverageDeltaIndex deltaIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExecutedMethodIndex executedMethodIndex;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private LineCoverageIndex coverageIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	public ExtendedResourceTypeIndex resourceTypeIndex;

	@DeltaSource(LineCoverageIndex.class)
	private KeyDelta coverageDelta;

	/**
	 * The set of partitions (i.e. test runs) and uniform paths for which there's
	 * coverage.
	 */
	private final List<PartitionAndPath> coveredPartitionsAndPaths = new ArrayList<>();

	/**
	 * The method/functions that have been executed in this test run.
	 */
	private final List<AssociatedMethodInfo> executedMethods = new ArrayList<>();

	/**
	 * Contains updated last tested timestamps for all methods that were touched
	 * in a changed coverage file.
	 */
	private final PairList<MethodLastTestedIndex.AccessKey, Long> updatedTestInfoData = new PairList<>();

	private final Map<String, List<MethodLocation>> newlyCoveredMethodsByPartition = new HashMap<>();

	private CommitDescriptor schedulingCommit;

	private IProfilingMonitor profilingMonitor;

	/** Line offset converters per file path. */
	private final Map<String, LineOffsetConverter> lineOffsetConvertersByPath = new HashMap<>();

	/**
	 * Processes the given coverage info updates, updating the relevant indices.
	 */
	public void process(CommitDescriptor schedulingCommit, TestInfoProcessorParameters parameters,
			IProfilingMonitor profilingMonitor) throws StorageException {
		this.schedulingCommit = schedulingCommit;
		this.parameters = parameters;
		this.profilingMonitor = profilingMonitor;

		updateDeletedEntries();

		List<PartitionAndPath> changedCoverageInfoKeys = PartitionIndexBase
				.getPartitionAndPaths(coverageDelta.getAddedOrChangedKeysAsStrings());
		if (changedCoverageInfoKeys.isEmpty()) {
			return;
		}
		// Sorting by uniform path groups the keys of one file across partitions into the same or
		// neighbouring batches, so the per-batch lookups of method containers and token elements
		// hit a contiguous range of paths.
		changedCoverageInfoKeys.sort(Comparator.comparing(PartitionAndPath::getUniformPath));

		// Batches of 500 keys bound the size of each index lookup and of the maps built per batch;
		// results are persisted after every batch rather than once at the end.
		for (List<PartitionAndPath> changedCoverageInfoKeysBatch : Lists.partition(changedCoverageInfoKeys, 500)) {
			processBatch(schedulingCommit, parameters, changedCoverageInfoKeysBatch);
		}
	}

	private void processBatch(CommitDescriptor schedulingCommit, TestInfoProcessorParameters parameters,
			List<PartitionAndPath> changedCoverageInfoKeysBatch) throws StorageException {
		profilingMonitor.startProfiling("Obtaining data for batch");
		// we discard all files that do not have a coverage timestamp that is equal
		// to that of the current commit.
		Map<PartitionAndPath, LineCoverageInfo> coverageInfosByPartitionAndPath = this.coverageIndex
				.getCoverageInfos(changedCoverageInfoKeysBatch);
		// Only coverage whose timestamp equals the scheduling commit's timestamp is processed;
		// older coverage that merely shows up in the delta is ignored here but still counts for
		// the non-empty check in persistResults.
		List<Map.Entry<PartitionAndPath, LineCoverageInfo>> relevantEntries = CollectionUtils.filter(
				coverageInfosByPartitionAndPath.entrySet(),
				e -> e.getValue().getTimestamp() == schedulingCommit.getTimestamp());

		List<String> uniformPaths = CollectionUtils.map(relevantEntries,
				e -> e.getKey().getUniformPath());
		Map<String, MethodInfoContainer> containers = parameters.getMethodInfoIndex()
				.getMethodContainersWithoutCrossAnnotationInfoByUniformPath(
						uniformPaths);
		Map<String, TokenElementInfo> tokenElementInfos = this.contentIndex
				.getValuesByKeys(uniformPaths);

		List<PartitionAndPath> relevantPartitionsAndPaths = CollectionUtils
				.map(relevantEntries, Map.Entry::getKey);
		Map<Pair<String, MethodLocation>, Long> lastCoverageTimestamps = getLastCoverageTimestamps(
				relevantPartitionsAndPaths, containers);

		Set<String> testCodePaths = getTestCodePathsInDelta(
				tokenElementInfos.values());
		profilingMonitor.stopProfiling("Obtaining data for batch");

		for (Map.Entry<PartitionAndPath, LineCoverageInfo> entry : relevantEntries) {
			String uniformPath = entry.getKey().getUniformPath();
			MethodInfoContainer container = containers.get(uniformPath);
			TokenElementInfo tokenElementInfo = tokenElementInfos.get(uniformPath);
			// A file without a method container has no methods to attribute coverage to, so it is
			// skipped before the missing-content check; a file with methods but no content entry
			// gets a warning instead.
			if (container == null) {
				// we skip files that don't contain a method as we can ignore coverage for them
				continue;
			} else if (tokenElementInfo == null) {
				LOGGER.warn("The file '" + uniformPath
						+ "' for which coverage was uploaded does not exist. Skipping.");
				continue;
			}

			profilingMonitor.startProfiling("Processing coverage for file");
			processCoverageForFile(entry.getKey().getPartition(), uniformPath, container,
					entry.getValue(), tokenElementInfo, lastCoverageTimestamps,
					testCodePaths.contains(uniformPath));
			profilingMonitor.stopProfiling("Processing coverage for file");
		}

		profilingMonitor.startProfiling("persisting results");
		// The collected lists are fields, so they are cleared after each batch is persisted and
		// entries from earlier batches are not written again.
		persistResults(coverageInfosByPartitionAndPath);
		coveredPartitionsAndPaths.clear();
		executedMethods.clear();
		updatedTestInfoData.clear();
		newlyCoveredMethodsByPartition.clear();
		profilingMonitor.stopProfiling("persisting results");
	}

	private static Set<String> getTestCodePathsInDelta(Collection<TokenElementInfo> tokenElements) {
		Set<String> testCodePaths = new HashSet<>();
		for (TokenElementInfo tokenElement : tokenElements) {
			if (tokenElement.getFirstDetailOfType(PartOfTestCodeDetail.class).isPresent()) {
				testCodePaths.add(tokenElement.getUniformPath());
			}
		}
		return testCodePaths;
	}

	private void updateDeletedEntries() throws StorageException {
		profilingMonitor.startProfiling("updating deleted entries");

		List<PartitionAndPath> deletedKeys = PartitionIndexBase
				.getPartitionAndPaths(coverageDelta.getDeletedKeysAsStrings());

		if (deletedKeys.isEmpty()) {
			profilingMonitor.stopProfiling("updating deleted entries");
			return;
		}

		// Deleted keys are sorted and batched the same way as changed keys in process, for the
		// same reasons.
		deletedKeys.sort(Comparator.comparing(PartitionAndPath::getUniformPath));

		for (List<PartitionAndPath> deletedKeyBatch : Lists.partition(deletedKeys, 500)) {

			List<String> uniformPaths = CollectionUtils.map(deletedKeyBatch,
					PartitionAndPath::getUniformPath);
			Map<String, MethodInfoContainer> containers = parameters.getMethodInfoIndex()
					.getMethodContainersWithoutCrossAnnotationInfoByUniformPath(
							uniformPaths);
			Map<Pair<String, MethodLocation>, Long> lastCoverageTimestamps = getLastCoverageTimestamps(
					deletedKeyBatch, containers);

			PairList<MethodLastTestedIndex.AccessKey, Long> updatedEntries = new PairList<>();

			for (Map.Entry<Pair<String, MethodLocation>, Long> entry : lastCoverageTimestamps.entrySet()) {
				Pair<String, MethodLocation> key = entry.getKey();
				MethodLocation methodId = key.getSecond();
				updatedEntries.add(
						new MethodLastTestedIndex.AccessKey(key.getFirst(), methodId.getUniformPath(),
								methodId.getRegion()),
						entry.getValue());
			}

			// the collected timestamps are written back with a commit timestamp of 0
			parameters.getNewLastTestedIndex().setLastTestedTimestamps(updatedEntries, 0L);
		}

		profilingMonitor.stopProfiling("updating deleted entries");
	}

	/**
	 * Returns the last testing timestamp for all methods that are involved in the
	 * given partition/path pairs.
	 *
	 * @param relevantPartitionsAndPaths     The partition/path pairs for which to
	 *                                       read the entries of the old
	 *                                       {@link MethodLastTestedIndex}es.
	 * @param containers   The method info containers for the given pairs.
	 */
	private Map<Pair<String, MethodLocation>, Long> getLastCoverageTimestamps(
			List<PartitionAndPath> relevantPartitionsAndPaths,
			Map<String, MethodInfoContainer> containers)
			throws StorageException {
		// Distinct partitions and the set of all method locations are queried as a cross product,
		// so a result may pair a partition with a method from another partition's file; such extra
		// keys are harmless because lookups always use the exact partition and location.
		List<String> partitions = CollectionUtils.mapDistinct(relevantPartitionsAndPaths,
				PartitionAndPath::getPartition);
		Set<MethodLocation> uniformPathsAndRegions = buildRelevantPathsAndRegionsList(
				relevantPartitionsAndPaths,
				containers);

		Map<Pair<String, MethodLocation>, Long> lastCoverageTimestamps = new HashMap<>();

		for (int i = 0; i < parameters.getOldLastTestedIndexes().size(); i++) {
			MethodLastTestedIndex oldTestInfoIndex = parameters.getOldLastTestedIndexes().get(i);

			List<AssociatedMethodTimestamp> lastChangeTimestampsInIndex = oldTestInfoIndex
					.getTestInfosForPartitionsAndPathsAndMethodLocations(partitions, uniformPathsAndRegions,
							parameters.getOldPartitionToLastUpdateMap(i));

			for (AssociatedMethodTimestamp lastChange : lastChangeTimestampsInIndex) {
				MethodLocation methodId = new MethodLocation(lastChange.getUniformPath(),
						lastChange.getAssociatedRegion());

				Pair<String, MethodLocation> key = new Pair<>(lastChange.getPartition(), methodId);
				// When several old indexes know the same method in the same partition, the newest
				// timestamp wins, e.g. 100 and 250 merge to 250.
				lastCoverageTimestamps.merge(key, lastChange.getTimestamp(), Math::max);
			}
		}
		return lastCoverageTimestamps;
	}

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
				uniformPathsAndRegions.add(new MethodLocation(uniformPath,
						entry.getKey()));
			}
		}
		return uniformPathsAndRegions;
	}

	/**
	 * Returns the {@link LineOffsetConverter} for the given path, creating the
	 * object if needed.
	 */
	private LineOffsetConverter getOrCreateLineOffsetConverter(
			TokenElementInfo tokenElementInfo) {
		// The converter is built from the raw text, which is why filtered method offsets are first
		// mapped back through the StringOffsetTransformer before lines are looked up.
		return lineOffsetConvertersByPath.computeIfAbsent(tokenElementInfo.getUniformPath(),
				key -> new LineOffsetConverter(tokenElementInfo.getText()));
	}

	/**
	 * Processes the coverage for a single file (as given by its partition, path and
	 * the coverage info).
	 */
	private void processCoverageForFile(String partition, String uniformPath,
			MethodInfoContainer container, LineCoverageInfo coverageInfo,
			TokenElementInfo tokenElementInfo,
			Map<Pair<String, MethodLocation>, Long> lastCoverageTimestamps,
			boolean pathIsTestCode) {
		// determine whether we need to mark the whole file as covered or not.
		// individual methods of the file may or may not be marked as touched
		boolean coveredAtLeastOneMethod = false;

		// maps offsets in the filtered text back to the raw text
		StringOffsetTransformer offsetTransformer = new StringOffsetTransformer(
				tokenElementInfo.getFilterDeletions());
		LineOffsetConverter rawLineOffsetConverter = getOrCreateLineOffsetConverter(
				tokenElementInfo);
		// corrects the coverage info with respect to the lines that actually
		// contain source code
		correctLineCoverage(coverageInfo, tokenElementInfo);
		// fromSortedPositionList relies on the covered lines being sorted ascending.
		RegionSet coveredLines = RegionSet.fromSortedPositionList(coverageInfo.getCoveredLines());

		for (Map.Entry<OffsetBasedRegion, MethodInfo> entry : container.entrySet()) {
			OffsetBasedRegion region = entry.getKey();

			LineBasedRegion lineBasedRegion = getFilteredLineRegion(offsetTransformer,
					rawLineOffsetConverter, region);
			// A method counts as executed if any single line of its span is covered; otherwise its
			// previous last-tested timestamp, if one exists, is copied forward so it is not lost.
			if (!coveredLines.containsAny(lineBasedRegion)) {
				// this method was not executed, so we only reference its last tested timestamp
				addUpdatedTestInfoData(partition, uniformPath, region,
						getLastTestTimestamp(partition, uniformPath, lastCoverageTimestamps, region));
				continue;
			}

			MethodInfo methodInfo = entry.getValue();
			// Trivial and test-code methods still set coveredAtLeastOneMethod, so their file is
			// reported as covered even though no method in it is marked as executed.
			if (methodInfo.isTrivial() || pathIsTestCode) {
				// trivial methods or methods that were covered but do not belong
				// to production code (e.g. test helper methods called by test
				// code or mock production classes) are not marked.
			} else {
				executedMethods.add(new AssociatedMethodInfo(uniformPath, region, methodInfo));
				addUpdatedTestInfoData(partition, uniformPath, region, Optional.of(schedulingCommit.getTimestamp()));

				updateNewlyCoveredMethods(partition, uniformPath, lastCoverageTimestamps, entry, region);
			}

			coveredAtLeastOneMethod = true;
		}

		if (coveredAtLeastOneMethod) {
			coveredPartitionsAndPaths.add(new PartitionAndPath(partition, uniformPath));
		}
	}

	private static Optional<Long> getLastTestTimestamp(String partition, String uniformPath,
			Map<Pair<String, MethodLocation>, Long> lastCoverageTimestamps, OffsetBasedRegion region) {
		return Optional.ofNullable(lastCoverageTimestamps.get(
				new Pair<>(partition, new MethodLocation(uniformPath, region))));
	}

	/**
	 * Adds last tested/covered timestamps for the given method information to be
	 * updated in the DB
	 */
	private void addUpdatedTestInfoData(String partition, String uniformPath, OffsetBasedRegion region,
			Optional<Long> timestamp) {
		// An empty timestamp adds nothing, so a method never tested before and not covered now
		// gets no entry at all.
		timestamp.ifPresent(updatedTimestamp -> updatedTestInfoData.add(
				new MethodLastTestedIndex.AccessKey(partition, uniformPath, region), updatedTimestamp));
	}

	/** {@link CoverageMetricSynchronizerBase#correctLineCoverage} */
	private static void correctLineCoverage(LineCoverageInfo coverageInfo, TokenElementInfo tokenElementInfo) {
		CoverageMetricSynchronizerBase.correctLineCoverage(tokenElementInfo, coverageInfo,
				tokenElementInfo.getShallowEntitiesWithPreprocessorTokens(), true);
	}

	/**
	 * Records the given method as newly covered in its partition if it changed
	 * since it was last tested.
	 */
	private void updateNewlyCoveredMethods(String partition, String uniformPath,
			Map<Pair<String, MethodLocation>, Long> lastCoverageTimestamps,
			Map.Entry<OffsetBasedRegion, MethodInfo> entry, OffsetBasedRegion region) {
		if (isNewlyCovered(partition, uniformPath, region, entry.getValue(), lastCoverageTimestamps)) {
			// The list for a partition is created on first use and shared by all later methods of
			// that partition.
			newlyCoveredMethodsByPartition.putIfAbsent(partition, new ArrayList<>());
			newlyCoveredMethodsByPartition.get(partition).add(new MethodLocation(uniformPath, region));
		}
	}

	/**
	 * Returns the line region corresponding to a text region respecting line
	 * insertions and deletions caused by text processors etc.
	 */
	private static LineBasedRegion getFilteredLineRegion(StringOffsetTransformer offsetTransformer,
			LineOffsetConverter rawLineOffsetConverter, SimpleRegion region) {
		// The end offset is mapped the same way as the start, so a method spanning offsets in
		// lines 10 to 14 of the raw text yields the line region 10 to 14.
		int unfiltertedStart = offsetTransformer.getUnfilteredOffset(region.getStart());
		int lineStart = rawLineOffsetConverter.getLine(unfiltertedStart);

		int unfiltertedEnd = offsetTransformer.getUnfilteredOffset(region.getEnd());
		int lineEnd = rawLineOffsetConverter.getLine(unfiltertedEnd);

		return new LineBasedRegion(lineStart, lineEnd);
	}

	/**
	 * Persists all data collected during this run
	 */
	private void persistResults(Map<PartitionAndPath, LineCoverageInfo> coverageInfosByPartitionAndPath)
			throws StorageException {
		// The covered-files list may be empty here when no relevant method was covered; it is
		// still written as long as any coverage was read in this batch.
		if (!coverageInfosByPartitionAndPath.isEmpty()) {
			deltaIndex.addCoveredFiles(schedulingCommit, coveredPartitionsAndPaths);
		}

		if (!executedMethods.isEmpty()) {
			executedMethodIndex.addExecutedMethods(schedulingCommit, executedMethods);
		}

		if (!updatedTestInfoData.isEmpty()) {
			parameters.getNewLastTestedIndex().setLastTestedTimestamps(updatedTestInfoData,
					schedulingCommit.getTimestamp());
		}

		// Called unconditionally, even when no method was newly covered in any partition.
		parameters.getNewlyCoveredMethodsIndex().storeMethodsAsNewlyCovered(schedulingCommit,
				newlyCoveredMethodsByPartition);
	}

	/**
	 * Returns whether a given method has changed since the last test run and is thus
	 * considered to be newly covered
	 */
	private static boolean isNewlyCovered(String partition, String uniformPath, OffsetBasedRegion region,
			MethodInfo methodInfo, Map<Pair<String, MethodLocation>, Long> lastCoverageTimestamps) {
		Optional<Long> lastTestTimestamp = getLastTestTimestamp(partition, uniformPath, lastCoverageTimestamps, region);

		// A method with no previous test timestamp is always newly covered; otherwise it is newly
		// covered only if its last change is strictly later, so a change at the same timestamp as
		// the last test does not count.
		return lastTestTimestamp.isEmpty() || methodInfo.getLastChangedTimestamp() > lastTestTimestamp.get();
	}
}
