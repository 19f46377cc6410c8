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
import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;
import org.solmerio.lib.commons.collections.IntList;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.LineOffsetUtils;

/** Integrates the coverage of {@link MultiFileRangeCoverageInfo}s into an index structure */
public class TestwiseCoverageIntegrator {

	private static final Logger LOGGER = LogManager.getLogger();

	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private MethodInfoIndex methodInfoIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestsToMethodsMapIndex newTestsToMethodsMapIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ImpactedTestsIndex impactedTestsIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestwiseCoverageChangeIndex testwiseCoverageChangeIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private MethodIdIndex methodIdIndex;

	private MethodIdLookup methodIdLookup;
	private BasicTokenElementIndex basicTokenElementIndex;
	private Map<String, PairList<LineBasedRegion, MethodId>> methodInfoMap = null;

	/** Collects the changes to the methods-to-tests mappings, which are applied on persist. */
	private final MethodToTestsMappingUpdater changeOperations = new MethodToTestsMappingUpdater();

	/** Persist internal structures in indices */
	public void persist() throws StorageException {
		// Applies the method-to-tests changes gathered by earlier appendCoverageInfos calls. The
		// lookup is persisted afterwards, and only if a commit has been processed since this
		// object was created.
		newTestsToMethodsMapIndex.applyOperationsToMethodsToTestsMappings(changeOperations);
		if (methodIdLookup != null) {
			methodIdLookup.persist();
		}
	}

	/** Adds coverage infos to the index structure */
	public void appendCoverageInfos(CommitDescriptor commit, String partition,
			PairList<String, MultiFileRangeCoverageInfo> multiFileRangeCoverageInfos) throws StorageException {
		// This must run first. convertToTestsToMethodsMapping reads methodInfoMap, and a path that
		// was not prefetched here yields no covered methods.
		prefetchMethodInfos(commit, multiFileRangeCoverageInfos.getSecondList());
		SetMap<PartitionAndTest, MethodId> methodInfoSetMap = convertToTestsToMethodsMapping(partition,
				multiFileRangeCoverageInfos);
		newTestsToMethodsMapIndex.addPartition(partition);
		newTestsToMethodsMapIndex.appendCoverageInfos(commit.getTimestamp(), methodInfoSetMap, changeOperations);

		// The change entry for this commit is read, extended and written back. Several calls for
		// the same commit therefore accumulate changed tests instead of replacing them.
		TestChangeEntry testChangeEntry = testwiseCoverageChangeIndex.getExistingOrEmptyEntry(commit);
		testChangeEntry.addChangedTests(methodInfoSetMap.getKeys());
		testwiseCoverageChangeIndex.setEntry(testChangeEntry);
	}

	/** Deletes all mappings for provided tests. */
	public void deleteTests(CommitDescriptor commit, List<PartitionAndTest> testPartitionAndUniformPaths)
			throws StorageException {
		// The tests are removed from both the mapping index and the impacted-tests index, and then
		// recorded as deleted in this commit's change entry.
		newTestsToMethodsMapIndex.deleteTests(testPartitionAndUniformPaths);
		impactedTestsIndex.removeTests(testPartitionAndUniformPaths);
		TestChangeEntry testChangeEntry = testwiseCoverageChangeIndex.getExistingOrEmptyEntry(commit);
		testChangeEntry.addDeletedTests(testPartitionAndUniformPaths);
		testwiseCoverageChangeIndex.setEntry(testChangeEntry);
	}

	/**
	 * Converts the ranges covered by tests from the {@link MultiFileRangeCoverageInfo}s into a set of methods covered
	 * by tests, using the method locations stored in the methodInfoMap.
	 */
	private SetMap<PartitionAndTest, MethodId> convertToTestsToMethodsMapping(String partition,
			PairList<String, MultiFileRangeCoverageInfo> coverageInfosByPartitionAndTest) {
		SetMap<PartitionAndTest, MethodId> methodInfoSetMap = new SetMap<>();
		for (Pair<String, MultiFileRangeCoverageInfo> entry : coverageInfosByPartitionAndTest) {
			Set<MethodId> coveredMethods = aggregateMultiFileCoverageToMethods(entry.getSecond());
			// All tests in this batch share the one given partition. A test whose coverage hits no
			// known method still gets a key with an empty set, so it is reported as changed.
			methodInfoSetMap.addAll(new PartitionAndTest(partition, entry.getFirst()), coveredMethods);
		}
		return methodInfoSetMap;
	}

	/**
	 * Load MethodInfos for all MethodLocation in the given {@code collection}
	 */
	private void prefetchMethodInfos(CommitDescriptor commitDescriptor,
			Collection<MultiFileRangeCoverageInfo> coverageInfos) throws StorageException {

		// The MethodIdLookup has to be reloaded if it is outdated
		// I.e. if the commit has changed
		if (methodIdLookup == null || !methodIdLookup.commit.equals(commitDescriptor)) {
			methodIdLookup = new MethodIdLookup(commitDescriptor, methodIdIndex);
			methodInfoMap = new HashMap<>();
		}

		// Each path is listed once, even if several tests cover it. This avoids fetching the same
		// path's data repeatedly.
		List<String> allCoveredUniformPaths = coverageInfos.stream()
				.flatMap(
						multiFileRangeCoverageInfo -> multiFileRangeCoverageInfo.getCoverage().keySet()
								.stream())
				.distinct().collect(Collectors.toList());

		methodIdLookup.preload(allCoveredUniformPaths);

		// The paths are fetched in batches of 1000. For example, 2500 paths give three index reads
		// of 1000, 1000 and 500.
		List<List<String>> uniformPathPartitions = Lists.partition(allCoveredUniformPaths, 1000);
		for (List<String> uniformPathPartition : uniformPathPartitions) {
			prefetchMethodIds(uniformPathPartition);
		}
	}

	/** Fills the methodInfoMap with the line regions and method ids of all methods in the given paths. */
	private void prefetchMethodIds(List<String> uniformPaths) throws StorageException {
		List<BasicTokenElementInfo> tokenElements = basicTokenElementIndex.getValues(uniformPaths);
		List<MethodInfoContainer> containers = methodInfoIndex.getMethodContainersWithoutCrossAnnotationInfo(
				uniformPaths);

		// Both index results are read by position i. This relies on each result list matching
		// uniformPaths in order and length, with null for a path that has no entry.
		for (int i = 0; i < uniformPaths.size(); i++) {
			if (containers.get(i) != null) {
				String uniformPath = uniformPaths.get(i);

				if (tokenElements.get(i) == null) {
					LOGGER.warn(
							"Could not find TokenElementInfo for path: '" + uniformPath + "'. Skipping.");
					continue;
				}

				// The method regions are stored as character offsets. They are converted to lines
				// because the coverage data is given per line.
				LineOffsetConverter converter = new LineOffsetConverter(tokenElements.get(i).getText());

				for (OffsetBasedRegion region : containers.get(i).keySet()) {
					LineBasedRegion lineBasedRegion = LineOffsetUtils.convertToLineRegion(region, converter);
					MethodLocation methodLocation = new MethodLocation(uniformPath, region);

					// An unknown location gets a new id here. That id stays in memory until
					// persist() is called.
					MethodId methodId = methodIdLookup.getOrInsertMethodLocation(methodLocation);

					// A path that was already prefetched for the same commit gets its methods
					// appended a second time. The duplicate ids are harmless because the results
					// are collected into sets.
					PairList<LineBasedRegion, MethodId> methodList = methodInfoMap.computeIfAbsent(uniformPath,
							path -> new PairList<>());
					methodList.add(lineBasedRegion, methodId);
				}
			}
		}
	}

	/**
	 * Maps coverage data into related covered methods.
	 */
	private Set<MethodId> aggregateMultiFileCoverageToMethods(
			MultiFileRangeCoverageInfo multiFileRangeCoverageInfo) {
		Set<MethodId> methodInfoSetMap = new HashSet<>();
		Map<String, IntList> coverage = multiFileRangeCoverageInfo.getCoverage();
		for (String uniformPath : coverage.keySet()) {
			// A covered file with no method data contributes nothing.
			PairList<LineBasedRegion, MethodId> methodInfos = methodInfoMap.get(uniformPath);
			if (methodInfos != null) {
				methodInfoSetMap.addAll(aggregateRangesToCoveredMethods(methodInfos, coverage.get(uniformPath)));
			}
		}
		return methodInfoSetMap;
	}

	/**
	 * Maps coverage data into related covered methods.
	 */
	private static Collection<MethodId> aggregateRangesToCoveredMethods(
			PairList<LineBasedRegion, MethodId> methodInfos,
			IntList coveredRanges) {
		Set<MethodId> methodsCoveredByTests = new HashSet<>();
		for (Pair<LineBasedRegion, MethodId> pair : methodInfos) {
			LineBasedRegion lineBasedRegion = pair.getFirst();
			// A method counts as covered as soon as any one of its lines is covered.
			if (isCovering(coveredRanges, lineBasedRegion)) {
				methodsCoveredByTests.add(pair.getSecond());
			}
		}
		return methodsCoveredByTests;
	}

	/** Returns true if a method's region is at least touched by covered lines specified. */
	private static boolean isCovering(IntList coveredRanges, LineBasedRegion lineBasedRegion) {
		for (int i = 0; i < coveredRanges.getSize(); i++) {
			// Both ends are inclusive. For example, a method spanning lines 10 to 20 is covered by
			// line 10 or line 20, but not by line 21.
			if (lineBasedRegion.getStart() <= coveredRanges.get(i) && coveredRanges.get(i) <= lineBasedRegion.getEnd()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Caches data needed for locating tests to methods relations. Thereby the MethodId of a specific method can be
	 * queried.
	 * <p>
	 * Allows serialization of data to the indices and should therefore eventually persisted using
	 * {@link #persist()}
	 */
	private static class MethodIdLookup {

		private final CommitDescriptor commit;
		private final MethodIdIndex methodIdIndex;
		/** Buffers the mappings created during earlier executions of the overlying service */
		private final MethodIdMap methodIdMappings = new MethodIdMap(new HashMap<>());

		private MethodIdLookup(CommitDescriptor commitDescriptor, MethodIdIndex methodIdIndex) {
			this.commit = commitDescriptor;
			this.methodIdIndex = methodIdIndex;
		}

		/** Persists the updates in the index */
		public void persist() throws StorageException {
			methodIdIndex.storeUpdatedMappings(methodIdMappings);
		}

		/** Preloads the mappings for a list of uniform paths */
		public void preload(List<String> uniformPaths) throws StorageException {
			List<String> missingUniformPaths = new ArrayList<>(uniformPaths);
			// Only paths that are not yet buffered are read from the index. This keeps mappings
			// inserted since the last load from being overwritten.
			missingUniformPaths.removeAll(this.methodIdMappings.getUniformPaths());
			MethodIdMap allMappingsFor = this.methodIdIndex.getAllMappingsFor(missingUniformPaths);
			this.methodIdMappings.insertAll(allMappingsFor);
		}

		/**
		 * Returns the {@link MethodId} for a specific {@link MethodLocation}. Activates the indexer, i.e. creates a
		 * shorter Id for locations unknown up until now.
		 */
		private MethodId getOrInsertMethodLocation(MethodLocation methodLocation) {
			return methodIdMappings.getOrInsertMethodLocation(methodLocation);
		}

	}

	/** Allows access of {@link BasicTokenElementInfo}s. */
	public void setBasicTokenElementIndex(BasicTokenElementIndex basicTokenElementIndex) {
		this.basicTokenElementIndex = basicTokenElementIndex;
	}
}
