package com.melnevo.index.testimpact;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.melnevo.commons.utils.StringPool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Contains the mapping from methods to the tests that cover them and from tests to the methods they cover.
 */
@Index(name = TestsToMethodsMapIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class TestsToMethodsMapIndex extends PartitionIndexBase implements IProjectIndex {

    /** The name of the index i.e. the directory name under which it is persisted. */
    public static final String INDEX_NAME = "tests-to-methods";

    /** Prefix for keys mapping to test information. */
    private static final String TEST_PREFIX = "t#";

    /** Prefix for keys mapping to method information. */
    private static final String METHOD_PREFIX = "m#";

    private static final long NO_TIMESTAMP = -1L;

    /** Key of the list of partitions the index holds coverage of. */
    private static final String PARTITIONS_KEY = "#partitions#";

    /** Number of methods whose test mappings are loaded, updated and stored in one batch. */
    private static final int MAX_METHOD_CHUNKS = 100;

    /**
     * Constructor
     */
    public TestsToMethodsMapIndex(IStore store) {
        super(store);
    }

    /**
     * Stores the coverage info for a list of test and method combinations and records the resulting
     * change operations for the method entries.
     */
    public void appendCoverageInfos(long timestamp, SetMap<PartitionAndTest, MethodId> testMethodsList,
                                    MethodToTestsMappingUpdater changeOperations)
            throws StorageException {
        // The change operations must be calculated before the test entries are overwritten,
        // because the calculation reads the previous test entries that the overwrite replaces.
        calculateChangeOperations(testMethodsList, changeOperations);

        // store the update test mappings
        overwriteTestToMethodsMapping(timestamp, testMethodsList);
    }

    /**
     * Applies the operations of the given updater to the already existing method entries, chunk by chunk,
     * and stores the resulting mappings.
     */
    public void applyOperationsToMethodsToTestsMappings(MethodToTestsMappingUpdater mappingUpdater)
            throws StorageException {
        Set<MethodId> affectedMethods = mappingUpdater.getAffectedMethods();
        // Loads, updates and writes back at most MAX_METHOD_CHUNKS method entries at a time. For
        // example, 250 affected methods are handled in three rounds of 100, 100 and 50.
        Iterable<List<MethodId>> methodsToUpdateChunked = Iterables.partition(affectedMethods, MAX_METHOD_CHUNKS);
        for (List<MethodId> methodsChunk : methodsToUpdateChunked) {
            Map<MethodId, TestSet> methodToTestsMapping = getMethodLocationToTestsMapping(methodsChunk);
            // Modifies the loaded mapping in place, and then the same map is written back.
            mappingUpdater.applyTo(methodToTestsMapping);
            storeMethodsToTestsMapping(methodToTestsMapping);
        }
    }

    /**
     * Calculates which methods are no longer covered and which are newly covered by each test and records
     * these changes in the given updater.
     *
     * @param testMethodsList The new test coverage data
     */
    private void calculateChangeOperations(SetMap<PartitionAndTest, MethodId> testMethodsList,
                                           MethodToTestsMappingUpdater changeOperations)
            throws StorageException {

        List<PartitionAndTest> currentExecutedTests = new ArrayList<>(testMethodsList.getKeys());
        // Reads the old entries for the executed tests in the same order as currentExecutedTests,
        // so index i of both lists refers to the same test. A test that has no stored entry yields
        // null at its position.
        List<MethodSet> previouslyCoveredMethods = getMethodSetsCoveredBy(currentExecutedTests);
        for (int i = 0; i < testMethodsList.size(); i++) {
            MethodSet oldMethods = previouslyCoveredMethods.get(i);
            // A test without a stored entry is treated as having covered nothing before, so every
            // method it covers now is reported as newly covered.
            if (oldMethods == null) {
                oldMethods = new MethodSet(NO_TIMESTAMP);
            }
            PartitionAndTest testCase = currentExecutedTests.get(i);
            MethodSet newMethods = new MethodSet(NO_TIMESTAMP, testMethodsList.getCollection(testCase));
            // Only the difference between the old and the new coverage becomes an operation. For
            // example, old {a, b} and new {b, c} give "no longer covered" for a and "newly
            // covered" for c, and b stays untouched.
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

    /**
     * Calculate the methods to test mapping for the previously existing entries.
     */
    private Map<MethodId, TestSet> getMethodLocationToTestsMapping(List<MethodId> allAffectedMethods)
            throws StorageException {
        List<TestSet> previouslyCoveringTests = getTestsCoveringMethods(allAffectedMethods);

        Map<MethodId, TestSet> mapping = new HashMap<>();

        for (int i = 0; i < allAffectedMethods.size(); i++) {
            // Relies on getTestsCoveringMethods returning one TestSet per input method in input
            // order. A missing entry comes back as an empty set, so the map never holds null
            // values.
            TestSet tests = previouslyCoveringTests.get(i);
            mapping.put(allAffectedMethods.get(i), tests);
        }
        return mapping;
    }

    /**
     * Store the entries given in a map representation, mapping a method to
     * all test cases that cover it.
     *
     * @param methodLocationToTestsMapping The mapping of the methods to the test cases that cover a method
     */
    private void storeMethodsToTestsMapping(
            Map<MethodId, TestSet> methodLocationToTestsMapping) throws StorageException {
        PairList<String, byte[]> updatedEntries = new PairList<>();
        for (MethodId method : methodLocationToTestsMapping.keySet()) {
            TestSet tests = methodLocationToTestsMapping.get(method);
            // Every method in the map is written, including those whose TestSet is now empty. The
            // key is kept with an empty value and is not removed.
            updatedEntries.add(makeMethodKey(method), tests.serialize());
        }
        store.putWithStrings(updatedEntries);
    }

    /**
     * Persists the result of a {@link TestsToMethodsMapIndexUpdate}.
     */
    void storeTestsToMethodsMapIndexUpdate(TestsToMethodsMapIndexUpdate testsToMethodsMapIndexUpdate)
            throws StorageException {
        // The method entries are written before the test entries.
        updateMethodToTestsMapping(testsToMethodsMapIndexUpdate.methodLocationToTests,
                testsToMethodsMapIndexUpdate.replace);
        updateTestToMethodIds(testsToMethodsMapIndexUpdate);
    }

    /**
     * Removes methods from this index.
     */
    void removeMethodLocations(Collection<MethodId> methodLocations)
            throws StorageException {
        store.removeWithStrings(makeMethodKeys(methodLocations));
    }

    /**
     * Updates the method to tests index according to the given mapping. If replace is not set, this will only
     * add test cases to the already existing index, if it is set the data for the methods will be replaced.
     */
    private void updateMethodToTestsMapping(Map<MethodId, TestSet> methodLocationToTests,
                                            boolean replace) throws StorageException {
        if (replace) {
            storeMethodsToTestsMapping(methodLocationToTests);
        } else {
            MethodToTestsMappingUpdater methodToTestsMappingUpdater = new MethodToTestsMappingUpdater();
            for (Map.Entry<MethodId, TestSet> methodLocationToTest :
                    methodLocationToTests.entrySet()) {
                for (PartitionAndTest partitionAndTest : methodLocationToTest.getValue()) {
                    methodToTestsMappingUpdater.markAsNewlyCoveredByTest(methodLocationToTest.getKey(), partitionAndTest);
                }
            }
            applyOperationsToMethodsToTestsMappings(methodToTestsMappingUpdater);
        }
    }

    /**
     * Stores the test to methods entries of the given update.
     */
    private void updateTestToMethodIds(TestsToMethodsMapIndexUpdate testsToMethodsMapIndexUpdate)
            throws StorageException {
        PairList<String, byte[]> updatedEntries = new PairList<>();
        for (
                Map.Entry<PartitionAndTest, MethodSet> entry :
                testsToMethodsMapIndexUpdate.testToMethodLocations.entrySet()) {
            PartitionAndTest test = entry.getKey();
            MethodSet methodsCoveredByTest = entry.getValue();
            updatedEntries.add(makeTestKey(test), methodsCoveredByTest.serialize());
        }
        store.putWithStrings(updatedEntries);
    }

    /**
     * For each of the methods given as input, the full list of test cases (from any partition)
     * that cover the method is constructed, and those test cases are placed as an entry
     * in the output list.
     */
    public List<TestSet> getTestsCoveringMethods(List<MethodId> methods) throws StorageException {
        List<byte[]> values = store.getWithStrings(makeMethodKeys(methods));
        // Missing method entries become empty TestSets, so callers never receive null elements.
        return CollectionUtils.map(values, TestSet::deserializeOrEmptySetIfNull);
    }

    /** Returns the test cases (from any partition) that cover each of the methods, by method. */
    public Map<MethodId, TestSet> getTestsCoveringMethods(Set<MethodId> methods) throws StorageException {
        List<MethodId> methodList = new ArrayList<>(methods);
        List<TestSet> tests = getTestsCoveringMethods(methodList);
        Map<MethodId, TestSet> result = new HashMap<>();
        for (int i = 0; i < methodList.size(); i++) {
            result.put(methodList.get(i), tests.get(i));
        }
        return result;
    }

    /** Records that the index holds coverage of the partition. */
    public void addPartition(String partition) throws StorageException {
        addPartitions(Collections.singleton(partition));
    }

    /** Records that the index holds coverage of the partitions. */
    public void addPartitions(Collection<String> partitions) throws StorageException {
        Set<String> allPartitions = new TreeSet<>(getPartitions());
        if (allPartitions.addAll(partitions)) {
            store.putWithString(PARTITIONS_KEY, StorageUtils.serialize(new ArrayList<>(allPartitions)));
        }
    }

    /** Returns the partitions the index holds coverage of (see {@link #addPartitions(Collection)}). */
    @Override
    public List<String> getPartitions() throws StorageException {
        return CollectionUtils.emptyIfNull(StorageUtils.deserializeStringList(store.getWithString(PARTITIONS_KEY)));
    }

    /**
     * Returns the test cases that cover a specific method
     *
     * @param method the method whose tests should be fetched
     * @return the tests (from any partition) that cover this method
     */
    public TestSet getTestsCoveringMethod(MethodId method) throws StorageException {
        return TestSet.deserializeOrEmptySetIfNull(store.getWithString(makeMethodKey(method)));
    }

    /**
     * Since we're overriding the complete list of methods that are executed by any of the tests
     * given as keys in the input map, we don't need to care about the previous data that we
     * stored that and thus can just override them.
     */
    private void overwriteTestToMethodsMapping(long timestamp, SetMap<PartitionAndTest, MethodId> testMethodsList)
            throws StorageException {
        PairList<String, byte[]> keysValues = new PairList<>();
        for (PartitionAndTest testCase : testMethodsList.getKeys()) {
            String key = makeTestKey(testCase);
            // Test entries keep the upload timestamp. The MethodSets built during change
            // calculation use NO_TIMESTAMP because they are only compared and never stored.
            MethodSet newMethodSet = new MethodSet(timestamp, testMethodsList.getCollection(testCase));
            byte[] value = newMethodSet.serialize();
            keysValues.add(key, value);
        }
        store.putWithStrings(keysValues);
    }

    /**
     * For each of the tests given as an input, the set of methods that were previously executed
     * by that test are constructed, and these sets of methods are placed as an entry in the
     * output list.
     */
    List<MethodSet> getMethodSetsCoveredBy(List<PartitionAndTest> tests) throws StorageException {
        // The result lines up with the input list by index. A test that has no stored entry yields
        // a null element; getMethodsCoveredBy and calculateDeleteOperations handle that case.
        return CollectionUtils.map(store.getWithStrings(makeTestKeys(tests)), MethodSet::deserialize);
    }

    /**
     * Creates the index key for a test case.
     */
    private static String makeTestKey(PartitionAndTest testCase) {
        // Test keys are scoped by partition through makeKey, while method keys below carry no
        // partition. This means one method entry collects tests from all partitions.
        return makeKey(testCase.getPartition(), TEST_PREFIX + testCase.getUniformPath());
    }

    /**
     * Creates a test key entry for every test case given as input.
     */
    private static List<String> makeTestKeys(List<PartitionAndTest> testCases) {
        return CollectionUtils.map(testCases, TestsToMethodsMapIndex::makeTestKey);
    }

    /**
     * Prepends the prefix to specify that a key is an index for method data.
     */
    private static String makeMethodKey(MethodId method) {
        return METHOD_PREFIX + method.toIndexKey();
    }

    /**
     * Creates methods keys for a list of ids.
     */
    private static List<String> makeMethodKeys(Collection<MethodId> methods) {
        return CollectionUtils.map(methods, TestsToMethodsMapIndex::makeMethodKey);
    }

    /**
     * Retains only those methods in the list that are covered by at least one test of the given partitions.
     *
     * @param methods Potentially some of the methods in this list are part of the coverage index.
     * @return A set containing only methods which are covered by at least one test of the given partitions.
     */
    public Set<MethodId> retainMethodsWithTestwiseCoverage(List<MethodId> methods, Set<String> partitions)
            throws StorageException {
        List<String> keys = CollectionUtils.map(methods, TestsToMethodsMapIndex::makeMethodKey);
        // Unlike getTestsCoveringMethods, this does not substitute empty sets, which is why the
        // null check follows.
        List<TestSet> testsPerMethod = CollectionUtils.map(store.getWithStrings(keys), TestSet::deserialize);

        Set<MethodId> methodsWithTestwiseCoverage = new HashSet<>();

        // Walks methods and testsPerMethod pairwise; the store result is in the same order as the
        // keys.
        CollectionUtils.forEach(methods, testsPerMethod, ((method, tests) -> {
            if (tests != null && tests.stream().anyMatch(partitionAndTest ->
                    partitions.contains(partitionAndTest.getPartition()))) {
                methodsWithTestwiseCoverage.add(method);
            }
        }));

        return methodsWithTestwiseCoverage;
    }

    /** Returns all tests that given methods have previously been run for with in supplied partitions. */
    public Set<PartitionAndTest> getAllCoveringTestsForMethodsMerged(
            Set<String> partitions,
            Set<MethodId> methods
    ) throws StorageException {
        List<TestSet> values = getTestsCoveringMethods(new ArrayList<>(methods));
        // Tests are filtered by partition after loading, since method entries hold tests of every
        // partition.
        return values.stream().flatMap(TestSet::stream).filter(test -> partitions.contains(test.getPartition()))
                .collect(Collectors.toSet());
    }



    /**
     * Returns all tests whose coverage is stored within this index.
     */
    public List<PartitionAndTest> getAllTests(Set<String> partitions) throws StorageException {
        List<PartitionAndTest> result = new ArrayList<>();
        for (String partition : partitions) {
            final String keyPrefix = makeKey(partition, TEST_PREFIX);
            store.scanKeys(keyPrefix, (key, value) -> {
                // Strips the partition-scoped prefix so that only the test's uniform path remains.
                int offset = keyPrefix.length();
                String keyString = StringPool.intern(new String(key, offset, key.length - offset));
                PartitionAndTest partitionAndTest =
                        new PartitionAndTest(StringPool.intern(partition), keyString);
                result.add(partitionAndTest);
            });
        }
        return result;
    }

    /** Returns the tests of the paths that have coverage stored in the partitions. */
    public List<PartitionAndTest> resolveTestsWithCoverage(Set<String> testPaths, Iterable<String> partitions)
            throws StorageException {
        List<PartitionAndTest> candidates = new ArrayList<>();
        for (String partition : partitions) {
            for (String testPath : testPaths) {
                candidates.add(new PartitionAndTest(partition, testPath));
            }
        }
        List<byte[]> values = store.getWithStrings(makeTestKeys(candidates));
        List<PartitionAndTest> result = new ArrayList<>();
        for (int i = 0; i < candidates.size(); i++) {
            if (values.get(i) != null) {
                result.add(candidates.get(i));
            }
        }
        return result;
    }

    /**
     * Removes the tests from the test to methods index and their occurrence in the method to test index entries.
     */
    void deleteTests(List<PartitionAndTest> testPartitionAndUniformPaths)
            throws StorageException {
        MethodToTestsMappingUpdater deleteOperations = calculateDeleteOperations(testPartitionAndUniformPaths);
        // Method entries are cleaned before the test entries are removed, because the delete
        // operations are calculated from the test entries.
        applyOperationsToMethodsToTestsMappings(deleteOperations);
        store.removeWithStrings(makeTestKeys(testPartitionAndUniformPaths));
    }

    /**
     * Creates a {@link MethodToTestsMappingUpdater} that specifies which tests need to be removed from the method
     * to test index.
     */
    private MethodToTestsMappingUpdater calculateDeleteOperations(List<PartitionAndTest> testPartitionAndUniformPaths)
            throws StorageException {

        List<MethodSet> coveredMethods = getMethodSetsCoveredBy(testPartitionAndUniformPaths);
        MethodToTestsMappingUpdater mappingUpdater = new MethodToTestsMappingUpdater();
        for (int i = 0; i < testPartitionAndUniformPaths.size(); i++) {
            final MethodSet oldMethods = coveredMethods.get(i);
            // Tests that have no stored entry produce no operations.
            if (oldMethods != null) {
                PartitionAndTest testCase = testPartitionAndUniformPaths.get(i);
                for (MethodId method : oldMethods) {
                    mappingUpdater.markAsNoLongerCoveredByTest(method, testCase);
                }
            }
        }
        return mappingUpdater;
    }

    /**
     * Returns the methods covered by the given test in any of the given partitions.
     */
    public Set<MethodId> getMethodsCoveredBy(UniformPath pathToTest,
                                             List<String> partitions) throws StorageException {
        // Builds one PartitionAndTest per partition, and the covered methods of all of them are
        // merged into a single set.
        List<PartitionAndTest> testInAllPartitions = resolveTestInPartitions(pathToTest, partitions);
        return getMethodsCoveredBy(testInAllPartitions).stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }

    private static List<PartitionAndTest> resolveTestInPartitions(UniformPath pathToTest, List<String> partitions) {
        return CollectionUtils.map(partitions,
                partition -> new PartitionAndTest(partition, pathToTest.toString()));
    }

    /**
     * Returns the covered methods for each of the given tests; tests without an entry yield an empty set.
     */
    public List<Set<MethodId>> getMethodsCoveredBy(List<PartitionAndTest> testCases) throws StorageException {
        List<MethodSet> methodSets = getMethodSetsCoveredBy(testCases);
        return CollectionUtils.map(methodSets,
                methodSet -> {
                    if(methodSet == null) {
                        return Collections.emptySet();
                    }
                    return methodSet.toSet();
                });
    }

    /**
     * Reads all keys of this index and returns them as method ids.
     */
    public Set<MethodId> getAllMethodIds() throws StorageException {
        Set<MethodId> keys = new HashSet<>();
        store.scanKeys(METHOD_PREFIX, (key, value) -> {
            int offset = METHOD_PREFIX.length();
            String methodKey = new String(key, offset, key.length - offset);
            // A method key is split into a name part and an integer part for MethodIdPool.
            // Integer.parseInt throws if the second part is not numeric.
            String[] parts = KEY_SEPARATOR_PATTERN.split(methodKey);
            MethodId methodId =
                    MethodIdPool.getOrCreate(StringPool.intern(parts[0]), Integer.parseInt(parts[1]));
            keys.add(methodId);
        });
        return keys;
    }

    /**
     * Reads all method entries of this index, loading their values in batches.
     */
    public Map<MethodId, TestSet> getAllMethodEntries() throws StorageException {
        List<byte[]> keys = new ArrayList<>();
        store.scanKeys(METHOD_PREFIX, (key, value) -> {
            keys.add(key);
        });

        // Values are fetched in batches of 500 keys instead of in a single call.
        List<List<byte[]>> keyLists = Lists.partition(keys, 500);

        Map<MethodId, TestSet> result = new HashMap<>();
        for (List<byte[]> keyList : keyLists) {
            PairList<byte[], byte[]> keyValue = PairList.zip(keyList, store.get(keyList));
            addToMethodEntries(result, keyValue);
        }

        return result;
    }

    /**
     * Parses the given raw method keys and values and adds them to the given map.
     */
    private static void addToMethodEntries(Map<MethodId, TestSet> methodEntries,
                                           PairList<byte[], byte[]> values) {
        for (Pair<byte[], byte[]> entry : values) {
            int offset = METHOD_PREFIX.length();
            String methodKey = new String(entry.getFirst(), offset, entry.getFirst().length - offset);
            String[] parts = KEY_SEPARATOR_PATTERN.split(methodKey);
            MethodId methodId =
                    MethodIdPool.getOrCreate(StringPool.intern(parts[0]), Integer.parseInt(parts[1]));
            methodEntries.put(methodId, TestSet.deserialize(entry.getSecond()));
        }
    }

    /**
     * @return All test entries stored inside this index.
     */
    @VisibleForTesting
    public Map<PartitionAndTest, MethodSet> getAllTestEntries() throws StorageException {
        Map<PartitionAndTest, MethodSet> result = new HashMap<>();
        for (String partition : getPartitions()) {
            PairList<byte[], byte[]> entries = store.getEntriesStartingWith(makeKey(partition, TEST_PREFIX));
            for (Pair<byte[], byte[]> entry : entries) {
                // The offset assumes that makeKey joins the partition and the rest with "#!#". It
                // must match that separator, or the parsed test paths will be wrong.
                int offset = partition.length() + "#!#".length() + TEST_PREFIX.length();
                String testUniformPath = new String(entry.getFirst(), offset, entry.getFirst().length - offset);
                result.put(new PartitionAndTest(partition, testUniformPath),
                        MethodSet.deserialize(entry.getSecond()));
            }
        }
        return result;
    }

    /**
     * @param tests A set of tests that should be queried within this index.
     * @return The entries associated with the given tests.
     */
    public Map<PartitionAndTest, MethodSet> getTestEntries(List<PartitionAndTest> tests) throws StorageException {
        Map<PartitionAndTest, MethodSet> result = new HashMap<>();
        List<String> keys = makeTestKeys(tests);
        List<byte[]> values = store.getWithStrings(keys);
        for (int i = 0; i < tests.size(); i++) {
            // Tests without a stored entry are left out of the result map instead of being mapped
            // to null.
            if (values.get(i) != null) {
                result.put(tests.get(i), MethodSet.deserialize(values.get(i)));
            }
        }
        return result;
    }
}
