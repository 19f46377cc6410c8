/*
 * Parses a testwise coverage report from JSON and hands it to the builder for its version, which
 * records tests, execution units and line coverage on the given retriever.
 */
package com.melnevo.index.report.coverage.testwise_coverage;

import com.melnevo.index.report.coverage.CoverageReportParserBase;
import com.melnevo.index.report.parser.ReportParserException;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestCoverageUtils;

public class TestwiseCoverageReportParser extends CoverageReportParserBase {
	@Override
	public void parseCoverageReport(String report, CoverageInfoRetriever retriever) throws ReportParserException {
		try {
			TestwiseCoverageReport testwiseCoverage = JsonUtils.deserializeFromJson(
					report,
					TestwiseCoverageReport.class
			);

			TestInfoContainerBuilder testInfoContainerBuilder;
			// Version 1 uses the first builder; any other version number goes to
			// TestInfoContainerBuilderV2.
			if (testwiseCoverage.version == 1) {
				testInfoContainerBuilder = new TestInfoContainerBuilderV1(retriever, matchingPathsLookup,
						tokenElementIndex);
			} else {
				testInfoContainerBuilder = new TestInfoContainerBuilderV2(retriever, matchingPathsLookup,
						tokenElementIndex);
			}
			testInfoContainerBuilder.build(testwiseCoverage);
		} catch (SolmeRioException e) {
			throw new ReportParserException(e);
		}
	}

	/**
	 * Adjusts the line coverage to the statements of the given element.
	 */
	@Override
	protected void adjustCoverageToEntities(TokenElementInfo element, LineCoverageInfo coverage) {
		// Coverage is fitted to the element's shallow entities, leaving out preprocessor tokens.
		TestCoverageUtils.adjustCoverageToStatements(coverage, element.getShallowEntitiesWithoutPreprocessorTokens());
	}
}
