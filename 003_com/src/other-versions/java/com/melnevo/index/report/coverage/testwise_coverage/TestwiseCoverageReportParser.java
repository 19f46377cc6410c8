/*
 * Deserializes a JSON testwise coverage report and, for each test in it, creates a test info entry
 * through the coverage retriever, copies the test's content, duration, result and message onto it,
 * and then records the covered lines per file into that entry's coverage info. A SolmeRioException
 * raised while deserializing or collecting is rethrown as a ReportParserException.
 */
package com.melnevo.index.report.coverage.testwise_coverage;

import com.melnevo.commons.utils.StringPool;
import com.melnevo.index.report.coverage.CoverageReportParserBase;
import com.melnevo.index.report.parser.ReportParserException;

import java.util.List;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestCoverageUtils;
import org.solmerio.engine.sourcecode.coverage.TestInfoContainer;
import org.solmerio.lib.commons.collections.IntList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Class to parse JSON report in the format of the testwise coverage report.
 */
public class TestwiseCoverageReportParser extends CoverageReportParserBase {

	@Override
	public void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException {
		try {
			TestwiseCoverageReport testwiseCoverage =
					JsonUtils.deserializeFromJson(report,
							TestwiseCoverageReport.class);
			for (TestInfo test : testwiseCoverage.tests) {
				TestInfoContainer currentTestInfo =
						coverageInfoRetriever.createTestwiseCoverageInfo(StringPool.intern(test.uniformPath.trim()));

				currentTestInfo.setContent(test.content);
				currentTestInfo.setDurationSeconds(test.duration);
				currentTestInfo.setResult(test.result);
				currentTestInfo.setMessage(test.message);

				// Metadata is set before coverage is collected, so a test without paths still
				// keeps its result, duration and message.
				collectCoverage(test.paths, currentTestInfo.coverageInfo);
			}
		} catch (SolmeRioException e) {
			throw new ReportParserException(e);
		}
	}

	private void collectCoverage(List<PathCoverage> paths, MultiFileRangeCoverageInfo coverageInfo)
			throws StorageException {
		// A test whose paths list is absent contributes no line coverage.
		if (paths == null) {
			return;
		}

		// One line range parser serves every file of this test.
		LineRangeStringParser lineRangeStringParser = new LineRangeStringParser();
		for (PathCoverage path : paths) {
			for (FileCoverage file : path.files) {
				// Builds the report path from the path entry and the file name, joined by a slash.
				String pathFromReport = StringUtils.addPrefix(file.fileName, "/", path.path);
				// Files whose report path does not resolve are skipped, and their covered lines
				// string is never parsed.
				resolvePath(pathFromReport).ifPresent(uniformPath -> {
					IntList lines = lineRangeStringParser.parse(file.coveredLines);
					coverageInfo.addLineCoverage(StringPool.intern(uniformPath), lines);
				});
			}
		}
	}

	@Override
	protected void adjustCoverageToEntities(TokenElementInfo element, LineCoverageInfo coverage) {
		// Aligns the line coverage with the statements of the element's shallow entities, leaving
		// preprocessor tokens out.
		TestCoverageUtils.adjustCoverageToStatements(coverage, element.getShallowEntitiesWithoutPreprocessorTokens());
	}

}
