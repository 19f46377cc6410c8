/*
 * Parses C# coverage reports by handing the whole report text to XrBaboonReportHandler, which
 * fills the retriever directly.
 */
package com.melnevo.index.report.coverage;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.sourcecode.analysis.cs.XrBaboonReportHandler;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestCoverageUtils;

/**
 * Parser for XRBaboon coverage report files for C#.
 */
public class XrBaboonReportParser extends CoverageReportParserBase {

	/** {@inheritDoc} */
	@Override
	public void parseCoverageReport(String report, CoverageInfoRetriever retriever) {
		new XrBaboonReportHandler(retriever).handleReport(report);
	}

	/** {@inheritDoc} */
	@Override
	protected void adjustCoverageToEntities(TokenElementInfo element,
			LineCoverageInfo coverage) {
		// Aligns each file's line coverage to its statement entities, with preprocessor tokens
		// left out.
		TestCoverageUtils.adjustCoverageToStatements(coverage, element.getShallowEntitiesWithoutPreprocessorTokens());
	}

}
