/*
 * Fills test containers from reports that list files once at report level, where each test maps
 * string indices into that list to covered-line strings. build handles top-level tests first, then
 * the tests nested in each executable unit, all against the same file list and partial flag. For
 * each test it creates a container through the shared default method and copies the metadata. It
 * then adds covered lines, and the file's coverable lines when given, under the best matching
 * uniform path. Invalid indices are logged and skipped one entry at a time.
 */
package com.melnevo.index.report.coverage.testwise_coverage;

import com.melnevo.commons.utils.StringPool;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.path_lookup.IMatchingPathsLookup;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestInfoContainer;
import org.solmerio.lib.commons.collections.IntList;

/**
 * Builds the TestInfoContainer from the v2 format of the TestwiseCoverage report.
 */
public class TestInfoContainerBuilderV2 implements TestInfoContainerBuilder {

	private static final Logger LOGGER = LogManager.getLogger();

	private final CoverageInfoRetriever coverageInfoRetriever;
	private final IMatchingPathsLookup matchingPathsLookup;
	/**
	 * Resolves test identities only; file paths go through matchingPathsLookup.
	 */
	private final IMatchingPathsLookup testMatchingPathsLookup;
	private final TokenElementIndex tokenElementIndex;

	public TestInfoContainerBuilderV2(CoverageInfoRetriever coverageInfoRetriever,
									  IMatchingPathsLookup matchingPathsLookup,
									  IMatchingPathsLookup testMatchingPathsLookup,
									  TokenElementIndex tokenElementIndex) {
		this.coverageInfoRetriever = coverageInfoRetriever;
		this.matchingPathsLookup = matchingPathsLookup;
		this.testMatchingPathsLookup = testMatchingPathsLookup;
		this.tokenElementIndex = tokenElementIndex;
	}

	@Override
	public void build(TestwiseCoverageReport testwiseCoverageReport) throws StorageException {
		// Top-level tests are built first; the same test appearing in both places leads to two
		// createTestwiseCoverageInfo calls.
		for (TestInfo test : testwiseCoverageReport.tests) {
			constructTestInfoContainer(test, testwiseCoverageReport.files, testwiseCoverageReport.isPartial());
		}

		// Nested tests are resolved against the report-level files list; the unit's own result,
		// hash, duration and coverage fields are not read here.
		for (ExecutableUnit executableUnit : testwiseCoverageReport.executableUnits) {
			for (TestInfo test : executableUnit.tests) {
				constructTestInfoContainer(test, testwiseCoverageReport.files, testwiseCoverageReport.isPartial());
			}
		}
	}

	private void constructTestInfoContainer(TestInfo test, List<FileInfo> files, boolean isPartOfPartialReport) throws
			StorageException {
		TestInfoContainer currentTestInfo = createTestwiseCoverageInfo(test, coverageInfoRetriever,
				testMatchingPathsLookup, isPartOfPartialReport);
		currentTestInfo.setReadableName(test.readableName);
		currentTestInfo.setContent(test.hash);
		currentTestInfo.setDurationSeconds(test.duration);
		currentTestInfo.setResult(test.result);
		currentTestInfo.setProperties(test.properties);

		currentTestInfo.setExternalLink(test.externalLink);

		// The raw uniformPath is passed only so that error logs about bad indices can name the
		// test.
		collectCoverage(test.coverage, test.uniformPath, files, currentTestInfo.coverageInfo);
	}

	/**
	 * Resolves the file indices of the test's coverage against the report's file
	 * list and adds the covered lines to the {@link MultiFileRangeCoverageInfo}.
	 */
	private void collectCoverage(Map<String, String> fileIndexToCoveredLines, String testUniformPath,
								 List<FileInfo> files, MultiFileRangeCoverageInfo coverageInfo) throws StorageException {
		// Tests without a coverage map keep an empty coverageInfo but still have their metadata
		// set.
		if (fileIndexToCoveredLines == null) {
			return;
		}

		// Keys are JSON object keys and so arrive as strings that must be parsed into indices.
		for (Map.Entry<String, String> indexToCoveredLines : fileIndexToCoveredLines.entrySet()) {
			String unparsedIndex = indexToCoveredLines.getKey();
			String unparsedCoveredLines = indexToCoveredLines.getValue();
			// With 3 files, key "2" gives 2, while key "3" (out of range) and key "a"
			// (NumberFormatException) each give -1.
			int index = parseIndexIntoFileArray(unparsedIndex, testUniformPath, files.size());
			// A bad key skips only its own entry; later entries of this test are still processed.
			if (index == -1) {
				continue;
			}

			FileInfo fileFromReport = files.get(Integer.parseInt(unparsedIndex));
			addCoveredAndCoverableLines(coverageInfo, fileFromReport, unparsedCoveredLines);
		}
	}

	private void addCoveredAndCoverableLines(MultiFileRangeCoverageInfo coverageInfo,
											 FileInfo fileFromReport,
											 String unparsedCoveredLines) throws StorageException {
		// A fresh parser per file entry handles both the covered and the coverable line strings.
		LineRangeStringParser lineRangeStringParser = new LineRangeStringParser();
		IntList coveredLines = lineRangeStringParser.parse(unparsedCoveredLines);
		// Coverable lines come from the shared FileInfo, so every test covering the same file adds
		// the same coverable set again.
		IntList coverableLines = parseCoverableLines(lineRangeStringParser, fileFromReport);
		// Only the covered lines feed the plausibility check; coverable lines play no part in
		// choosing the path.
		Optional<String> bestMatchingPath = matchingPathsLookup.lookupBestPath(fileFromReport.path,
				new TestWiseCoveragePathMatchingPlausibilityCheck(tokenElementIndex, coveredLines));
		// Without a match, both covered and coverable lines for this file are dropped without
		// logging.
		if (bestMatchingPath.isPresent()) {
			String uniformPath = StringPool.intern(bestMatchingPath.get());
			coverageInfo.addLineCoverage(uniformPath, coveredLines);
			// null means the report gave no coverable lines for this file, so addCoverableLines is
			// not called at all.
			if (coverableLines != null) {
				coverageInfo.addCoverableLines(uniformPath, coverableLines);
			}
		}
	}

	/**
	 * Returns null rather than parsing nothing, which lets the caller skip adding coverable lines.
	 */
	private static IntList parseCoverableLines(LineRangeStringParser lineRangeStringParser, FileInfo fileFromReport) {
		if (fileFromReport.coverableLines != null) {
			return lineRangeStringParser.parse(fileFromReport.coverableLines);
		}
		return null;
	}

	/** Parses the given index into the file array, returns -1 if it is not a valid index. */
	private static int parseIndexIntoFileArray(String unparsedIndex, String testUniformPath, int fileArraySize) {
		try {
			int index = Integer.parseInt(unparsedIndex);
			// Rejects negative and too-large values before files.get could throw
			// IndexOutOfBoundsException.
			if (index < 0 || index >= fileArraySize) {
				LOGGER.error("Error parsing testwise coverage report. The index into the file array " + unparsedIndex
						+ " is not a number. Test uniform path: " + testUniformPath);
				return -1;
			}
			return index;
		} catch (NumberFormatException e) {
			LOGGER.error("Error parsing testwise coverage report. The index into the file array " + unparsedIndex
					+ " is not a number. Test uniform path: " + testUniformPath);
			return -1;
		}
	}

}
