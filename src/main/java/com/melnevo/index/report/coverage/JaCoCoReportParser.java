/*
 * Parses a JaCoCo XML report with a SAX handler that writes into the shared retriever, and before
 * line coverage is imported it aligns that coverage to the statements of the matching indexed
 * file. Parse failures become a ReportParserException whose message quotes a shortened start of
 * the report.
 */
package com.melnevo.index.report.coverage;

import com.melnevo.index.report.parser.ReportParserException;

import java.io.IOException;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestCoverageUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.SAXException;

/**
 * {@link ReportParser} class for parsing a JaCoCo report.
 */
public class JaCoCoReportParser extends ClassNameMatchingCoverageReportParserBase {

	@Override
	public void parseCoverageReport(String reportXml, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException {
		try {
			XMLUtils.parseSAX(XMLUtils.toInputSource(reportXml), new JaCoCoReportHandler(coverageInfoRetriever));
		} catch (SAXException | IOException e) {
			throw new ReportParserException(
					"Error parsing coverage report. Content starting with '" + StringUtils.truncateWithEllipsis(
							reportXml, 50) + "'", e);
		}
	}

	@Override
	protected void adjustCoverageToEntities(TokenElementInfo element, LineCoverageInfo lineCoverage) {
		// The file's shallow entities without preprocessor tokens serve as the statements the line
		// coverage is aligned to.
		TestCoverageUtils.adjustCoverageToStatements(lineCoverage, element.getShallowEntitiesWithoutPreprocessorTokens());
	}

}
