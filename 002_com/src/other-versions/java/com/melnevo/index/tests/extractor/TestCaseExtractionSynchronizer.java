/*
 * Finds test cases in added or changed token elements and keeps three indices in step with them:
 * stored test implementations, the lookup from test paths to names, and the map from code files to
 * their test paths. Each file is run through the extraction strategies for its language. Stored
 * tests that are no longer found, including all tests of deleted files, are then removed. The
 * code-to-test map is written last because working out deletions reads its earlier state.
 */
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
 * This step scans token elements for test cases and registers them in {@link TestImplementationIndex} and
 * {@link CodeToTestPathsMapIndex}.
 */
public class TestCaseExtractionSynchronizer extends AnalysisStepBase {

	/**
	 * Configuration key for optional custom detection patterns; the patterns are passed to the
	 * strategy factory for every file.
	 */
	public static final String CUSTOM_FRAMEWORK_TEST_DETECTION_PATTERNS = "custom-framework-test-detection-patterns";

	/**
	 * Delta of the content index; its added or changed keys, deleted keys and all keys drive each
	 * phase of the step.
	 */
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

	/**
	 * Test name detector patterns from the configuration
	 */
	@StepParameter(value = CUSTOM_FRAMEWORK_TEST_DETECTION_PATTERNS, optional = true)
	protected PairList<String, String> testDetectionPatterns = new PairList<>();

	@Override
	public void execute() throws StorageException {
		// Returning here skips every read and write, so all indices keep their earlier state.
		if (EFeatureToggle.DISABLE_TEST_CASE_EXTRACTION.isEnabled()) {
			return;
		}

		// Holds one entry per added or changed file, with an empty set when no tests were found in
		// it.
		PairList<String, HashSet<String>> codePathsToDiscoveredTestPaths = processAddedOrChangedCodeFiles();
		processDeletedTests(codePathsToDiscoveredTestPaths);

		// The order is important, because removing the paths needs to access other indices and requires that their
		// state hasn't changed yet, i.e. don't write anything before that.
		codeToTestPathsMapIndex.setCodeToTestPathMappings(codePathsToDiscoveredTestPaths);
	}

	private PairList<String, HashSet<String>> processAddedOrChangedCodeFiles() throws StorageException {
		PairList<String, HashSet<String>> codePathsToDiscoveredTestPaths = new PairList<>();
		PairList<String, TestImplementation> discoveredTests = new PairList<>();
		List<TokenElementInfo> addedOrChangedFiles =
				tokenElementIndex.getValues(contentDelta.getAddedOrChangedKeysAsStrings());

		for (TokenElementInfo addedOrChangedFile : addedOrChangedFiles) {
			PairList<String, TestImplementation> testsInFile = extractTestsInFile(addedOrChangedFile);
			// A path found twice in one file appears once in the set, while every pair stays in
			// discoveredTests.
			codePathsToDiscoveredTestPaths.add(addedOrChangedFile.getUniformPath(),
					new HashSet<>(testsInFile.getFirstList()));
			discoveredTests.addAll(testsInFile);
		}
		// Must run before setTestImplementation, since it reads the stored implementations to find
		// earlier names that would otherwise be overwritten.
		removeRenamedTestNamesFromTestPathLookup(discoveredTests);
		testImplementationIndex
				.setTestImplementation(getSchedulingCommit(), PairList.zip(
						UniformPathCompatibilityUtil.convertCollection(discoveredTests.getFirstList()),
						discoveredTests.extractSecondList()));
		testPathLookupIndex.addPaths(discoveredTests.mapSecond(TestImplementation::getName));
		return codePathsToDiscoveredTestPaths;
	}

	/**
	 * Removes all test names explicitly which have been renamed for a discovered test.
	 */
	private void removeRenamedTestNamesFromTestPathLookup(
			PairList<String, TestImplementation> discoveredTests) throws StorageException {
		List<TestImplementation> previousTestImplementations =
				testImplementationIndex.getTestImplementations(discoveredTests.getFirstList());
		PairList<String, String> renamedTestImplementations = new PairList<>();
		// Pairs each discovered test with the stored implementation fetched at the same position;
		// null means the test is new. Example: path p stored with name "a" and now found as "b"
		// removes (p, "a") here, and addPaths later adds (p, "b").
		CollectionUtils.forEach(discoveredTests, previousTestImplementations,
				((discoveredTest, previousTestImplementation) -> {
					if (previousTestImplementation == null) {
						return;
					}
					String testUniformPath = discoveredTest.getFirst();
					TestImplementation testImplementation = discoveredTest.getSecond();
					if (!previousTestImplementation.getName().equals(testImplementation.getName())) {
						renamedTestImplementations.add(testUniformPath, previousTestImplementation.getName());
					}
				}));
		testPathLookupIndex.removePaths(renamedTestImplementations);
	}

	private @NonNull PairList<String, TestImplementation> extractTestsInFile(
			TokenElementInfo addedOrChangedFile) {
		List<ITestCaseExtractionStrategy> extractionStrategies =
				TestCaseExtractionStrategyFactory.getStrategies(addedOrChangedFile.getLanguage(), testDetectionPatterns);
		PairList<String, TestImplementation> testsInFile = new PairList<>();
		for (ITestCaseExtractionStrategy strategy : extractionStrategies) {
			// skip extraction of tests on architecture files
			if (ArchitectureDefinition.isArchitectureFile(addedOrChangedFile.getUniformPath())) {
				continue;
			}

			PairList<String, TestImplementation> testsByName = strategy.extractTestCases(addedOrChangedFile);
			testsInFile.addAll(testsByName);
		}
		return testsInFile;
	}

	private void processDeletedTests(PairList<String, HashSet<String>> discoveredTestImplementationPaths)
			throws StorageException {
		List<String> deletedTestPaths = computeDeletedTestPaths(discoveredTestImplementationPaths);
		if (!deletedTestPaths.isEmpty()) {
			List<TestImplementation> deletedTestImplementations =
					testImplementationIndex.getTestImplementations(deletedTestPaths);
			// The implementations were read just before removal because their names are needed to
			// clear the lookup entries.
			testImplementationIndex.removeTestImplementations(deletedTestPaths);
			PairList<String, String> testPathsAndNamesToDelete = PairList.zip(deletedTestPaths, deletedTestImplementations)
					// skip paths for which no implementation is stored in the index
					.filter((path, implementation) -> implementation != null)
					.mapSecond(TestImplementation::getName);
			testPathLookupIndex.removePaths(testPathsAndNamesToDelete);
		}

		// Mappings of deleted code files are dropped here; mappings of added or changed files are
		// replaced afterwards in execute.
		codeToTestPathsMapIndex.removeCodeToTestPathsMappings(contentDelta.getDeletedKeysAsStrings());
	}

	private @NonNull List<String> computeDeletedTestPaths(
			PairList<String, HashSet<String>> discoveredTestImplementationPaths) throws StorageException {
		// Starts from every test path stored for any key in the delta and removes each one found
		// again. Example: file f had t1 and t2 stored and only t1 is now found, leaving [t2]. A
		// deleted file has no discovered entry, so all of its stored tests are kept in the list.
		List<String> previouslyExistingTestImplementationPaths = codeToTestPathsMapIndex
				.getFlatListOfContainedTestPaths(contentDelta.getAllKeysAsStrings());
		for (Pair<String, HashSet<String>> discovered : discoveredTestImplementationPaths) {
			discovered.getSecond().forEach(previouslyExistingTestImplementationPaths::remove);
		}
		return previouslyExistingTestImplementationPaths;
	}

}
