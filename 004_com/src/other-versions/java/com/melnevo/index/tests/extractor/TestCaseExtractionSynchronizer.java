package com.melnevo.index.tests.extractor;

import com.melnevo.index.testimpact.CodeToTestPathsMapIndex;
import com.melnevo.index.testimpact.TestImplementation;
import com.melnevo.index.testimpact.TestImplementationIndex;

import java.util.HashSet;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Updates the test implementation index on changes to the {@link TokenElementIndex}. This class is also responsible
 * to keep the code to test paths map index in sync.
 * Removes old unseen test implementations, adds new tests to the index and updates already known paths.
 * New tests are added to the test path lookup and unseen or renamed ones are removed from it.
 */
public class TestCaseExtractionSynchronizer extends AnalysisStepBase {

    public static final String CUSTOM_FRAMEWORK_TEST_DETECTION_PATTERNS = "custom-framework-test-detection-patterns";

    @DeltaSource(value = TokenElementIndex.class, indexName = "content")
    protected KeyDelta contentDelta;

    @IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
    protected TokenElementIndex tokenElementIndex;

    @IndexAccess(EIndexAccessMode.READ_WRITE)
    protected TestImplementationIndex testImplementationIndex;

    @IndexAccess(EIndexAccessMode.READ_WRITE)
    protected CodeToTestPathsMapIndex codeToTestPathsMapIndex;

    @IndexAccess(EIndexAccessMode.READ_WRITE)
    protected TestPathLookupIndex testPathLookupIndex;

    /** The test detection pattern for test cases that are matched using regular expression. */
    @StepParameter(value = CUSTOM_FRAMEWORK_TEST_DETECTION_PATTERNS, optional = true)
    protected PairList<String, String> testDetectionPatterns = new PairList<>();


    @Override
    public void execute() throws StorageException {
        // When the toggle is on, no index is touched at all, so indices stay as they were before
        // this step.
        if (EFeatureToggle.DISABLE_TEST_CASE_EXTRACTION.isEnabled()) {
            return;
        }
        // Order matters: deleted tests are computed against the newly discovered paths before the
        // code-to-test mapping is overwritten with them.
        PairList<String, HashSet<String>> codePathsToDiscoveredTestPaths = processAddedOrChangedCodeFiles();
        processDeletedTests(codePathsToDiscoveredTestPaths);
        codeToTestPathsMapIndex.setCodeToTestPathMappings(codePathsToDiscoveredTestPaths);
    }

    /**
     * Extracts all tests in the added or changed code files, stores them and returns the discovered test paths per
     * code file.
     */
    private PairList<String, HashSet<String>> processAddedOrChangedCodeFiles()
            throws StorageException {
        PairList<String, HashSet<String>> codePathsToDiscoveredTestPaths = new PairList<>();
        PairList<String, TestImplementation> discoveredTests = new PairList<>();

        // iterate over the changed and added code files
        List<TokenElementInfo> addedOrChangedFiles = tokenElementIndex.getValues(
                contentDelta.getAddedOrChangedKeysAsStrings());
        for (TokenElementInfo addedOrChangedFile : addedOrChangedFiles) {
            PairList<String, TestImplementation> testsInFile =
                    extractTestsInFile(addedOrChangedFile);
            codePathsToDiscoveredTestPaths.add(addedOrChangedFile.getUniformPath(),
                    new HashSet<>(testsInFile.getFirstList()));
            discoveredTests.addAll(testsInFile);
        }

        // Must run before the new implementations are stored, because it reads the previous names
        // from the same index.
        removeRenamedTestNamesFromTestPathLookup(discoveredTests);
        testImplementationIndex.setTestImplementation(getSchedulingCommit(),
                                                      PairList.zip(UniformPathCompatibilityUtil.convertCollection(discoveredTests.getFirstList()),
                                                                   discoveredTests.extractSecondList()));
        // Adds paths of all discovered tests, including unchanged ones, keyed to their current
        // names.
        testPathLookupIndex.addPaths(discoveredTests.mapSecond(TestImplementation::getName));

        return codePathsToDiscoveredTestPaths;
    }

    /**
     * Removes the previous names of tests whose name changed from the test path lookup.
     */
    private void removeRenamedTestNamesFromTestPathLookup(PairList<String, TestImplementation> discoveredTests)
            throws StorageException {
        List<TestImplementation> previousTestImplementations =
                testImplementationIndex.getTestImplementations(discoveredTests.getFirstList());
        PairList<String, String> renamedTestImplementations = new PairList<>();
        // Relies on getTestImplementations returning one entry per path in the same order, with
        // null for unknown paths.
        CollectionUtils.forEach(discoveredTests, previousTestImplementations,
                (discoveredTest, previousTestImplementation) -> {
                    if (previousTestImplementation == null) {
                        return;
                    }
                    String testUniformPath = discoveredTest.getFirst();
                    TestImplementation testImplementation = discoveredTest.getSecond();
                    // Only name changes under an unchanged uniform path count as renames; the old
                    // name's lookup entry is removed.
                    if (!previousTestImplementation.getName().equals(testImplementation.getName())) {
                        renamedTestImplementations.add(testUniformPath, previousTestImplementation.getName());
                    }
                });
        testPathLookupIndex.removePaths(renamedTestImplementations);
    }

    private @NonNull PairList<String, TestImplementation> extractTestsInFile(
            TokenElementInfo addedOrChangedFile) {
        List<ITestCaseExtractionStrategy> extractionStrategies =
                TestCaseExtractionStrategyFactory.getStrategies(addedOrChangedFile.getLanguage(),
                        testDetectionPatterns);

        PairList<String, TestImplementation> testsInFile = new PairList<>();
        for (ITestCaseExtractionStrategy strategy : extractionStrategies) {
            // Ensures we do not extract tests from architecture files.
            if (ArchitectureDefinition.isArchitectureFile(addedOrChangedFile.getUniformPath())) {
                continue;
            }
            PairList<String, TestImplementation> testsByName =
                    strategy.extractTestCases(addedOrChangedFile);
            testsInFile.addAll(testsByName);
        }
        return testsInFile;
    }

    /**
     * Removes all tests from the test implementation index and the test path lookup that were previously referenced
     * by the changed or deleted code files but are no longer found, and removes the mappings of deleted code files.
     */
    private void processDeletedTests(
            PairList<String, HashSet<String>> discoveredTestImplementationPaths)
            throws StorageException {
        // Keep the test paths index in sync with other changes by computing a list of deleted tests
        // and delete it in the index
        List<String> deletedTestPaths = computeDeletedTestPaths(discoveredTestImplementationPaths);
        if (!deletedTestPaths.isEmpty()) {
            // Read before removal, since afterwards the names needed for the lookup cleanup are
            // gone.
            List<TestImplementation> deletedTestImplementations =
                    testImplementationIndex.getTestImplementations(deletedTestPaths);
            testImplementationIndex.removeTestImplementations(deletedTestPaths);
            // Paths without a stored implementation are dropped, as they have no name to remove
            // from the lookup.
            PairList<String, String> testPathsAndNamesToDelete =
                    PairList.zip(deletedTestPaths, deletedTestImplementations)
                            .filter((path, implementation) -> implementation != null)
                            .mapSecond(TestImplementation::getName);
            testPathLookupIndex.removePaths(testPathsAndNamesToDelete);
        }
        // Remove the mappings of deleted code files.
        codeToTestPathsMapIndex.removeCodeToTestPathsMappings(contentDelta.getDeletedKeysAsStrings());
    }

    /**
     * Calculates the deleted paths based on the test implementation paths in the index and returns a flat list of all
     * deleted test implementations.
     */
    private @NonNull List<String> computeDeletedTestPaths(
            PairList<String, HashSet<String>> discoveredTestImplementationPaths)
            throws StorageException {
        // Covers added, changed and deleted files; paths of deleted files are never rediscovered,
        // so all their tests end up deleted.
        List<String> previouslyExistingTestImplementationPaths =
                codeToTestPathsMapIndex.getFlatListOfContainedTestPaths(
                        contentDelta.getAllKeysAsStrings());
        for (Pair<String, HashSet<String>> discovered : discoveredTestImplementationPaths) {
            // Removes one occurrence per discovered path; if the flat list held the same path
            // twice, one copy remains and is treated as deleted.
            discovered.getSecond().forEach(previouslyExistingTestImplementationPaths::remove);
        }
        return previouslyExistingTestImplementationPaths;
    }
}
