package com.melnevo.index.report.coverage.testwise_coverage;

import com.melnevo.index.report.coverage.CoverageReportParserBase;
import com.melnevo.index.report.parser.ReportParserException;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestCoverageUtils;

/**
 * Parses a testwise coverage report.
 * <p>
 * This class is responsible for parsing the testwise coverage json text into a
 * {@link TestwiseCoverageReport} data structure using Jackson. The data is then
 * given to a {@link TestInfoContainerBuilder} matching the report version, which
 * creates the test info containers and fills them with all the data we read.
 */
public class TestwiseCoverageReportParser extends CoverageReportParserBase {

	/**
	 * The whole report is deserialized before any container is created, so a JSON error adds
	 * nothing to the retriever.
	 */
	@Override
	public void parseCoverageReport(String report, CoverageInfoRetriever retriever) throws ReportParserException {
		try {
			TestwiseCoverageReport testwiseCoverage = JsonUtils.deserializeFromJson(report,
					TestwiseCoverageReport.class);

			TestInfoContainerBuilder testInfoContainerBuilder;
			// Any version other than 1, including higher ones, goes to the V2 builder;
			// auto-unboxing fails if "version" is explicitly null.
			if (testwiseCoverage.version == 1) {
				testInfoContainerBuilder = new TestInfoContainerBuilderV1(retriever, matchingPathsLookup,
						testMatchingPathsLookup, tokenElementIndex);
			} else {
				testInfoContainerBuilder = new TestInfoContainerBuilderV2(retriever, matchingPathsLookup,
						testMatchingPathsLookup, tokenElementIndex);
			}
			testInfoContainerBuilder.build(testwiseCoverage);
		} catch (SolmeRioException e) {
			throw new ReportParserException(e);
		}
	}

	/**
	 * Adjusts the {@link LineCoverageInfo} to match the entities of the given
	 * element.
	 */
	@Override
	protected void adjustCoverageToEntities(TokenElementInfo element, LineCoverageInfo coverage) {
		// Shallow entities without preprocessor tokens are the statements the line coverage is
		// aligned to.
		TestCoverageUtils.adjustCoverageToStatements(coverage, element.getShallowEntitiesWithoutPreprocessorTokens());
	}

}
