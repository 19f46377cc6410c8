/*
 * Turns a deserialized testwise coverage report into test, execution-unit and coverage containers
 * on the coverage retriever. build first handles standalone tests, then each execution unit. Each
 * unit is created before its tests so they can carry its uniform path and be registered on it.
 * Coverage maps key report file indices to line-range strings. Each key is checked against the
 * file list, its lines are parsed, the report path is resolved to a project path, and the lines
 * are added under that path. An execution unit without coverage, or a covered test inside a unit,
 * stops the build with ReportParserException.
 */
package com.melnevo.index.report.coverage.testwise_coverage;

import com.melnevo.commons.utils.StringPool;
import com.melnevo.index.report.parser.ReportParserException;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.core.path_lookup.IMatchingPathsLookup;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.CoverageUnitContainer;
import org.solmerio.engine.sourcecode.coverage.ExecutionUnit;
import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestInfoContainer;
import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.lib.commons.collections.IntList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * For reports with a version other than 1
 */
public class TestInfoContainerBuilderV2 implements TestInfoContainerBuilder {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Creates the execution units and coverage containers built here.
	 */
	private final CoverageInfoRetriever coverageInfoRetriever;
	/**
	 * Maps a file path as written in the report to the best matching project path, with a
	 * plausibility check per file.
	 */
	private final IMatchingPathsLookup matchingPathsLookup;
	private final TokenElementIndex tokenElementIndex;

	public TestInfoContainerBuilderV2(CoverageInfoRetriever coverageInfoRetriever,
			IMatchingPathsLookup matchingPathsLookup, TokenElementIndex tokenElementIndex) {
		this.coverageInfoRetriever = coverageInfoRetriever;
		this.matchingPathsLookup = matchingPathsLookup;
		this.tokenElementIndex = tokenElementIndex;
	}

	@Override
	public void build(TestwiseCoverageReport testwiseCoverageReport) throws StorageException, ReportParserException {
		// Standalone tests get a null execution unit, so their own coverage, if any, is recorded.
		for (TestInfo test : testwiseCoverageReport.tests) {
			constructTestInfoContainer(test, testwiseCoverageReport.files, testwiseCoverageReport.isPartial(),
					null);
		}
		for (ExecutionUnitInfo executionUnitInfo : testwiseCoverageReport.executionUnits) {
			// The unit is created before its tests because each test needs the unit's uniform
			// path, and the unit records each test's path.
			ExecutionUnit executionUnit = constructExecutionUnitContainer(executionUnitInfo, testwiseCoverageReport.files, testwiseCoverageReport.isPartial());
			for (TestInfo test : executionUnitInfo.getTests()) {
				TestInfoContainer testInfoContainer = constructTestInfoContainer(test, testwiseCoverageReport.files, testwiseCoverageReport.isPartial(), executionUnit.getUniformPath());
				executionUnit.addTest(testInfoContainer.getUniformPath());
			}
		}
	}

	private ExecutionUnit constructExecutionUnitContainer(ExecutionUnitInfo executionUnitInfo, List<FileInfo> files, boolean partOfPartialReport) throws ReportParserException {
		// The raw path is trimmed before conversion. collectCoverage below receives the untrimmed
		// path, which it uses only in log messages.
		UniformPath executableUnitUniformPath = TestUniformPathUtils.convertToExecutionUnitUniformPath(executionUnitInfo.getUniformPath().trim());
		String path = StringPool.intern(executableUnitUniformPath.toString());
		ExecutionUnit executionUnit = coverageInfoRetriever.createExecutionUnit(path);
		executionUnit.setHash(executionUnitInfo.getHash());
		executionUnit.setDurationSeconds(executionUnitInfo.getDurationSeconds());
		executionUnit.setResult(executionUnitInfo.getResult());
		executionUnit.setExternalLink(executionUnitInfo.getExternalLink());

		// Unlike a test, an execution unit must carry a coverage map; without one the whole build
		// stops.
		if (executionUnitInfo.getCoverage() == null) {
			throw new ReportParserException("Execution unit is missing coverage entry!");
		}

		// Coverage is stored under the same interned path as the execution unit.
		CoverageUnitContainer coverageUnitContainer = coverageInfoRetriever.createCoverageUnitContainer(path);
		coverageUnitContainer.setPartOfPartialReport(partOfPartialReport);
		collectCoverage(executionUnitInfo.getCoverage(), executionUnitInfo.getUniformPath(), files, coverageUnitContainer.getCoverageInfo());
		return executionUnit;
	}

	private TestInfoContainer constructTestInfoContainer(TestInfo test, List<FileInfo> files, boolean isPartOfPartialReport, @Nullable String executionUnit) throws ReportParserException {
		TestInfoContainer currentTestInfo = createTestwiseCoverageInfo(test, coverageInfoRetriever, isPartOfPartialReport, executionUnit);

		currentTestInfo.setReadableName(test.readableName);
		currentTestInfo.setHash(test.hash);
		currentTestInfo.setDurationSeconds(test.duration);
		currentTestInfo.setResult(test.result);
		currentTestInfo.setProperties(test.properties);
		currentTestInfo.setExternalLink(test.externalLink);
		currentTestInfo.setMessage(test.message);
		currentTestInfo.setExecutionUnit(executionUnit);

		// A test without coverage is complete at this point, whether it is standalone or inside an
		// execution unit.
		if (test.coverage == null) {
			return currentTestInfo;
		}
		// Inside an execution unit, coverage belongs to the unit, so a covered test there is
		// rejected.
		if (executionUnit != null) {
			throw new ReportParserException("Tests within an execution unit must not have coverage associated!");
		}


		// The container is keyed by the test container's uniform path, so the coverage lines up
		// with the test created above.
		CoverageUnitContainer coverageUnitContainer = coverageInfoRetriever.createCoverageUnitContainer(currentTestInfo.getUniformPath());
		coverageUnitContainer.setPartOfPartialReport(currentTestInfo.isPartOfPartialReport());
		collectCoverage(test.coverage, test.uniformPath, files, coverageUnitContainer.getCoverageInfo());

		return currentTestInfo;
	}


	/**
	 * Adds the covered and coverable lines of all files referenced by index in the given map to the given
	 * {@link MultiFileRangeCoverageInfo}. Skips invalid file indices.
	 */
	private void collectCoverage(@NonNull Map<String, String> fileIndexToCoveredLines, String uniformPath,
								 List<FileInfo> files, MultiFileRangeCoverageInfo coverageInfo) {
		for (Map.Entry<String, String> indexToCoveredLines : fileIndexToCoveredLines.entrySet()) {
			String unparsedIndex = indexToCoveredLines.getKey();
			String unparsedCoveredLines = indexToCoveredLines.getValue();
			// Example with three files: key "1" gives 1, key "3" or "-1" is out of range, and "x"
			// is not a number; the last two cases give -1.
			int index = parseIndexIntoFileArray(unparsedIndex, uniformPath, files.size());
			// A bad key skips only its own entry; later entries of this test are still processed.
			if (index == -1) {
				continue;
			}

			// The key is parsed again here, and is already known to lie in 0..files.size()-1.
			FileInfo fileFromReport = files.get(Integer.parseInt(unparsedIndex));
			addCoveredAndCoverableLines(coverageInfo, fileFromReport, unparsedCoveredLines);
		}

	}

	/**
	 * Resolves the given fileFromReport to its actual path on Melnevo, using the metadata reported in
	 * TestwiseCoverage report, and adds its covered and coverable lines.
	 */
	private void addCoveredAndCoverableLines(MultiFileRangeCoverageInfo coverageInfo, FileInfo fileFromReport,
											 String unparsedCoveredLines) {
		// Coverage is added only if the report path resolves to a path on Melnevo; otherwise the
		// file's lines are silently skipped.
		LineRangeStringParser lineRangeStringParser = new LineRangeStringParser();
		// One parser instance serves both line sets. The covered lines also feed the plausibility
		// check that picks among candidate paths.
		IntList coveredLines = lineRangeStringParser.parse(unparsedCoveredLines);
		IntList coverableLines = parseCoverableLines(lineRangeStringParser, fileFromReport);
		Optional<String> bestMatchingPath = matchingPathsLookup.lookupBestPath(fileFromReport.path,
				new TestWiseCoveragePathMatchingPlausibilityCheck(tokenElementIndex, coveredLines));
		if (bestMatchingPath.isPresent()) {
			// Interning lets many tests that cover the same file share one path string.
			String uniformPath = StringPool.intern(bestMatchingPath.get());
			coverageInfo.addLineCoverage(uniformPath, coveredLines);
			// Reports may omit coverable lines per file; in that case only covered lines are
			// added.
			if (coverableLines != null) {
				coverageInfo.addCoverableLines(uniformPath, coverableLines);
			}
		}
	}

	@Nullable
	private static IntList parseCoverableLines(LineRangeStringParser lineRangeStringParser,
											   FileInfo fileFromReport) {
		// Null, not an empty list, signals that the report gave no coverable lines for this file.
		if (fileFromReport.coverableLines != null) {
			return lineRangeStringParser.parse(fileFromReport.coverableLines);
		}
		return null;
	}

	/**
	 * Returns the index when it is a number in 0..fileArraySize-1 and -1 otherwise, logging an
	 * error in both failure cases. With an empty file list every key is rejected.
	 */
	private static int parseIndexIntoFileArray(String unparsedIndex, String uniformPath, int fileArraySize) {
		try {
			int index = Integer.parseInt(unparsedIndex);
			if (index < 0 || index >= fileArraySize) {
				LOGGER.error("Error parsing testwise coverage report. The index into the file array " +
						unparsedIndex + " is not a number. " +
						"Path: " + uniformPath);
				return -1;
			}
			return index;
		} catch (NumberFormatException ignored) {
			LOGGER.error("Error parsing testwise coverage report. The index into the file array " +
					unparsedIndex + " is not a number. " +
					"Path: " + uniformPath);
			return -1;
		}
	}

}
