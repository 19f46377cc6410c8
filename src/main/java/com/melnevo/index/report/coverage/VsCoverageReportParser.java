package com.melnevo.index.report.coverage;

import com.melnevo.index.report.parser.ReportParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.lib.commons.xml.OfflineSaxHandlerBase;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses the XML coverage format of Visual Studio / dotnet-coverage: {@code range} elements of the functions of a
 * module give a line range ({@code start_line}, {@code end_line}), whether it was {@code covered} ("yes", "partial",
 * "no") and the {@code source_id} of their file; the module's {@code source_file} elements map ids to paths.
 */
public class VsCoverageReportParser extends CoverageReportParserBase {

	@Override
	protected void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException {
		try {
			// The handler writes into the retriever as each module ends.
			XMLUtils.parseSAX(report, new VsCoverageHandler(coverageInfoRetriever));
		} catch (SAXException | IOException | NumberFormatException e) {
			throw new ReportParserException("Could not parse VS coverage report: " + e.getMessage(), e);
		}
	}

	/** Collects the ranges of each module and adds them when the module's file paths are known. */
	private static class VsCoverageHandler extends OfflineSaxHandlerBase {

		private final CoverageInfoRetriever retriever;
		private final List<String[]> moduleRanges = new ArrayList<>();
		private final Map<String, String> modulePathsById = new HashMap<>();

		private VsCoverageHandler(CoverageInfoRetriever retriever) {
			this.retriever = retriever;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			// Ranges are buffered until the module ends, so the order of range and source_file
			// elements within a module does not matter.
			if ("range".equals(qName)) {
				moduleRanges.add(new String[] { attributes.getValue("source_id"), attributes.getValue("start_line"),
						attributes.getValue("end_line"), attributes.getValue("covered") });
			} else if ("source_file".equals(qName)) {
				modulePathsById.put(attributes.getValue("id"), attributes.getValue("path"));
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			if (!"module".equals(qName)) {
				return;
			}
			for (String[] range : moduleRanges) {
				String path = modulePathsById.get(range[0]);
				// Ranges whose source_id has no path in this module are dropped.
				if (path != null) {
					// A missing start_line or end_line throws NumberFormatException, which fails
					// the whole report.
					retriever.getOrCreateLineCoverageInfo(path).addRangeCoverage(Integer.parseInt(range[1]),
							Integer.parseInt(range[2]), getCoverage(range[3]));
				}
			}
			// Cleared so that ids of one module are never resolved against another module's paths.
			moduleRanges.clear();
			modulePathsById.clear();
		}

		private static ELineCoverage getCoverage(String covered) {
			// Anything else, including a missing attribute, counts as not covered.
			if ("yes".equals(covered)) {
				return ELineCoverage.FULLY_COVERED;
			}
			if ("partial".equals(covered)) {
				return ELineCoverage.PARTIALLY_COVERED;
			}
			return ELineCoverage.NOT_COVERED;
		}
	}
}
