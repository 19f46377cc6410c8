package com.melnevo.index.testimpact;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Index which persists for every test, the set of methods it covers as well as the reversed mapping from a method to
 * all tests which it is covered by.
 * <p>
 * Example for how this index may look like:
 * <ul>
 * <li>test1 -> covered methods 1, 2, 3</li>
 * <li>test2 -> covered methods 2, 3, 4</li>
 * <li>method1 -> covered by test1</li>
 * <li>method2 -> covered by test1, test2</li>
 * <li>method3 -> covered by test1, test2</li>
 * <li>method4 -> covered by test2</li>
 * </ul>
 * <p>
 * Note that this index has support for partitioned projects, so that the {@link #getTestsCoveringMethods(Collection, Collection)} method
 * can limit the request for partitions only.
 */
@Index(name = TestsToMethodsMapIndex.INDEX_NAME, options = {
		EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED,
		EStorageOption.ABBREVIATE_STRINGS })
public class TestsToMethodsMapIndex extends PartitionIndexBase implements IProjectIndex {

	/** Index name */
	public static final String INDEX_NAME = "tests-to-methods";

	/** To identify keys for test to methods mappings. */
	private static final byte[] TEST_PREFIX = new byte[] { 0x01 };

	/** To identify keys for methods to tests mapping. */
	private static final byte[] METHOD_PREFIX = new byte[] { 0x02 };

	/** Functional marker for "no timestamp". */
	private static final long NO_TIMESTAMP = -1;

	/**
	 * The number of methods for which entries are loaded from the index at once.
	 */
	private static final int MAX_METHOD_CHUNKS = 100;

	/** Constructor */
	public TestsToMethodsMapIndex(IStore store) {
		super(store);
	}

	/**
	 * Calculates and applies incremental changes based on a list of tests which were executed. It matches the methods
	 * which were covered by these test to what is currently stored in the indexes and decide whether tests are
	 * <ul>
	 * <li>newly covering methods,</li>
	 * <li>not covering methods anymore or</li>
	 * <li>still covering methods.</li>
	 * </ul>
	 * 
	 * @param timestamp       DatabaseCoverageTimestamp to persist for the new coverage.
	 * @param testMethodsList list of tests associated with a list of their covered methods
	 * @throws StorageException
	 */
	public void appendCoverageInfos(long timestamp, SetMap<PartitionAndTest, MethodId> testMethodsList,
			MethodToTestsMappingUpdater changeOperations) throws StorageException {
		// Change operations must be computed before the test keys are overwritten, because they
		// diff against the method sets still stored for each test; swapping the two calls would
		// diff the new coverage against itself and record no changes.
		calculateChangeOperations(testMethodsList, changeOperations);
		overwriteTestToMethodsMapping(timestamp, testMethodsList);
	}

	/**
	 * First calculates for all updated methods the old tests covering them, then applies the given operations to them
	 * and finally persists the result.
	 * 
	 * @param mappingUpdater holding a list of update operations
	 * @throws StorageException
	 */
	public void applyOperationsToMethodsToTestsMappings(MethodToTestsMappingUpdater mappingUpdater)
			throws StorageException {
		Set<MethodId> affectedMethods = mappingUpdater.getAffectedMethods();
		Set<String> affectedPartitions = mappingUpdater.getAffectedPartitions();
		// Methods are processed in chunks of at most 100 so that each read, apply and write cycle
		// touches a bounded number of keys; for example 250 affected methods give chunks of 100,
		// 100 and 50.
		Iterable<List<MethodId>> methodsToUpdateChunked = Iterables.partition(affectedMethods, MAX_METHOD_CHUNKS);
		for (List<MethodId> methodsChunk : methodsToUpdateChunked) {
			// Only the affected partitions are read, so method entries in other partitions are
			// neither loaded nor rewritten.
			Map<MethodId, PartitionedTestSet> methodToTestsMapping = getTestsCoveringMethods(
					methodsChunk, affectedPartitions);
			mappingUpdater.applyTo(methodToTestsMapping);
			// Each chunk is written back before the next is loaded, so a failure partway leaves
			// earlier chunks stored and later ones untouched.
			storeMethodsToTestsMapping(methodToTestsMapping);
		}
	}

	private void calculateChangeOperations(SetMap<PartitionAndTest, MethodId> testMethodsList,
	                                       MethodToTestsMappingUpdater changeOperations) throws StorageException {
		// The key list is copied once so that its order matches the order of the values returned
		// for the same keys; index i in both lists refers to the same test.
		List<PartitionAndTest> currentExecutedTests = new ArrayList<>(testMethodsList.getKeys());
		List<MethodSet> previouslyCoveredMethods =
				getMethodSetsCoveredBy(currentExecutedTests);

		// Relies on getMethodSetsCoveredBy returning one entry per requested test, in request
		// order, with null for tests that have no stored entry.
		for (int i = 0; i < testMethodsList.size(); i++) {
			MethodSet oldMethods = previouslyCoveredMethods.get(i);
			if (oldMethods == null) {
				// A test without stored coverage is treated as having covered nothing, so every
				// method it now covers counts as newly covered.
				oldMethods = new MethodSet(NO_TIMESTAMP);
			}
			PartitionAndTest testCase = currentExecutedTests.get(i);
			MethodSet newMethods = new MethodSet(NO_TIMESTAMP, testMethodsList.getCollection(testCase));
			// For the previously covered set of methods, find out, if some of them are not covered anymore. Vice versa,
			// for the newly covered methods, find out if some of them have not been covered by that test before.
			MethodSet methodsNotExecutedAnymore = MethodSet.getRelativeComplement(oldMethods, newMethods);
			MethodSet newlyExecutedMethods = MethodSet.getRelativeComplement(newMethods, oldMethods);

			for (MethodId method : methodsNotExecutedAnymore) {
				changeOperations.markAsNoLongerCoveredByTest(method, testCase);
			}
			for (MethodId method : newlyExecutedMethods) {
				changeOperations.markAsNewlyCoveredByTest(method, testCase);
			}
		}
	}

	private void storeMethodsToTestsMapping(Map<MethodId, PartitionedTestSet> methodLocationToTestsMapping)
			throws StorageException {
		PairList<byte[], byte[]> updatedEntries = new PairList<>();
		for (MethodId method : methodLocationToTestsMapping.keySet()) {
			PartitionedTestSet tests = methodLocationToTestsMapping.get(method);
			// One key is written per method and partition, so a method's tests are stored
			// separately for each partition it appears in.
			for (String partition : tests.getPartitions()) {
				updatedEntries.add(makeMethodKey(method, partition), serializeTestList(tests
						.getTestsFromPartition(partition)));
			}
		}
		store.put(updatedEntries);
	}

	private byte[] serializeTestList(UnmodifiableSet<String> testsPaths) throws StorageException {
		StorageStringAbbreviator abbreviator = store.getAbbreviator();
		List<Integer> abbreviations = abbreviator.abbreviate(new ArrayList<>(testsPaths));
		// Sorting the abbreviations keeps the serialized value the same for equal test sets,
		// whatever order the set iterates in.
		List<Integer> list = CollectionUtils.sort(abbreviations);
		// Each test is stored as a 4-byte abbreviation; for example 3 tests give a 12-byte value.
		byte[] data = new byte[list.size() * 4];
		for (int i = 0; i < list.size(); i++) {
			ByteArrayUtils.putIntIntoByteArray(data, i * 4, list.get(i));
		}
		return data;
	}

	private @NonNull List<String> deserializeTestList(byte[] data) throws StorageException {
		StorageStringAbbreviator abbreviator = store.getAbbreviator();
		List<String> tests = new ArrayList<>();
		// Assumes the value length is a multiple of 4, as written by serializeTestList; an empty
		// value yields an empty list.
		for (int offset = 0; offset < data.length; offset += 4) {
			tests.add(abbreviator.unabbreviate(ByteArrayUtils.getIntFromByteArray(data, offset)));
		}
		return tests;
	}

	/** Stores an index update. */
	/* package */ void storeTestsToMethodsMapIndexUpdate(TestsToMethodsMapIndexUpdate testsToMethodsMapIndexUpdate)
			throws StorageException {
		// The method entries are updated before the test entries.
		updateMethodToTestsMapping(testsToMethodsMapIndexUpdate.methodLocationToTests,
				testsToMethodsMapIndexUpdate.replace);
		updateTestToMethodIds(testsToMethodsMapIndexUpdate);
	}

	/**
	 * Removes the given method locations from all partitions that are currently
	 * configured for this index.
	 */
	/* package */ void removeMethodLocations(Collection<MethodId> methodLocations) throws StorageException {
		store.remove(makeMethodKeys(methodLocations, getPartitions()));
	}

	/**
	 * Update the list of tests for methods.
	 */
	private void updateMethodToTestsMapping(Map<MethodId, PartitionedTestSet> methodLocationToTests, boolean replace)
			throws StorageException {
		// With replace, the given test sets overwrite the stored ones for each listed partition;
		// otherwise the tests are only added to whatever is stored, by going through the updater's
		// read, apply and write cycle.
		if (replace) {
			storeMethodsToTestsMapping(methodLocationToTests);
		} else {
			MethodToTestsMappingUpdater methodToTestsMappingUpdater = new MethodToTestsMappingUpdater();
			for (Map.Entry<MethodId, PartitionedTestSet> methodLocationToTest : methodLocationToTests
					.entrySet()) {
				for (PartitionAndTest partitionAndTest : methodLocationToTest.getValue()) {
					methodToTestsMappingUpdater.markAsNewlyCoveredByTest(methodLocationToTest.getKey(),
							partitionAndTest);
				}
			}

			applyOperationsToMethodsToTestsMappings(methodToTestsMappingUpdater);
		}
	}

	private void updateTestToMethodIds(TestsToMethodsMapIndexUpdate testsToMethodsMapIndexUpdate) throws StorageException {
		PairList<byte[], byte[]> updatedEntries = new PairList<byte[], byte[]>();
		for (Map.Entry<PartitionAndTest, MethodSet> entry : testsToMethodsMapIndexUpdate.testToMethodLocations
				.entrySet()) {
			PartitionAndTest test = entry.getKey();
			MethodSet methodsCoveredByTest = entry.getValue();
			updatedEntries.add(makeTestKey(test), methodsCoveredByTest.serialize(store.getAbbreviator()));
		}
		store.put(updatedEntries);
	}

	/**
	 * Loads the tests which cover given methods.
	 */
	public Map<MethodId, PartitionedTestSet> getTestsCoveringMethods(Collection<MethodId> methods)
			throws StorageException {
		return getTestsCoveringMethods(methods, getPartitions());
	}

	/**
	 * Loads the tests which cover given methods for given partitions.
	 */
	public Map<MethodId, PartitionedTestSet> getTestsCoveringMethods(Collection<MethodId> methods, Collection<String> partitions)
			throws StorageException {
		Map<MethodId, PartitionedTestSet> result = new HashMap<>();

		// Builds one key per method and partition pair, so the number of lookups is the number of
		// methods times the number of partitions.
		List<byte[]> keys = makeMethodKeys(methods, partitions);
		List<byte[]> values = store.get(keys);
		CollectionUtils.forEachWithException(keys, values, (key, value) -> {
			Pair<MethodId, String> methodIdAndPartition = splitKeyToMethodIdAndPartition(key);
			// The method gets an entry in the result even when no partition has a stored value, so
			// every requested method appears in the map, possibly with an empty test set.
			PartitionedTestSet partitionedTestSet = result.computeIfAbsent(methodIdAndPartition.getFirst(), m -> new PartitionedTestSet());
			if (value == null) {
				return;
			}
			List<String> tests = deserializeTestList(value);
			partitionedTestSet.addAll(methodIdAndPartition.getSecond(), tests);
		});
		return result;
	}

	/** Loads the tests which cover a single method ID. See {@link #getTestsCoveringMethods(Collection)}. */
	public PartitionedTestSet getTestsCoveringMethod(MethodId method) throws StorageException {
		Map<MethodId, PartitionedTestSet> testsCoveringMethods = getTestsCoveringMethods(List
				.of(method));
		// computeIfAbsent covers the case where the map has no entry for this method, for example
		// when no partitions are configured and no keys were built.
		return testsCoveringMethods.computeIfAbsent(method, key -> new PartitionedTestSet());
	}

	/**
	 * Stores the given test to methods map in the index. For every test, the collection of methods it covers will be
	 * overwritten.
	 */
	private void overwriteTestToMethodsMapping(long timestamp,
						 SetMap<PartitionAndTest, MethodId> testMethodsList) throws StorageException {
		PairList<byte[], byte[]> keysValues = new PairList<>();
		for (PartitionAndTest testCase : testMethodsList.getKeys()) {
			byte[] key = makeTestKey(testCase);
			MethodSet newMethodSet = new MethodSet(timestamp, testMethodsList.getCollection(testCase));
			byte[] value = newMethodSet.serialize(store.getAbbreviator());
			keysValues.add(key, value);
		}
		store.put(keysValues);
	}

	/** Resolve a list of {@link PartitionAndTest} into {@link MethodSet}s. */
	/* package */ List<MethodSet> getMethodSetsCoveredBy(List<PartitionAndTest> tests) throws StorageException {
		StorageStringAbbreviator abbreviator = store.getAbbreviator();
		return CollectionUtils.mapWithException(
				store.get(makeTestKeys(tests)),
				value -> MethodSet.deserialize(value, abbreviator));
	}

	/** Creates a key in the test to methods mapping for a given partitioned test case. */
	private byte[] makeTestKey(PartitionAndTest testCase) throws StorageException {
		// Key layout: 1-byte prefix, 4-byte partition abbreviation, 4-byte test path abbreviation.
		// The partition comes first so that a prefix scan on prefix plus partition finds all tests
		// of one partition.
		return ByteArrayUtils.concat(
				TEST_PREFIX,
				ByteArrayUtils.intToByteArray(store.getAbbreviator()
						.abbreviate(testCase.getPartition())),
				ByteArrayUtils.intToByteArray(store.getAbbreviator()
						.abbreviate(testCase.getUniformPath())));
	}

	private List<byte[]> makeTestKeys(List<PartitionAndTest> testCases) throws StorageException {
		return CollectionUtils.mapWithException(testCases, testCase -> makeTestKey(testCase));
	}

	/**
	 * Creates a key which is a prefix of the `makeTestKey(partition, something)` key.
	 */
	private byte[] makeTestPrefixKey(String partition) throws StorageException {
		// Must match the first two parts of makeTestKey, otherwise the partition scans in
		// getAllTests and resolveTestsWithCoverage find nothing.
		return ByteArrayUtils.concat(TEST_PREFIX,
				ByteArrayUtils.intToByteArray(store.getAbbreviator().abbreviate(partition)));
	}

	/** Creates a key in the methods to tests mapping for a given partitioned method case. */
	private byte[] makeMethodKey(MethodId method, String partition) throws StorageException {
		// Key layout: 1-byte prefix, 4-byte path abbreviation, 4-byte method id, 4-byte partition
		// abbreviation, 13 bytes in total. splitKeyToMethodIdAndPartition reads the same offsets.
		return ByteArrayUtils.concat(METHOD_PREFIX,
				ByteArrayUtils.intToByteArray(store.getAbbreviator().abbreviate(method.getUniformPath())),
				ByteArrayUtils.intToByteArray(method.getId()),
				ByteArrayUtils.intToByteArray(store.getAbbreviator().abbreviate(partition)));
	}

	/**
	 * Given a key created by `makeMethodKey(method, partition)`, this method returns method and partition from the key.
	 */
	private Pair<MethodId, String> splitKeyToMethodIdAndPartition(byte[] key) throws StorageException {
		// Offsets follow makeMethodKey: the path is at 1, the method id at 5 and the partition at
		// 9.
		int offset = METHOD_PREFIX.length;
		int pathId = ByteArrayUtils.getIntFromByteArray(key, offset);
		String uniformPath = store.getAbbreviator().unabbreviate(pathId);
		offset += 4;
		int methodId = ByteArrayUtils.getIntFromByteArray(key, offset);
		offset += 4;
		String partition = store.getAbbreviator().unabbreviate(ByteArrayUtils.getIntFromByteArray(key, offset));

		return Pair.createPair(MethodIdPool.getOrCreate(uniformPath, methodId), partition);
	}

	/**
	 * Create methods keys for multiple methods and partitions.
	 */
	private List<byte[]> makeMethodKeys(Collection<MethodId> methods, Collection<String> partitions)
			throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		for (MethodId method : methods) {
			for (String partition : partitions) {
				keys.add(makeMethodKey(method, partition));
			}
		}
		return keys;
	}

	/**
	 * Returns all covering tests for given partitions and given methods. The result contains test paths aggregated by partitions.
	 */
	public PartitionedTestSet getAllCoveringTestsForMethodsMerged(Set<String> partitions,
			Set<MethodId> methods) throws StorageException {
		PartitionedTestSet result = new PartitionedTestSet();

		List<byte[]> keys = makeMethodKeys(methods, partitions);
		List<byte[]> values = store.get(keys);
		CollectionUtils.forEachWithException(keys, values, (key, value) -> {
			if (value == null) {
				return;
			}
			Pair<MethodId, String> methodIdAndPartition = splitKeyToMethodIdAndPartition(key);
			List<String> tests = deserializeTestList(value);
			result.addAll(methodIdAndPartition.getSecond(), tests);
		});
		return result;
	}

	/** Returns a list of all tests which are documented to cover at least one method in partitions. */
	public List<PartitionAndTest> getAllTests(Set<String> partitions) throws StorageException {
		List<PartitionAndTest> result = new ArrayList<>();
		StorageStringAbbreviator abbreviator = store.getAbbreviator();
		// The test path abbreviation starts after the prefix and the 4-byte partition
		// abbreviation, at offset 5.
		int testPathOffset = TEST_PREFIX.length + 4;
		for (String partition : partitions) {
			ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
				@Override
				protected synchronized void callbackWithException(byte[] key, byte[] value) throws StorageException {
					String testPath = abbreviator
							.unabbreviate(ByteArrayUtils.getIntFromByteArray(key, testPathOffset));
					PartitionAndTest partitionAndTest = new PartitionAndTest(partition, testPath);
					result.add(partitionAndTest);
				}
			};

			// Range queries must be enabled on the store before scanKeys is called.
			store.setAllowRangeQueries(true);
			store.scanKeys(makeTestPrefixKey(partition), callback);
			// Exceptions thrown inside the callback are collected and rethrown here, after the
			// scan has finished.
			callback.throwCaughtException();
		}
		return result;
	}

	/**
	 * Delete multiple mappings for tests. This method will ensure that for every test which will be deleted, it is also
	 * deleted from the list of tests covering each method.
	 */
	/* package */ void deleteTests(List<PartitionAndTest> testPartitionAndUniformPaths)
			throws StorageException {
		MethodToTestsMappingUpdater deleteOperations =
				calculateDeleteOperations(testPartitionAndUniformPaths);
		// Method entries must be updated before the test keys are removed, because the delete
		// operations come from the methods stored under those test keys.
		applyOperationsToMethodsToTestsMappings(deleteOperations);
		store.remove(makeTestKeys(testPartitionAndUniformPaths));
	}

	/**
	 * Calculate the delete operations for deleting the given list of tests from the index.
	 */
	private MethodToTestsMappingUpdater calculateDeleteOperations(List<PartitionAndTest> testPartitionAndUniformPaths)
			throws StorageException {
		List<MethodSet> coveredMethods =
				getMethodSetsCoveredBy(testPartitionAndUniformPaths);
		MethodToTestsMappingUpdater mappingUpdater = new MethodToTestsMappingUpdater();
		for (int i = 0; i < testPartitionAndUniformPaths.size(); i++) {
			MethodSet oldMethods = coveredMethods.get(i);
			// Tests without a stored entry produce no operations.
			if (oldMethods != null) {
				PartitionAndTest testCase = testPartitionAndUniformPaths.get(i);
				for (MethodId method : oldMethods) {
					mappingUpdater.markAsNoLongerCoveredByTest(method, testCase);
				}
			}
		}
		return mappingUpdater;
	}

	/** Returns all methods which are covered by a test. */
	public Set<MethodId> getMethodsCoveredBy(UniformPath pathToTest, Collection<String> partitions) throws StorageException {
		List<PartitionAndTest> testInAllPartitions = resolveTestInPartitions(pathToTest, partitions);
		// Combines the covered methods of the test across all given partitions, without
		// duplicates; partitions where the test has no entry contribute nothing.
		return getMethodsCoveredBy(testInAllPartitions).stream().flatMap(Collection::stream).collect(Collectors.toSet());
	}

	// Scans every test key in each partition and keeps those whose path is in testPaths, so the
	// cost grows with the number of stored tests, not with the number of requested paths.
	public List<PartitionAndTest> resolveTestsWithCoverage(Set<String> testPaths,
	                                                       Iterable<String> partitions) throws StorageException {
		List<PartitionAndTest> result = new ArrayList<>();
		StorageStringAbbreviator abbreviator = store.getAbbreviator();
		int testPathOffset = TEST_PREFIX.length + 4;
		for (String partition : partitions) {
			ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
				@Override
				protected synchronized void callbackWithException(byte[] key, byte[] value) throws StorageException {
					String testUniformPath = abbreviator
							.unabbreviate(ByteArrayUtils.getIntFromByteArray(key, testPathOffset));
					if (testPaths.contains(testUniformPath)) {
						result.add(new PartitionAndTest(partition, testUniformPath));
					}
				}
			};
			store.setAllowRangeQueries(true);
			store.scanKeys(makeTestPrefixKey(partition), callback);
			callback.throwCaughtException();
		}
		return result;
	}

	/**
	 * Returns a list of possible testPartitionsAndUniformPaths for given test path in all given partitions.
	 * The requested test doesn't necessarily be contained in the returned {@link PartitionAndTest} list.
	 */
	private static List<PartitionAndTest> resolveTestInPartitions(UniformPath pathToTest, Collection<String> partitions) {
		// Builds one candidate per partition without checking the store, so some of the returned
		// pairs may not exist in the index.
		return CollectionUtils.map(partitions, p -> new PartitionAndTest(p, pathToTest.toString()));
	}

	/**
	 * Returns the methods covered by the list of tests.
	 * <p>
	 * The size of the returned list and the index of its individual elements correspond to the given list of tests.
	 */
	public List<Set<MethodId>> getMethodsCoveredBy(List<PartitionAndTest> testCases) throws StorageException {
		List<MethodSet> methodSets = getMethodSetsCoveredBy(testCases);
		return CollectionUtils.map(methodSets, methodSet -> {
			// Tests without a stored entry map to an empty set, which keeps the result aligned by
			// index with the input list.
			if (methodSet == null) {
				return Collections.emptySet();
			}
			return methodSet.toSet();
		});
	}

	/** All method IDs */
	public Set<MethodId> getAllMethodIds() throws StorageException {
		Set<MethodId> keys = new HashSet<>();

		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected synchronized void callbackWithException(byte[] key, byte[] value) throws StorageException {
				keys.add(splitKeyToMethodIdAndPartition(key).getFirst());
			}
		};

		store.setAllowRangeQueries(true);
		store.scanKeys(METHOD_PREFIX, callback);
		callback.throwCaughtException();

		return keys;
	}

	/**
	 * Returns a set of methods to tests mapping.
	 * <p>
	 * NOTE: This is a quick and dirty method and should only be used when you know that the number of files and thus the
	 * number of keys in the persistence is very low.
	 * </p>
	 */
	@VisibleForTesting
	public Map<MethodId, PartitionedTestSet> getAllMethodEntries() throws StorageException {
		Map<MethodId, PartitionedTestSet> result = new HashMap<>();
		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				Pair<MethodId, String> methodIdAndPartition = splitKeyToMethodIdAndPartition(key);
				PartitionedTestSet partitionedTestSet = result.computeIfAbsent(methodIdAndPartition.getFirst(), methodId -> new PartitionedTestSet());
				partitionedTestSet.addAll(methodIdAndPartition.getSecond(), deserializeTestList(value));
			}
		};
		store.setAllowRangeQueries(true);
		// This uses scan rather than scanKeys because the values are needed to deserialize the
		// test lists.
		store.scan(METHOD_PREFIX, callback);
		callback.throwCaughtException();
		return result;
	}

	/**
	 * Returns a set of tests to methods mapping.
	 * <p>
	 * NOTE: This is a quick and dirty method and should only be used when you know that the number of files and thus the
	 * number of keys in the persistence is very low.
	 * </p>
	 */
	@VisibleForTesting
	public Map<PartitionAndTest, MethodSet> getAllTestEntries() throws StorageException {
		store.setAllowRangeQueries(true);
		StorageStringAbbreviator abbreviator = store.getAbbreviator();
		int testPathOffset = TEST_PREFIX.length + 4;
		Map<PartitionAndTest, MethodSet> result = new HashMap<>();
		for (String partition : getPartitions()) {
			PairList<byte[], byte[]> entries = store.getEntriesStartingWith(makeTestPrefixKey(partition));

			for (Iterator<Pair<byte[], byte[]>> iterator = entries.iterator(); iterator.hasNext();) {
				Pair<byte[], byte[]> entry = iterator.next();
				String testUniformPath = abbreviator
						.unabbreviate(ByteArrayUtils.getIntFromByteArray(entry.getFirst(), testPathOffset));
				result.put(new PartitionAndTest(partition, testUniformPath), MethodSet.deserialize(entry.getSecond(), abbreviator));
			}
		}
		return result;
	}

	/** Returns multiple test entries of the index */
	public Map<PartitionAndTest, MethodSet> getTestEntries(List<PartitionAndTest> tests) throws StorageException {
		StorageStringAbbreviator abbreviator = store.getAbbreviator();
		Map<PartitionAndTest, MethodSet> result = new HashMap<>();

		List<byte[]> keys = makeTestKeys(tests);
		List<byte[]> values = store.get(keys);
		// Values come back in key order, so index i of values belongs to tests.get(i); tests
		// without an entry are left out of the map.
		for (int i = 0; i < tests.size(); i++) {
			if (values.get(i) != null) {
				result.put(tests.get(i), MethodSet.deserialize(values.get(i), abbreviator));
			}
		}
		return result;
	}

}
