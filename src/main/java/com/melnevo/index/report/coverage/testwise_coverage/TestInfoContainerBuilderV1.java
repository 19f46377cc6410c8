/*
 * Fills test containers from reports in which each test carries its own PathCoverage entries, each
 * naming a directory and its files with covered-line strings. build walks the tests in report
 * order, creates a container through the shared default method and copies content, duration,
 * result and message. collectCoverage then maps each covered file to a uniform path through
 * matchingPathsLookup. A file with no plausible match is dropped without logging.
 * testMatchingPathsLookup is used only for test identity.
 */
package com.melnevo.index.report.coverage.testwise_coverage;

import com.melnevo.commons.utils.StringPool;

import java.util.List;

import org.solmerio.engine.index.core.path_lookup.IMatchingPathsLookup;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestInfoContainer;
import org.solmerio.lib.commons.collections.IntList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Builds the TestInfoContainer from the v1 format of the TestwiseCoverage report.
 */
public class TestInfoContainerBuilderV1 implements TestInfoContainerBuilder {

	private final CoverageInfoRetriever coverageInfoRetriever;
	private final IMatchingPathsLookup matchingPathsLookup;
	/**
	 * Used only to resolve test paths; file paths go through matchingPathsLookup.
	 */
	private final IMatchingPathsLookup testMatchingPathsLookup;
	/**
	 * Handed, together with the covered lines, to every plausibility check built in
	 * collectCoverage.
	 */
	private final TokenElementIndex tokenElementIndex;

	public TestInfoContainerBuilderV1(CoverageInfoRetriever coverageInfoRetriever,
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
		// A test without paths still gets a container with its metadata; only its coverage stays
		// empty.
		for (TestInfo test : testwiseCoverageReport.tests) {
			TestInfoContainer currentTestInfo = createTestwiseCoverageInfo(test, coverageInfoRetriever,
					testMatchingPathsLookup, testwiseCoverageReport.isPartial());
			currentTestInfo.setContent(test.content);
			currentTestInfo.setDurationSeconds(test.duration);
			currentTestInfo.setResult(test.result);
			currentTestInfo.setMessage(test.message);

			// Coverage is written into the container's own coverageInfo, so it must come after the
			// container exists.
			collectCoverage(test.paths, currentTestInfo.coverageInfo);
		}
	}

	/** Collects all {@link FileCoverage} from the {@link PathCoverage}s and add them to the {@link MultiFileRangeCoverageInfo}. */
	private void collectCoverage(List<PathCoverage> paths, MultiFileRangeCoverageInfo coverageInfo) throws StorageException {
		// paths starts as an empty list, so it is null only when the JSON holds an explicit null;
		// returning keeps the test's metadata instead of failing.
		if (paths == null) {
			return;
		}

		// One parser instance serves every file of this test.
		LineRangeStringParser lineRangeStringParser = new LineRangeStringParser();
		for (PathCoverage path : paths) {
			for (FileCoverage file : path.files) {
				// Combines the PathCoverage's directory path with the file name to form the
				// report-side path that is matched below.
				String pathFromReport = StringUtils.addPrefix(file.fileName, "/", path.path);
				// Parsed before the lookup because the plausibility check needs the covered lines.
				IntList coveredLines = lineRangeStringParser.parse(file.coveredLines);
				// Only the best match is kept; when no candidate passes the check, this file's
				// covered lines are discarded silently.
				matchingPathsLookup.lookupBestPath(pathFromReport,
										new TestWiseCoveragePathMatchingPlausibilityCheck(tokenElementIndex,
												coveredLines))
								.ifPresent(uniformPath ->
										coverageInfo.addLineCoverage(StringPool.intern(uniformPath), coveredLines));
			}
		}
	}

}
