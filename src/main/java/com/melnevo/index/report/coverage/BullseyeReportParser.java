package com.melnevo.index.report.coverage;

import com.melnevo.index.report.parser.ReportParserException;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.xml.OfflineSaxHandlerBase;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses Bullseye coverage XML reports ({@code covxml}): nested {@code folder} elements and {@code src} elements
 * name the files; their {@code probe} elements give a {@code line} and an {@code event}: "full" is fully covered,
 * "none" not covered, anything else (e.g. only "true" or "false" of a decision) partially covered.
 */
public class BullseyeReportParser extends CoverageReportParserBase {

	@Override
	protected void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException {
		try {
			XMLUtils.parseSAX(report, new BullseyeHandler(coverageInfoRetriever));
		} catch (SAXException | IOException | NumberFormatException | NullPointerException e) {
			throw new ReportParserException("Could not parse Bullseye report: " + e.getMessage(), e);
		}
	}

	/** Reads the probes of the files. */
	private static class BullseyeHandler extends OfflineSaxHandlerBase {

		private final CoverageInfoRetriever retriever;
		/**
		 * Names of the open folder and src elements; joined with "/", folder "a", folder "b" and
		 * src "c.cpp" give "a/b/c.cpp".
		 */
		private final Deque<String> folders = new ArrayDeque<>();
		private LineCoverageInfo currentCoverage;

		private BullseyeHandler(CoverageInfoRetriever retriever) {
			this.retriever = retriever;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			switch (qName) {
			case "folder":
				folders.addLast(attributes.getValue("name"));
				break;
			case "src":
				// The src name is pushed too, so the join ends with the file name, and the
				// element's end tag pops it again.
				folders.addLast(attributes.getValue("name"));
				currentCoverage = retriever.getOrCreateLineCoverageInfo(String.join("/", folders));
				break;
			case "probe":
				// Probes outside a src element are ignored.
				if (currentCoverage != null) {
					currentCoverage.addLineCoverage(Integer.parseInt(attributes.getValue("line")),
							getCoverage(attributes.getValue("event")));
				}
				break;
			default:
				break;
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			if ("folder".equals(qName) || "src".equals(qName)) {
				// Pops exactly what startElement pushed, so the stack stays aligned with the
				// nesting.
				folders.removeLast();
			}
			if ("src".equals(qName)) {
				currentCoverage = null;
			}
		}

		private static ELineCoverage getCoverage(String event) {
			if ("full".equals(event)) {
				return ELineCoverage.FULLY_COVERED;
			}
			// A probe without an event counts as not covered.
			if ("none".equals(event) || event == null) {
				return ELineCoverage.NOT_COVERED;
			}
			return ELineCoverage.PARTIALLY_COVERED;
		}
	}
}
