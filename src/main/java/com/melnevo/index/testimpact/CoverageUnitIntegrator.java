package com.melnevo.index.testimpact;

import com.google.common.collect.Lists;
import com.melnevo.index.testgap.MethodInfoContainer;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;
import org.solmerio.lib.commons.collections.IntList;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.SortedIntList;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.LineOffsetUtils;

/**
 * Integrates coverage units into an index, updating all the relevant indexes accordingly.
 */
public class CoverageUnitIntegrator {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * methodInfo index used to fetch the method regions. Uses {@link EIndexAccessMode#PREVIOUS_REVISION_READ_ONLY} and
	 * will always fetch the data for the previous commit.
	 */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private MethodInfoIndex methodInfoIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CoverageUnitToMethodsMapIndex newCoverageUnitToMethodsMapIndex;

	/**
	 * Index storing the impacted tests. Uses {@link EIndexAccessMode#READ_WRITE} and will always fetch the data for the
	 * latest commit and also store the modified data for the latest commit.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ImpactedTestsIndex impactedTestsIndex;

	/**
	 * Index storing the changed tests. Uses {@link EIndexAccessMode#READ_WRITE} and will always fetch the data for the
	 * latest commit and also store the modified data for the latest commit.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CoverageUnitChangeIndex coverageUnitChangeIndex;

	/**
	 * Index storing the latest {@link MethodId}s for each method. Uses {@link EIndexAccessMode#READ_WRITE} and will
	 * always fetch the data for the latest commit and also store the modified data for the latest commit.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private MethodIdIndex methodIdIndex;

	/**
	 * Allows fast lookups of {@link MethodId}s. Lasts for only one commit. Used to avoid heavy cost of lookup
	 * operations in {@link MethodIdIndex}.
	 */
	private MethodIdLookup methodIdLookup;

	/** Index storing the token elements and their text content. */
	private BasicTokenElementIndex basicTokenElementIndex;

	/**
	 * Cache for the coverage units and method info of a specific commit. Lasts for only one commit.
	 */
	private Map<String, PairList<LineBasedRegion, MethodId>> methodInfoMap = null;

	/**
	 * List of operations to perform on CoverageUnitToMethodsMapIndex.
	 */
	private final MethodToTestsMappingUpdater changeOperations = new MethodToTestsMappingUpdater();

	/**
	 * Integrates all coverage units for one test partition.
	 */
	public void appendCoverageUnits(CommitDescriptor commit, String partition,
			PairList<String, MultiFileRangeCoverageInfo> multiFileRangeCoverageInfos) throws StorageException {
		// Method infos must be cached for this commit before the conversion below, which only
		// reads methodInfoMap and silently ignores uncached paths.
		prefetchMethodInfos(commit, multiFileRangeCoverageInfos.getSecondList());
		SetMap<PartitionAndPath, MethodId> methodInfoSetMap = convertToTestsToMethodsMapping(partition,
				multiFileRangeCoverageInfos);
		newCoverageUnitToMethodsMapIndex.addPartition(partition);
		// Mapping changes are only queued in changeOperations here; they reach the
		// methods-to-coverage-unit mappings when persist is called.
		newCoverageUnitToMethodsMapIndex.appendCoverageInfos(commit.getTimestamp(), methodInfoSetMap, changeOperations);
		CoverageUnitChangeEntry coverageUnitChangeEntry = coverageUnitChangeIndex.getExistingOrEmptyEntry(commit);
		// The commit's change entry is read, extended and written back, so several partitions
		// appended for the same commit accumulate in one entry.
		coverageUnitChangeEntry.addChangedTests(methodInfoSetMap.getKeys());
		coverageUnitChangeIndex.setEntry(coverageUnitChangeEntry);
	}

	/**
	 * Delete the coverage provided by the given coverage units and updates the impacted tests index. All coverage units
	 * will be marked as deleted in the given commit.
	 */
	public void deleteCoverageUnits(CommitDescriptor commit,
			List<PartitionAndPath> partitionAndCoverageUnitUniformPaths) throws StorageException {
		// Deletion reads no method infos, so unlike appending it needs no prefetch.
		newCoverageUnitToMethodsMapIndex.deleteCoverageUnits(partitionAndCoverageUnitUniformPaths);
		impactedTestsIndex.removeCoverageUnits(partitionAndCoverageUnitUniformPaths);

		CoverageUnitChangeEntry testChangeEntry = coverageUnitChangeIndex.getExistingOrEmptyEntry(commit);
		testChangeEntry.addDeletedCoverageUnits(partitionAndCoverageUnitUniformPaths);
		coverageUnitChangeIndex.setEntry(testChangeEntry);
	}

	/**
	 * Converts the coverage infos into a mapping tests -> methods.
	 */
	private SetMap<PartitionAndPath, MethodId> convertToTestsToMethodsMapping(String partition,
			PairList<String, MultiFileRangeCoverageInfo> coverageInfosByPartitionAndTest) {
		SetMap<PartitionAndPath, MethodId> methodInfoSetMap = new SetMap<>();
		for (Pair<String, MultiFileRangeCoverageInfo> entry : coverageInfosByPartitionAndTest) {
			Set<MethodId> coveredMethods = aggregateMultiFileCoverageToMethods(entry.getSecond());
			// Tests covering no known method are still added with an empty set, so they count as
			// changed tests.
			methodInfoSetMap.addAll(PartitionAndPath.forCoverageUnit(partition, entry.getFirst()), coveredMethods);
		}
		return methodInfoSetMap;
	}

	/**
	 * Method location infos are stored separately to avoid having to fetch them for every test. Instead, we only have
	 * to fetch them once, right after receiving a coverage report. This will load the infos, convert them to
	 * {@link MethodId}s, insert them into the temporary {@link MethodIdLookup} and remember, which ranges in which
	 * coverage units correspond to which {@link MethodId}s. This does however actually mean, that we *only* have to
	 * fetch the {@link MethodInfoIndex} if we want to store a coverage report, *not* if we want to delete coverage.
	 */
	private void prefetchMethodInfos(CommitDescriptor commitDescriptor,
			Collection<MultiFileRangeCoverageInfo> coverageInfos) throws StorageException {
		// The lookup and the region cache are rebuilt only when the commit changes, so calls for
		// the same commit reuse what earlier calls loaded.
		if (methodIdLookup == null || !methodIdLookup.commit.equals(commitDescriptor)) {
			methodIdLookup = new MethodIdLookup(commitDescriptor, methodIdIndex);
			methodInfoMap = new HashMap<>();
		}

		// A path covered by several tests is loaded only once.
		List<String> allCoveredUniformPaths = coverageInfos.stream()
				.flatMap(multiFileRangeCoverageInfo -> multiFileRangeCoverageInfo.getCoverage().keySet().stream())
				.distinct()
				.collect(Collectors.toList());

		methodIdLookup.preload(allCoveredUniformPaths);

		// Fetch the method infos in batches of 1000 paths
		List<List<String>> uniformPathPartitions = Lists.partition(allCoveredUniformPaths, 1000);

		// The paths are loaded in batches of at most 1000; 2500 paths give batches of 1000, 1000
		// and 500.
		for (List<String> uniformPathPartition : uniformPathPartitions) {
			prefetchMethodIds(uniformPathPartition);
		}
	}

	/*
	 * Fetches the method regions of the given paths, converts them to line regions and inserts them into the MethodId
	 * lookup and the method info cache.
	 */
	private void prefetchMethodIds(List<String> uniformPaths) throws StorageException {
		List<BasicTokenElementInfo> tokenElements = basicTokenElementIndex.getValues(uniformPaths);
		List<MethodInfoContainer> containers = methodInfoIndex
				.getMethodContainersWithoutCrossAnnotationInfo(uniformPaths);

		// Both index results are read by position, so they are expected to line up with
		// uniformPaths one to one.
		for (int i = 0; i < uniformPaths.size(); i++) {
			// Paths without method infos get no cache entry, and coverage on them is ignored
			// later.
			if (containers.get(i) != null) {
				String uniformPath = uniformPaths.get(i);

				if (tokenElements.get(i) == null) {
					LOGGER.warn("Could not find TokenElementInfo for path: '" + uniformPath + "'. Skipping.");
				} else {
					// Method regions are stored as character offsets, but coverage is given in
					// lines, so the file text is needed to convert between them.
					LineOffsetConverter converter = new LineOffsetConverter(tokenElements.get(i).getText());

					for (OffsetBasedRegion region : containers.get(i).keySet()) {
						LineBasedRegion lineBasedRegion = LineOffsetUtils.convertToLineRegion(region, converter);
						MethodLocation methodLocation = new MethodLocation(uniformPath, region);

						MethodId methodId = methodIdLookup.getOrInsertMethodLocation(methodLocation);

						// Repeated calls for the same path within one commit append the regions
						// again to the existing list.
						PairList<LineBasedRegion, MethodId> methodList = methodInfoMap.computeIfAbsent(uniformPath,
								path -> new PairList<>());
						methodList.add(lineBasedRegion, methodId);
					}
				}
			}
		}
	}

	/** Takes as input multi-file coverage data and outputs the list of covered methods. */
	private Set<MethodId> aggregateMultiFileCoverageToMethods(MultiFileRangeCoverageInfo multiFileRangeCoverageInfo) {
		Set<MethodId> methodInfoSetMap = new HashSet<>();
		Map<String, SortedIntList> coverage = sortLists(multiFileRangeCoverageInfo.getCoverage());
		for (String uniformPath : coverage.keySet()) {
			PairList<LineBasedRegion, MethodId> methodInfos = methodInfoMap.get(uniformPath);
			// Coverage of files with no cached method regions contributes no methods.
			if (methodInfos != null) {
				methodInfoSetMap.addAll(aggregateRangesToCoveredMethods(methodInfos, coverage.get(uniformPath)));
			}
		}
		return methodInfoSetMap;
	}

	/**
	 * Converts the given coverage ranges to {@link SortedIntList}s.
	 */
	private static Map<String, SortedIntList> sortLists(Map<String, IntList> coverage) {
		HashMap<String, SortedIntList> map = new HashMap<>();
		coverage.forEach((key, value) -> map.put(key, new SortedIntList(value)));
		return map;
	}

	/**
	 * Aggregates the given coverage ranges into a set of {@link MethodId}s.
	 */
	private static Collection<MethodId> aggregateRangesToCoveredMethods(
			PairList<LineBasedRegion, MethodId> methodInfos, SortedIntList coveredRanges) {
		Set<MethodId> methodsCoveredByTests = new HashSet<>();
		for (Pair<LineBasedRegion, MethodId> pair : methodInfos) {
			LineBasedRegion lineBasedRegion = pair.getFirst();
			// A method counts as covered if any single covered line lies in its region; one hit
			// line is enough.
			if (isCovering(coveredRanges, lineBasedRegion)) {
				methodsCoveredByTests.add(pair.getSecond());
			}
		}
		return methodsCoveredByTests;
	}

	/** Returns whether a test covers a specific method region. */
	private static boolean isCovering(SortedIntList coveredRanges, LineBasedRegion lineBasedRegion) {
		// Sorting the covered lines first allows this range query, with start and end taken from
		// the method's line region.
		return coveredRanges.containsAnyOfRange(lineBasedRegion.getStart(), lineBasedRegion.getEnd());
	}

	/** Call this after all coverage info for a {@link CommitDescriptor} has been updated. */
	public void persist() throws StorageException {
		// Apply all collected operations to the methods to coverage unit mappings
		newCoverageUnitToMethodsMapIndex.applyOperationsToMethodsToCoverageUnitMappings(changeOperations);
		// The lookup is null if nothing was appended yet, since only appending creates it; then
		// there are no new MethodIds to store.
		if (methodIdLookup != null) {
			methodIdLookup.persist();
		}
	}

	/**
	 * Sets the index to use to read tokens.
	 */
	public void setBasicTokenElementIndex(BasicTokenElementIndex basicTokenElementIndex) {
		this.basicTokenElementIndex = basicTokenElementIndex;
	}

	/**
	 * Allows the lookup of {@link MethodId}s, for a specific revision.
	 * <p>
	 * Essentially allows for a cached read from {@link MethodIdIndex}. The cache can be persisted, which will update
	 * the index.
	 */
	private static class MethodIdLookup {

		private final CommitDescriptor commit;
		private final MethodIdIndex methodIdIndex;
		private final MethodIdMap methodIdMappings = new MethodIdMap(new HashMap<>());

		private MethodIdLookup(CommitDescriptor commitDescriptor, MethodIdIndex methodIdIndex) {
			this.commit = commitDescriptor;
			this.methodIdIndex = methodIdIndex;
		}

		public void persist() throws StorageException {
			methodIdIndex.storeUpdatedMappings(methodIdMappings);
		}

		public void preload(List<String> uniformPaths) throws StorageException {
			List<String> missingUniformPaths = new ArrayList<>(uniformPaths);
			// Paths already loaded for this commit are not read again, so repeated preloads do not
			// overwrite mappings inserted since.
			missingUniformPaths.removeAll(methodIdMappings.getUniformPaths());
			MethodIdMap allMappingsFor = methodIdIndex.getAllMappingsFor(missingUniformPaths);
			methodIdMappings.insertAll(allMappingsFor);
		}

		/**
		 * New locations get an id only in this cache; they reach MethodIdIndex only when persist
		 * is called.
		 */
		private MethodId getOrInsertMethodLocation(MethodLocation methodLocation) {
			return methodIdMappings.getOrInsertMethodLocation(methodLocation);
		}
	}
}
