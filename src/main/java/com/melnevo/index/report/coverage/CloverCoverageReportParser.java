/*
 * Streams the report through a SAX handler that tracks the file element currently open and adds
 * one coverage value for each nested line element to that file's coverage in the retriever. Line
 * elements outside a file are skipped, and malformed numbers end the parse as a
 * ReportParserException.
 */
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
 * Parses Clover XML coverage reports: each {@code file} ({@code path}, else {@code name}) has {@code line} elements
 * with a {@code num}; statement and method lines have a {@code count}, condition lines a {@code truecount} and a
 * {@code falsecount} (both taken is fully, one taken partially covered).
 */
public class CloverCoverageReportParser extends CoverageReportParserBase {

	@Override
	protected void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException {
		try {
			// A non-numeric num or count attribute only shows up while the handler runs, so
			// NumberFormatException is caught along with the SAX errors and aborts the whole
			// parse.
			XMLUtils.parseSAX(report, new CloverHandler(coverageInfoRetriever));
		} catch (SAXException | IOException | NumberFormatException e) {
			throw new ReportParserException("Could not parse Clover report: " + e.getMessage(), e);
		}
	}

	/** Reads the lines of the files. */
	private static class CloverHandler extends OfflineSaxHandlerBase {

		private final CoverageInfoRetriever retriever;
		/**
		 * Coverage of the open file element; it is null before the first file and after each one
		 * closes, which is why line elements there are ignored.
		 */
		private LineCoverageInfo currentCoverage;

		private CloverHandler(CoverageInfoRetriever retriever) {
			this.retriever = retriever;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			if ("file".equals(qName)) {
				String path = attributes.getValue("path");
				if (path == null) {
					path = attributes.getValue("name");
				}
				currentCoverage = retriever.getOrCreateLineCoverageInfo(path);
			} else if ("line".equals(qName) && currentCoverage != null) {
				// A line element without num makes Integer.parseInt fail with
				// NumberFormatException, so it aborts the parse rather than being skipped.
				currentCoverage.addLineCoverage(Integer.parseInt(attributes.getValue("num")), getCoverage(attributes));
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			if ("file".equals(qName)) {
				currentCoverage = null;
			}
		}

		private static ELineCoverage getCoverage(Attributes attributes) {
			// Only the cond type looks at both counters, e.g. truecount 3 with falsecount 0 gives
			// partially covered; every other type uses count alone.
			if ("cond".equals(attributes.getValue("type"))) {
				boolean trueTaken = parseCount(attributes.getValue("truecount")) > 0;
				boolean falseTaken = parseCount(attributes.getValue("falsecount")) > 0;
				if (trueTaken && falseTaken) {
					return ELineCoverage.FULLY_COVERED;
				}
				if (trueTaken || falseTaken) {
					return ELineCoverage.PARTIALLY_COVERED;
				}
				return ELineCoverage.NOT_COVERED;
			}
			if (parseCount(attributes.getValue("count")) > 0) {
				return ELineCoverage.FULLY_COVERED;
			}
			return ELineCoverage.NOT_COVERED;
		}

		private static long parseCount(String count) {
			// A missing counter counts as 0 and surrounding whitespace is allowed, but a value
			// like 2.0 throws NumberFormatException.
			if (count == null) {
				return 0;
			}
			return Long.parseLong(count.trim());
		}
	}
}
