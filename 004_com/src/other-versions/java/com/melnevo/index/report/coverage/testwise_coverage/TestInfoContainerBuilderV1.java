/*
 * Stores the tests of a testwise coverage report and their per-file line coverage through a
 * CoverageInfoRetriever. build creates one container per test and copies its metadata. When the
 * test lists covered paths, build also opens a coverage unit for it. collectCoverage then parses
 * each file's line ranges and maps each report file name to a known uniform path via the lookup,
 * using a plausibility check built on the token element index.
 */
package com.melnevo.index.report.coverage.testwise_coverage;

import com.melnevo.commons.utils.StringPool;

import java.util.List;

import org.solmerio.engine.index.core.path_lookup.IMatchingPathsLookup;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.CoverageUnitContainer;
import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestInfoContainer;
import org.solmerio.lib.commons.collections.IntList;
import org.solmerio.lib.commons.string.StringUtils;

public class TestInfoContainerBuilderV1 implements TestInfoContainerBuilder {

	private final CoverageInfoRetriever coverageInfoRetriever;
	private final IMatchingPathsLookup matchingPathsLookup;
	private final TokenElementIndex tokenElementIndex;

	public TestInfoContainerBuilderV1(CoverageInfoRetriever coverageInfoRetriever, IMatchingPathsLookup matchingPathsLookup, TokenElementIndex tokenElementIndex) {
		this.coverageInfoRetriever = coverageInfoRetriever;
		this.matchingPathsLookup = matchingPathsLookup;
		this.tokenElementIndex = tokenElementIndex;
	}

	@Override
	public void build(TestwiseCoverageReport testwiseCoverageReport) throws StorageException {
		// The report counts as partial if it is flagged so or if any single test has no content,
		// duration, result or paths; the flag then applies to every test in the report, not only
		// the empty ones.
		boolean partial =
				testwiseCoverageReport.isPartial() || testwiseCoverageReport.tests.stream()
																				  .anyMatch(TestInfo::isEmpty);
		for (TestInfo test : testwiseCoverageReport.tests) {
			TestInfoContainer currentTestInfo = createTestwiseCoverageInfo(test, coverageInfoRetriever, partial, null);
			// The test's content, not its hash field, is what gets stored as the container's hash.
			currentTestInfo.setHash(test.content);
			currentTestInfo.setDurationSeconds(test.duration);
			currentTestInfo.setResult(test.result);
			currentTestInfo.setMessage(test.message);
			// Tests without paths still keep a container with their metadata; only the coverage
			// unit is skipped.
			if (test.paths == null) {
				continue;
			}
			CoverageUnitContainer coverageUnitContainer =
					coverageInfoRetriever.createCoverageUnitContainer(currentTestInfo.getUniformPath());
			// The partial flag is copied from the test's container so the coverage unit and its
			// test agree.
			coverageUnitContainer.setPartOfPartialReport(currentTestInfo.isPartOfPartialReport());
			collectCoverage(test.paths, coverageUnitContainer.getCoverageInfo());
		}
	}

	private void collectCoverage(List<PathCoverage> paths, MultiFileRangeCoverageInfo coverageInfo) {
		// One parser instance serves every file of this call.
		LineRangeStringParser lineRangeStringParser = new LineRangeStringParser();
		for (PathCoverage path : paths) {
			for (FileCoverage file : path.files) {
				// The file name is joined to its path entry's path with "/" to form the name that
				// the lookup matches against.
				String pathFromReport = StringUtils.addPrefix(file.fileName, "/", path.path);
				IntList coveredLines = lineRangeStringParser.parse(file.coveredLines);
				// A file that the lookup cannot match, or that the plausibility check rejects,
				// adds no coverage; otherwise its lines are recorded under the matched uniform
				// path.
				matchingPathsLookup
						.lookupBestPath(pathFromReport,
								new TestWiseCoveragePathMatchingPlausibilityCheck(tokenElementIndex, coveredLines))
						.ifPresent(uniformPath -> coverageInfo
								.addLineCoverage(StringPool.intern(uniformPath), coveredLines));
			}
		}
	}
}
