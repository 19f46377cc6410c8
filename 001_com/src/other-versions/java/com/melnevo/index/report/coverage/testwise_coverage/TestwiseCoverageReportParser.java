/*
 * Reads a JSON testwise coverage report and records each test's metadata and covered lines through
 * the given retriever. For each test, a container is created under the test's interned uniform
 * path. Its source path, content, duration, result and message are filled in from the report. Its
 * per-file line coverage is then added by collectCoverage.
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

/** {@link com.melnevo.index.report.coverage.ICoverageReportParser} for testwise coverage. */
public class TestwiseCoverageReportParser extends CoverageReportParserBase {

	@Override
	public void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever) throws ReportParserException {
		try {
			// Deserialization and storage errors of type SolmeRioException are rethrown as
			// ReportParserException below.
			TestwiseCoverageReport testwiseCoverage = JsonUtils.deserializeFromJson(report, TestwiseCoverageReport.class);

			for (TestInfo test : testwiseCoverage.tests) {
				TestInfoContainer currentTestInfo =
						coverageInfoRetriever.createTestwiseCoverageInfo(StringPool.intern(test.uniformPath));
				// The source path is set only when resolvePath yields a uniform path; otherwise it
				// stays unset.
				resolvePath(StringPool.intern(test.sourcePath)).ifPresent(currentTestInfo::setSourcePath);
				currentTestInfo.setContent(test.content);
				currentTestInfo.setDurationSeconds(test.duration);
				currentTestInfo.setResult(test.result);
				currentTestInfo.setMessage(test.message);

				collectCoverage(test.paths, currentTestInfo.coverageInfo);
			}
		} catch (SolmeRioException e) {
			throw new ReportParserException(e);
		}
	}

	/** Collects the coverage from a list of coverage paths. */
	private void collectCoverage(List<PathCoverage> paths, MultiFileRangeCoverageInfo coverageInfo) throws StorageException {
		// A test with no paths keeps its metadata but gets no line coverage.
		if (paths == null) {
			return;
		}

		// One parser instance serves every file of this test.
		LineRangeStringParser lineRangeStringParser = new LineRangeStringParser();
		for (PathCoverage path : paths) {
			for (FileCoverage file : path.files) {
				// The report path combines the directory and file name; files whose path does not
				// resolve are skipped without a warning.
				String pathFromReport = StringUtils.addPrefix(file.fileName, "/", path.path);
				resolvePath(pathFromReport).ifPresent(uniformPath -> {
					IntList lines = lineRangeStringParser.parse(file.coveredLines);
					coverageInfo.addLineCoverage(StringPool.intern(uniformPath), lines);
				});
			}
		}
	}

	/**
	 * Adjusts the coverage to the statements of the element's shallow entities.
	 */
	@Override
	protected void adjustCoverageToEntities(TokenElementInfo element, LineCoverageInfo coverage) {
		// Coverage is trimmed to the statements of the element's shallow entities, ignoring
		// preprocessor tokens.
		TestCoverageUtils.adjustCoverageToStatements(coverage, element.getShallowEntitiesWithoutPreprocessorTokens());
	}
}
