/*
 * Processes a commit's line-coverage changes to record, per partition and method region, when each
 * method was last covered by tests. process first handles deleted coverage keys, then works
 * through the added or changed keys in sorted batches of 500. Each batch loads coverage, method
 * containers and file content, maps covered lines onto each method's line range, and fills four
 * shared collections that persistResults writes out at the end of the batch. Timestamps carried
 * forward are the maximum found across the old last-tested indexes. The collections are instance
 * state cleared at the start of each batch, and schedulingCommit and parameters are only valid
 * once process has set them.
 */
package com.melnevo.index.testgap;

import com.google.common.collect.Lists;
import com.melnevo.index.testcoverage.CoverageMetricSynchronizerBase;
import com.melnevo.index.testcoverage.LineCoverageIndex;
import com.melnevo.index.testgap.trend.TestCoverageDeltaIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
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
import org.solmerio.lib.commons.region.SimpleRegion;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Synchronizes method ids and their last tested timestamp by processing coverage
 * files.
 */
public class MethodLastTestedSynchronizer {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Set by process; supplies the method info index, the old and new last-tested indexes and the
	 * newly-covered index.
	 */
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

	/**
	 * Keys of LineCoverageIndex that were added, changed or deleted; its deleted keys drive
	 * updateDeletedEntries and the rest drive the batches.
	 */
	@DeltaSource(LineCoverageIndex.class)
	private KeyDelta coverageDelta;

	/**
	 * Files in the current batch with at least one covered method, including trivial or test-code
	 * ones; handed to deltaIndex.
	 */
	private final List<PartitionAndPath> coveredPartitionsAndPaths = new ArrayList<>();

	/**
	 * Covered methods that are neither trivial nor in test code; only filled for the current
	 * batch.
	 */
	private final List<AssociatedMethodInfo> executedMethods = new ArrayList<>();

	/** timestamps that changes have to be set to */
	private final PairList<MethodLastTestedIndex.AccessKey, Long> updatedTestInfoData = new PairList<>();

	/** newly covered methods, grouped by partition */
	private final Map<String, List<MethodLocation>> newlyCoveredMethodsByPartition = new HashMap<>();

	/**
	 * Its timestamp both selects which coverage counts and is the value written for covered
	 * methods.
	 */
	private CommitDescriptor schedulingCommit;

	public void process(CommitDescriptor schedulingCommit, TestInfoProcessorParameters parameters)
			throws StorageException {
		this.schedulingCommit = schedulingCommit;
		this.parameters = parameters;

		// Deletions are handled before the early return, so they are processed even when no key
		// was added or changed.
		updateDeletedEntries();

		List<PartitionAndPath> changedCoverageInfoKeys = PartitionIndexBase
				.getPartitionAndPaths(coverageDelta.getAddedOrChangedKeysAsStrings());

		if (changedCoverageInfoKeys.isEmpty()) {
			return;
		}
		// Sorting makes the split into batches depend only on the set of keys, not on the order
		// the delta returned them in.
		changedCoverageInfoKeys.sort(Comparator.comparing(PartitionAndPath::getUniformPath));

		// The work is split in batches of 500 keys.
		for (List<PartitionAndPath> changedCoverageInfoKeysBatch : Lists.partition(changedCoverageInfoKeys, 500)) {
			// Each batch persists its own results, so a StorageException in a later batch leaves
			// earlier batches already written.
			processBatch(schedulingCommit, parameters, changedCoverageInfoKeysBatch);
		}
	}

	private void processBatch(CommitDescriptor schedulingCommit, TestInfoProcessorParameters parameters,
			List<PartitionAndPath> changedCoverageInfoKeysBatch) throws StorageException {
		// Without clearing, results of the previous batch would be persisted a second time.
		coveredPartitionsAndPaths.clear();
		executedMethods.clear();
		updatedTestInfoData.clear();
		newlyCoveredMethodsByPartition.clear();
		Map<PartitionAndPath, LineCoverageInfo> coverageInfosByPartitionAndPath = coverageIndex
				.getCoverageInfos(changedCoverageInfoKeysBatch);
		// Only coverage whose timestamp equals the scheduling commit's is processed; the
		// unfiltered map is still passed to persistResults.
		List<Entry<PartitionAndPath, LineCoverageInfo>> relevantEntries = CollectionUtils.filter(
				coverageInfosByPartitionAndPath.entrySet(), relevantEntry -> relevantEntry.getValue()
						.getTimestamp() == schedulingCommit.getTimestamp());

		List<String> uniformPaths = CollectionUtils.map(relevantEntries,
				relevantEntry -> relevantEntry.getKey().getUniformPath());

		Map<String, MethodInfoContainer> containers = parameters.getMethodInfoIndex()
				.getMethodContainersWithoutCrossAnnotationInfoByUniformPath(uniformPaths);
		Map<String, TokenElementInfo> tokenElementInfos = contentIndex.getValuesByKeys(uniformPaths);
		List<PartitionAndPath> relevantPartitionsAndPaths = CollectionUtils.map(relevantEntries, Entry::getKey);
		// Computed before the loop, so all comparisons use the old indexes' state and never
		// timestamps written during this batch.
		Map<Pair<String, MethodLocation>, Long> lastCoverageTimestamps = getLastCoverageTimestamps(
				relevantPartitionsAndPaths, containers);

		Set<String> testCodePaths = getTestCodePathsInDelta(uniformPaths);
		for (Entry<PartitionAndPath, LineCoverageInfo> entry : relevantEntries) {

			String uniformPath = entry.getKey().getUniformPath();
			MethodInfoContainer container = containers.get(uniformPath);
			TokenElementInfo tokenElementInfo = tokenElementInfos.get(uniformPath);

			// A file without method info is skipped silently; one with methods but no content
			// entry is skipped with a warning.
			if (container == null) {
				continue;
			} else if (tokenElementInfo == null) {
				LOGGER.warn("The file '" + uniformPath + "' for which coverage was uploaded does not exist. Skipping.");
				continue;
			}

			processCoverageForFile(entry.getKey().getPartition(), uniformPath, container, entry.getValue(),
					tokenElementInfo, lastCoverageTimestamps, testCodePaths.contains(uniformPath));
		}

		persistResults(coverageInfosByPartitionAndPath);
	}

	/**
	 * isTestCode returns one flag per path in the same order; for paths [a, b, c] with flags
	 * [false, true, false] the result is {b}. A storage error yields an empty set, so every file
	 * is then treated as non-test code.
	 */
	private Set<String> getTestCodePathsInDelta(List<String> uniformPaths) {
		try {
			List<Boolean> testCodeMarkers = resourceTypeIndex.isTestCode(uniformPaths);
			return IntStream.range(0, uniformPaths.size()).filter(testCodeMarkers::get).mapToObj(uniformPaths::get)
					.collect(Collectors.toSet());
		} catch (StorageException e) {
			LOGGER.error("Error querying test code paths", e);
			return Collections.emptySet();
		}
	}

	/**
	 * For deleted coverage keys, rewrites each known method of those files into the new index with
	 * its maximum old timestamp, passing 0L where persistResults passes the commit timestamp.
	 * Methods with no old timestamp get no entry.
	 */
	private void updateDeletedEntries() throws StorageException {
		List<PartitionAndPath> deletedKeys = PartitionIndexBase
				.getPartitionAndPaths(coverageDelta.getDeletedKeysAsStrings());

		if (deletedKeys.isEmpty()) {
			return;
		}
		deletedKeys.sort(Comparator.comparing(PartitionAndPath::getUniformPath));

		// The work is split in batches of 500 keys.
		for (List<PartitionAndPath> deletedKeyBatch : Lists.partition(deletedKeys, 500)) {
			// Containers are looked up by path only, so a path deleted in several partitions
			// shares one container.
			List<String> uniformPaths = CollectionUtils.map(deletedKeyBatch, PartitionAndPath::getUniformPath);

			Map<String, MethodInfoContainer> containers = parameters.getMethodInfoIndex()
					.getMethodContainersWithoutCrossAnnotationInfoByUniformPath(uniformPaths);
			Map<Pair<String, MethodLocation>, Long> lastCoverageTimestamps = getLastCoverageTimestamps(deletedKeyBatch,
					containers);
			PairList<MethodLastTestedIndex.AccessKey, Long> updatedEntries = new PairList<>();
			for (Entry<Pair<String, MethodLocation>, Long> entry : lastCoverageTimestamps.entrySet()) {
				Pair<String, MethodLocation> key = entry.getKey();
				MethodLocation methodId = key.getSecond();
				updatedEntries.add(new MethodLastTestedIndex.AccessKey(key.getFirst(), methodId.getUniformPath(),
						methodId.getRegion()), entry.getValue());
			}
			parameters.getNewLastTestedIndex().setLastTestedTimestamps(updatedEntries, 0L);
		}
	}

	/**
	 * Queries every old index with all distinct partitions and all method regions of the given
	 * files, and keeps the largest timestamp per (partition, location); if index 0 reports 100 and
	 * index 1 reports 250 for one method, the result is 250.
	 */
	private Map<Pair<String, MethodLocation>, Long> getLastCoverageTimestamps(
			List<PartitionAndPath> relevantPartitionsAndPaths, Map<String, MethodInfoContainer> containers)
			throws StorageException {

		List<String> partitions = CollectionUtils.mapDistinct(relevantPartitionsAndPaths, PartitionAndPath::getPartition);
		Collection<MethodLocation> uniformPathsAndRegions = buildRelevantPathsAndRegionsList(relevantPartitionsAndPaths,
                containers);

		Map<Pair<String, MethodLocation>, Long> lastCoverageTimestamps = new HashMap<>();
		// The position i also selects the partition-to-last-update map, so that list must line up
		// with getOldLastTestedIndexes.
		for (int i = 0; i < parameters.getOldLastTestedIndexes().size(); i++) {
			MethodLastTestedIndex oldTestInfoIndex = parameters.getOldLastTestedIndexes().get(i);
            List<AssociatedMethodTimestamp> lastChangeTimestampsInIndex = oldTestInfoIndex
					.getTestInfosForPartitionsAndPathsAndRegions(partitions, uniformPathsAndRegions,
							parameters.getOldPartitionToLastUpdateMap(i));

			for (AssociatedMethodTimestamp lastChange : lastChangeTimestampsInIndex) {
                MethodLocation methodId = new MethodLocation(lastChange.getUniformPath(), lastChange.getAssociatedRegion());
                Pair<String, MethodLocation> key = new Pair<>(lastChange.getPartition(), methodId);
				lastCoverageTimestamps.merge(key, lastChange.getTimestamp(), Math::max);
			}
		}
		return lastCoverageTimestamps;
	}

	/**
	 * Paths without a container contribute nothing; a path listed under several partitions
	 * contributes its regions once per listing.
	 */
	private static List<MethodLocation> buildRelevantPathsAndRegionsList(
			List<PartitionAndPath> relevantPartitionsAndPaths, Map<String, MethodInfoContainer> containers) {
		List<MethodLocation> uniformPathsAndRegions = new ArrayList<>();
		for (PartitionAndPath relevantPartitionsAndPath : relevantPartitionsAndPaths) {

			String uniformPath = relevantPartitionsAndPath.getUniformPath();
			MethodInfoContainer container = containers.get(uniformPath);

			if (container == null) {
				continue;
			}

			for (Entry<OffsetBasedRegion, MethodInfo> entry : container.entrySet()) {
                uniformPathsAndRegions.add(new MethodLocation(uniformPath, entry.getKey()));
			}
		}
		return uniformPathsAndRegions;
	}

	/**
	 * For each method, a region without covered lines only carries its old timestamp forward, if
	 * any. A covered region marks the file as covered; if the method is non-trivial and outside
	 * test code it is also recorded as executed, gets the commit timestamp and may be marked newly
	 * covered.
	 */
	private void processCoverageForFile(String partition, String uniformPath, MethodInfoContainer container,
			LineCoverageInfo coverageInfo, TokenElementInfo tokenElementInfo,
			Map<Pair<String, MethodLocation>, Long> lastCoverageTimestamps, boolean pathIsTestCode) {

		boolean coveredAtLeastOneMethod = false;

		// Method regions are offsets in filtered text, while line numbers are taken from the raw
		// text, so both converters are built once per file.
		StringOffsetTransformer filteredOffsetTransformer = new StringOffsetTransformer(
				tokenElementInfo.getFilterDeletions());
		LineOffsetConverter rawLineOffsetConverter = new LineOffsetConverter(tokenElementInfo.getText());
		for (Entry<OffsetBasedRegion, MethodInfo> entry : container.entrySet()) {
			OffsetBasedRegion region = entry.getKey();

			LineBasedRegion lineBasedRegion = getFilteredLineRegion(filteredOffsetTransformer, rawLineOffsetConverter,
					region);
			// Runs before the covered lines are read for this region.
			correctLineCoverage(coverageInfo, tokenElementInfo);

			// A fresh stream is needed for each region because noneMatch consumes it.
			Stream<Integer> coveredLines = getCoveredLines(coverageInfo);
			// A method counts as covered if any fully or partially covered line falls in its line
			// range.
			if (coveredLines.noneMatch(lineBasedRegion::containsPosition)) {
				addUpdatedTestInfoData(partition, uniformPath, region,
						getLastTestTimestamp(partition, uniformPath, lastCoverageTimestamps, region));
				continue;
			}
			coveredAtLeastOneMethod = true;

			MethodInfo methodInfo = entry.getValue();
			// Trivial methods and test-code files still count toward coveredAtLeastOneMethod but
			// get no timestamp entry at all, not even a carried-forward one.
			if (methodInfo.isTrivial() || pathIsTestCode) {
				continue;
			}

			executedMethods.add(new AssociatedMethodInfo(uniformPath, region, methodInfo));
			addUpdatedTestInfoData(partition, uniformPath, region, Optional.of(schedulingCommit.getTimestamp()));
			updateNewlyCoveredMethods(partition, uniformPath, lastCoverageTimestamps, entry, region);
		}
		if (coveredAtLeastOneMethod) {
			coveredPartitionsAndPaths.add(new PartitionAndPath(partition, uniformPath));
		}
	}

	/**
	 * Empty when no old index holds an entry for this partition, path and region.
	 */
	private static Optional<Long> getLastTestTimestamp(String partition, String uniformPath,
			Map<Pair<String, MethodLocation>, Long> lastCoverageTimestamps, OffsetBasedRegion region) {
		return Optional.ofNullable(lastCoverageTimestamps.get(new Pair<>(partition,
                new MethodLocation(uniformPath, region))));
	}

	/**
	 * An empty timestamp adds nothing, so methods never tested before stay absent from the update.
	 */
	private void addUpdatedTestInfoData(String partition, String uniformPath, OffsetBasedRegion region,
			Optional<Long> timestamp) {
		timestamp.ifPresent(updatedTimestamp -> updatedTestInfoData.add(
				new MethodLastTestedIndex.AccessKey(partition, uniformPath, region), updatedTimestamp));
	}

	private static void correctLineCoverage(LineCoverageInfo coverageInfo, TokenElementInfo tokenElementInfo) {
		// Delegates to the shared coverage logic, passing the file's entities that contain
		// preprocessor tokens.
		CoverageMetricSynchronizerBase.correctLineCoverage(tokenElementInfo, coverageInfo,
				tokenElementInfo.getShallowEntitiesWithPreprocessorTokens(), true);
	}

	private void updateNewlyCoveredMethods(String partition, String uniformPath,
			Map<Pair<String, MethodLocation>, Long> lastCoverageTimestamps, Entry<OffsetBasedRegion, MethodInfo> entry,
			OffsetBasedRegion region) {
		if (isNewlyCovered(partition, uniformPath, region, entry.getValue(), lastCoverageTimestamps)) {
			// putIfAbsent creates each partition's list once; later methods append to it.
			newlyCoveredMethodsByPartition.putIfAbsent(partition, new ArrayList<>());
			newlyCoveredMethodsByPartition.get(partition).add(new MethodLocation(uniformPath, region));
		}
	}

	private static Stream<Integer> getCoveredLines(LineCoverageInfo coverageInfo) {
		// Lines present in both lists appear twice, which does not change the result of noneMatch.
		return Stream.concat(coverageInfo.getFullyCoveredLines().stream(), coverageInfo.getPartiallyCoveredLines().stream());
	}

	private static LineBasedRegion getFilteredLineRegion(StringOffsetTransformer offsetTransformer,
			LineOffsetConverter rawLineOffsetConverter, SimpleRegion region) {
		// use start and end offset to transform the offsets and calculate the line
		// numbers afterwards
		int unfiltertedStart = offsetTransformer.getUnfilteredOffset(region.getStart());
		// Start and end are each mapped back to unfiltered offsets before their lines are looked
		// up, so text removed by filtering shifts the resulting lines correctly.
		int lineStart = rawLineOffsetConverter.getLine(unfiltertedStart);
		int unfiltertedEnd = offsetTransformer.getUnfilteredOffset(region.getEnd());
		int lineEnd = rawLineOffsetConverter.getLine(unfiltertedEnd);
		return new LineBasedRegion(lineStart, lineEnd);
	}

	/**
	 * addCoveredFiles runs whenever the batch loaded any coverage, even if none matched the commit
	 * or no method was covered. The update list mixes carried-forward and new timestamps, and the
	 * newly-covered store is called every batch, even with an empty map.
	 */
	private void persistResults(Map<PartitionAndPath, LineCoverageInfo> coverageInfosByPartitionAndPath)
			throws StorageException {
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
		parameters.getNewlyCoveredMethodsIndex().storeMethodsAsNewlyCovered(schedulingCommit,
				newlyCoveredMethodsByPartition);
	}

	/**
	 * A method is newly covered when it has no earlier test timestamp or changed after it was last
	 * tested: with last tested 100, a change at 150 gives true, while 80 or 100 give false.
	 */
	private static boolean isNewlyCovered(String partition, String uniformPath, OffsetBasedRegion region,
			MethodInfo methodInfo, Map<Pair<String, MethodLocation>, Long> lastCoverageTimestamps) {
		Optional<Long> lastTestTimestamp = getLastTestTimestamp(partition, uniformPath, lastCoverageTimestamps,
				region);
		return (lastTestTimestamp.isEmpty()
				|| methodInfo.getLastChangedTimestamp() > lastTestTimestamp.get());
	}

}
