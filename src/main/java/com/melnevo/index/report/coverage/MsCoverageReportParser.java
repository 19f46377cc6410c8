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
 * Parses the XML export of Visual Studio (MS Test) coverage files ({@code CoverageDSPriv}): each {@code Lines} entry
 * gives a line range ({@code LnStart}, {@code LnEnd}), its {@code Coverage} (0 covered, 1 partially covered, 2 not
 * covered) and its {@code SourceFileID}; {@code SourceFileNames} entries map the ids to file names.
 */
public class MsCoverageReportParser extends CoverageReportParserBase {

	@Override
	protected void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException {
		MsCoverageHandler handler = new MsCoverageHandler();
		try {
			// File names are resolved only after the whole document is read, so SourceFileNames
			// entries may come after the Lines that use them.
			XMLUtils.parseSAX(report, handler);
			for (Map<String, String> lines : handler.lines) {
				String fileName = handler.fileNamesById.get(lines.get("SourceFileID"));
				// Lines whose SourceFileID has no file name are skipped.
				if (fileName == null) {
					continue;
				}
				coverageInfoRetriever.getOrCreateLineCoverageInfo(fileName).addRangeCoverage(
						Integer.parseInt(lines.get("LnStart")), Integer.parseInt(lines.get("LnEnd")),
						getCoverage(lines.get("Coverage")));
			}
		} catch (SAXException | IOException | NumberFormatException | NullPointerException e) {
			throw new ReportParserException("Could not parse MS coverage report: " + e.getMessage(), e);
		}
	}

	private static ELineCoverage getCoverage(String coverage) {
		// The scale is inverted: "0" means fully covered, and any other value than "0" or "1"
		// means not covered.
		switch (coverage) {
		case "0":
			return ELineCoverage.FULLY_COVERED;
		case "1":
			return ELineCoverage.PARTIALLY_COVERED;
		default:
			return ELineCoverage.NOT_COVERED;
		}
	}

	/** Collects the {@code Lines} entries and the file names (as maps of child element name to text). */
	private static class MsCoverageHandler extends OfflineSaxHandlerBase {

		private final List<Map<String, String>> lines = new ArrayList<>();
		private final Map<String, String> fileNamesById = new HashMap<>();

		/** The children of the entry being read, {@code null} outside of entries. */
		private Map<String, String> currentEntry;
		private final StringBuilder text = new StringBuilder();

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			// Elements inside an entry are stored as its children by element name.
			if ("Lines".equals(qName) || "SourceFileNames".equals(qName)) {
				currentEntry = new HashMap<>();
			}
			// Reset at every start tag, so only the text of leaf elements is kept.
			text.setLength(0);
		}

		@Override
		public void characters(char[] characters, int start, int length) {
			text.append(characters, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			// Elements outside any entry are ignored.
			if (currentEntry == null) {
				return;
			}
			if ("Lines".equals(qName)) {
				lines.add(currentEntry);
				currentEntry = null;
			} else if ("SourceFileNames".equals(qName)) {
				fileNamesById.put(currentEntry.get("SourceFileID"), currentEntry.get("SourceFileName"));
				currentEntry = null;
			} else {
				// A later child with the same name overwrites the earlier one.
				currentEntry.put(qName, text.toString().trim());
			}
		}
	}
}
