/*
 * Reads a dotCover detailed XML report and writes fully covered and uncovered lines per source
 * file into a CoverageInfoRetriever. parseCoverageReport checks the report against two bundled
 * DTDs, only logs an error when neither matches, and then streams the report through
 * DotCoverXmlHandler. During startElement the handler collects Statement line ranges keyed by file
 * index and File entries mapping index to name. When Root closes, the handler resolves each index
 * to its file name and flushes the collected lines. Because the flush comes at the end, File and
 * Statement entries may appear in any order inside Root.
 */
package com.melnevo.index.report.coverage;

import com.melnevo.index.report.parser.ReportParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.xml.OfflineSaxHandlerBase;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses the detailed XML format of JetBrains dotCover.
 */

public class DotCoverReportParser extends CoverageReportParserBase {

	/**
	 * Two DTD versions are bundled; a report is taken as well-formed if it validates against
	 * either one.
	 */
	private static final String DOTCOVER_REPORT_DTD_FILE = "dotCover/dotCover-report-v10_0_2.dtd";
	private static final String DOTCOVER_REPORT_2019_2_2_DTD_FILE = "dotCover/dotCover-report-v2019_2_2.dtd";

	/**
	 * The XML handler that implements the parsing of the DotCover coverage report
	 */
	public static class DotCoverXmlHandler extends OfflineSaxHandlerBase {

		/** Retriever storing the line coverage information. */
		private final CoverageInfoRetriever retriever;

		/** Maps file id to all lines which were fully covered */
		private final ListMap<String, Integer> coveredLinesByFileId = new ListMap<>();

		/** Maps file id to all lines which were not covered */
		private final ListMap<String, Integer> uncoveredLinesByFileId = new ListMap<>();

		/**
		 * Maps file id to file location as specified in the root of the dotcover coverage
		 * xml
		 */
		private final Map<String, String> fileIdToFileLocation = new HashMap<>();

		/**
		 * The handler keeps per-report maps, so each parse needs its own instance, as
		 * parseCoverageReport does.
		 */
		public DotCoverXmlHandler(CoverageInfoRetriever retriever) {
			this.retriever = retriever;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {

			// Elements other than Statement and File are ignored here.
			switch (qName) {
			case "Statement":
				String fileId = getRequiredAttribute(attributes, "FileIndex");
				// The comparison with "True" is case-sensitive; any other value, including "true",
				// counts as uncovered.
				boolean wasCovered = getRequiredAttribute(attributes, "Covered").equals("True");
				int startLine = Integer.parseInt(getRequiredAttribute(attributes, "Line"));
				String endLineString = attributes.getValue("EndLine");
				if (endLineString == null) {
					addLines(wasCovered, fileId, startLine, startLine);
				} else {
					addLines(wasCovered, fileId, startLine, Integer.parseInt(endLineString));
				}
				break;
			case "File":
				String fileIndex = getRequiredAttribute(attributes, "Index");
				String fileLocation = getRequiredAttribute(attributes, "Name");
				fileIdToFileLocation.put(fileIndex, fileLocation);
				break;
			}
		}

		/**
		 * Pretend that all lines from start to (inclusive) end were either covered or
		 * uncovered depending on {@code wasCovered}.
		 */
		private void addLines(boolean wasCovered, String fileId, int startLineInclusive, int endLineInclusive) {
			// If the end line is below the start line, the loop adds nothing.
			for (int i = startLineInclusive; i <= endLineInclusive; i++) {
				if (wasCovered) {
					// Lines are appended without deduplication, so overlapping statements can list
					// a line several times or in both maps.
					coveredLinesByFileId.add(fileId, i);
				} else {
					uncoveredLinesByFileId.add(fileId, i);
				}
			}
		}

		private static String getRequiredAttribute(Attributes attributes, String attributeName) {
			String value = attributes.getValue(attributeName);
			// A missing attribute fails this assertion rather than being read as null.
			CCSMAssert.isNotNull(value, "Missing required attribute '" + attributeName + "'");
			return value;
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			// Only the closing Root element triggers the flush; by then every File and Statement
			// has been read.
			if (!qName.equals("Root")) {
				return;
			}

			// A file with no statements still gets a coverage info, but with no lines; statements
			// whose file index has no File entry are never written.
			for (String fileId : fileIdToFileLocation.keySet()) {
				LineCoverageInfo lineCoverageInfo = retriever
						.getOrCreateLineCoverageInfo(fileIdToFileLocation.get(fileId));
				List<Integer> coveredLines = coveredLinesByFileId.getCollection(fileId);
				if (coveredLines != null) {
					lineCoverageInfo.addLineCoverage(coveredLines, ELineCoverage.FULLY_COVERED);
				}
				List<Integer> uncoveredLines = uncoveredLinesByFileId.getCollection(fileId);
				if (uncoveredLines != null) {
					lineCoverageInfo.addLineCoverage(uncoveredLines, ELineCoverage.NOT_COVERED);
				}
			}
		}
	}

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void parseCoverageReport(String report, CoverageInfoRetriever retriever) throws ReportParserException {
		try {
			// A failed validation is not fatal; it only logs guidance on exporting the detailed
			// XML format.
			if (!(XMLUtils.validateAgainstDTD(report, Resource.of(getClass(), DOTCOVER_REPORT_DTD_FILE).getContent())
					|| XMLUtils.validateAgainstDTD(report,
							Resource.of(getClass(), DOTCOVER_REPORT_2019_2_2_DTD_FILE).getContent()))) {
				LOGGER.error(
						"The dotCover report does not match the expected format.\n" +
								"Make sure a DetailedXML report is uploaded!\n" +
								"Select \"Export to detailed XML\" when exporting reports in Visual Studio" +
								" or set the ReportType Flag to DetailedXML when using the console runner.\n" +
								"Still trying to parse the report.");
			}
			// Parsing runs whatever the validation result, and SAX, I/O, parser configuration and
			// transformer errors are wrapped in a ReportParserException.
			XMLUtils.parseSAX(report, new DotCoverXmlHandler(retriever));
		} catch (SAXException | IOException | ParserConfigurationException | TransformerException e) {
			throw new ReportParserException(e);
		}
	}
}
