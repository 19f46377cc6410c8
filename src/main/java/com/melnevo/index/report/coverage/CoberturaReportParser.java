package com.melnevo.index.report.coverage;

import com.melnevo.index.report.parser.ReportParserException;

import java.io.IOException;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.xml.OfflineSaxHandlerBase;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses Cobertura XML coverage reports: the {@code line} elements of each {@code class} (by its {@code filename},
 * relative to a {@code source} directory) give the hits of a line; a branch line whose condition coverage is below
 * 100% is partially covered.
 */
public class CoberturaReportParser extends CoverageReportParserBase {

	@Override
	protected void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException {
		try {
			XMLUtils.parseSAX(report, new CoberturaHandler(coverageInfoRetriever));
		} catch (SAXException | IOException e) {
			throw new ReportParserException("Could not parse Cobertura report: " + e.getMessage(), e);
		}
	}

	/** Reads the line coverage of the classes. */
	private static class CoberturaHandler extends OfflineSaxHandlerBase {

		private final CoverageInfoRetriever retriever;

		/** The coverage of the class being read, {@code null} outside of classes. */
		private LineCoverageInfo currentCoverage;

		/** Whether the lines being read belong to a method (they repeat the class's lines). */
		private boolean inMethods;

		private CoberturaHandler(CoverageInfoRetriever retriever) {
			this.retriever = retriever;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			switch (qName) {
			case "class":
				// Classes with the same filename share one coverage info.
				currentCoverage = retriever.getOrCreateLineCoverageInfo(attributes.getValue("filename"));
				break;
			case "methods":
				inMethods = true;
				break;
			case "line":
				// Lines outside a class are skipped, as are the method lines.
				if (currentCoverage != null && !inMethods) {
					currentCoverage.addLineCoverage(Integer.parseInt(attributes.getValue("number")),
							getCoverage(attributes));
				}
				break;
			default:
				break;
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			if ("methods".equals(qName)) {
				inMethods = false;
			} else if ("class".equals(qName)) {
				currentCoverage = null;
			}
		}

		private static ELineCoverage getCoverage(Attributes attributes) {
			// Zero hits means not covered, whatever the branch data says.
			if (Long.parseLong(attributes.getValue("hits")) == 0) {
				return ELineCoverage.NOT_COVERED;
			}
			String conditionCoverage = attributes.getValue("condition-coverage");
			// Example: branch "true" with "50% (1/2)" is partial, "100% (2/2)" is full, and a
			// missing condition-coverage is full.
			if ("true".equals(attributes.getValue("branch")) && conditionCoverage != null
					&& !conditionCoverage.startsWith("100%")) {
				return ELineCoverage.PARTIALLY_COVERED;
			}
			return ELineCoverage.FULLY_COVERED;
		}
	}
}
