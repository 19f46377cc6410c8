/*
 * Keeps the test index in step with code changes on each run: deleted files first lose their tests
 * and mappings, then every added or changed file goes through the extraction strategies for its
 * language, and the discovered test details and a per-file set of test paths are written. Test
 * paths still mapped to a changed file but not found again are removed from the test index.
 */
package com.melnevo.index.tests.extractor;

import com.melnevo.index.testimpact.CodeToTestPathsMapIndex;
import com.melnevo.index.testimpact.TestIndex;

import java.util.HashSet;
import java.util.List;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Synchronizer which extracts test cases from code files.
 * <p>
 * Collects test cases, then stores the test details in TestIndex and the mapping of code uniform paths to test uniform paths
 * in the CodeToTestPathsMapIndex.
 */
public class TestCaseExtractionSynchronizer extends AnalysisStepBase {

	/**
	 * Step parameter key for the optional pattern pairs handed to the custom extraction strategy;
	 * when it is absent the field keeps its empty PairList.
	 */
	public static final String CUSTOM_FRAMEWORK_TEST_DETECTION_PATTERNS = "custom-framework-test-detection-patterns";

	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	protected KeyDelta contentDelta;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	protected TokenElementIndex tokenElementIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected TestIndex testIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected CodeToTestPathsMapIndex codeToTestPathsMapIndex;

	/** List of test-name patterns for detecting custom test frameworks. */
	@StepParameter(value = CUSTOM_FRAMEWORK_TEST_DETECTION_PATTERNS, optional = true)
	protected PairList<String, String> testDetectionPatterns = new PairList<>();

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		processDeletedCodeFiles();
		processAddedOrChangedCodeFiles();
	}

	private void processAddedOrChangedCodeFiles() throws StorageException {
		PairList<String, TestDetails> discoveredTests = new PairList<>();
		List<String> addedKeys = contentDelta.getAddedOrChangedKeysAsStrings();

		// Every processed file gets an entry, even with an empty set, so its mapping is replaced
		// and a file whose tests all vanished ends up mapped to nothing.
		PairList<String, HashSet<String>> codePathsToDiscoveredTestPaths = new PairList<>();
		for (TokenElementInfo addedOrChangedFile : tokenElementIndex.getValues(addedKeys)) {
			List<ITestCaseExtractionStrategy> testCaseExtractionStrategies = TestCaseExtractionStrategyFactory
					.getStrategies(addedOrChangedFile.getLanguage(), testDetectionPatterns);
			HashSet<String> testsInFile = new HashSet<>();
			for (ITestCaseExtractionStrategy strategy : testCaseExtractionStrategies) {
				PairList<String, TestDetails> testsByName = strategy.extractTestCases(addedOrChangedFile, getSchedulingCommit());
				discoveredTests.addAll(testsByName);
				// The set removes duplicate test names within one file, while discoveredTests
				// keeps every pair across files and strategies.
				testsInFile.addAll(testsByName.getFirstList());
			}
			codePathsToDiscoveredTestPaths.add(addedOrChangedFile.getUniformPath(), testsInFile);
		}
		testIndex.setTestDetails(getSchedulingCommit(),
				UniformPathCompatibilityUtil.convertToUniformPathPairList(discoveredTests));

		// Stale-test cleanup: if a file was mapped to a/x and a/y but only a/x is found now, a/y
		// is left after removeAll and its details are deleted. This reads the old mappings, so it
		// must run before they are overwritten below.
		List<String> knownTestPaths = codeToTestPathsMapIndex
				.getFlatListOfContainedTestPaths(codePathsToDiscoveredTestPaths.getFirstList());
		knownTestPaths.removeAll(discoveredTests.getFirstList());
		if (!knownTestPaths.isEmpty()) {
			testIndex.removeTestDetails(UniformPathCompatibilityUtil.convertCollection(knownTestPaths));
		}

		codeToTestPathsMapIndex.setCodeToTestPathMappings(codePathsToDiscoveredTestPaths);
	}

	private void processDeletedCodeFiles() throws StorageException {
		List<String> deletedKeys = contentDelta.getDeletedKeysAsStrings();
		// Reads which tests the deleted files held before their mappings are dropped; in the
		// reverse order the lookup would find nothing and those test details would stay.
		testIndex.removeTestDetails(UniformPathCompatibilityUtil
				.convertCollection(codeToTestPathsMapIndex.getFlatListOfContainedTestPaths(deletedKeys)));
		codeToTestPathsMapIndex.removeCodeToTestPathsMappings(deletedKeys);
	}
}
