/*
 * Reads a Lauterbach Trace32 XML export with a SAX handler and records line coverage per source
 * file. The handler tracks its position with flags: a mixed element inside List.EXPORT that has a
 * srcpath opens a file, hll elements carry the source line number and its coverage tag, and asm
 * elements carry object-code coverage tags. When the mixed element ends, the collected tags are
 * combined into one coverage value for the last line number read. Parse errors are wrapped in a
 * ReportParserException.
 */
package com.melnevo.index.report.coverage;

import com.melnevo.index.report.parser.ReportParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * {@link ReportParser} class for parsing a Lauterbach Trace32 report.
 */
public class LauterbachTrace32CoverageReportParser extends CoverageReportParserBase {

	@Override
	protected void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException {
		try {
			XMLUtils.parseSAX(report, new LauterbachTrace32ReportHanlder(coverageInfoRetriever));
		} catch (SAXException | IOException e) {
			throw new ReportParserException(e);
		}
	}

	private static class LauterbachTrace32ReportHanlder extends DefaultHandler {

		/**
		 * Only this object-code tag counts as unexecuted; any other asm tag makes a line at least
		 * partially covered.
		 */
		private static final String OBJECT_CODE_NEVER_COVERED_TAG = "never";

		/**
		 * Source-level tags that make a line fully covered, whatever the object-code tags say.
		 */
		private static final Set<String> COVERED_TAGS = Set.of("ok", "stmt", "dc", "stmt+dc", "cc", "mc/dc", "func",
				"call");

		private static final String LIST_ELEMENT = "List.EXPORT";
		private static final String MIXED_ELEMENT = "mixed";
		private static final String HLL_ELEMENT = "hll"; // higher-level language
		private static final String ASM_ELEMENT = "asm";
		private static final String COVERAGE_ELEMENT = "cov";
		private static final String LINE_ELEMENT = "line";

		private final CoverageInfoRetriever coverageInfoRetriever;

		/**
		 * File currently being filled; it is non-null only inside a mixed element that had a
		 * srcpath, and inMixedElement uses it as that flag.
		 */
		private LineCoverageInfo lineCoverageInfo;
		private boolean inHllElement = false;
		private boolean inAsmElement = false;
		private boolean inCovElement = false;
		private boolean inLineElement = false;
		/**
		 * Overwritten by each hll coverage text, so only the last one read before the mixed
		 * element ends is used.
		 */
		private String sourceCodeCoverageTag = null;
		/**
		 * Collects asm coverage texts until a line's coverage is recorded, then cleared there.
		 */
		private final List<String> objectCodeCoverageTags = new ArrayList<>();
		private int currentLine = -1;
		private boolean inListExportElement = false;

		private LauterbachTrace32ReportHanlder(CoverageInfoRetriever coverageInfoRetriever) {
			this.coverageInfoRetriever = coverageInfoRetriever;
		}

		private boolean inMixedElement() {
			return lineCoverageInfo != null;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException {
			// The hll, asm, cov and line flags are only set inside their expected parent, so
			// elements with these names elsewhere are ignored.
			switch (localName) {
				case LIST_ELEMENT -> {
					LOGGER.info("Trace32 version: {}", attributes.getValue("t32ver"));
					inListExportElement = true;
				}
				case MIXED_ELEMENT -> {
					// A mixed element outside List.EXPORT is skipped entirely.
					if (!inListExportElement) {
						break;
					}

					String sourcePath = attributes.getValue("srcpath");
					if (sourcePath != null) {
						lineCoverageInfo = coverageInfoRetriever.getOrCreateLineCoverageInfo(sourcePath);
					} else {
						// Without srcpath, lineCoverageInfo stays null, so the nested hll and asm
						// elements of this mixed element are ignored.
						LOGGER.warn("Encountered mixed element in report which is missing the 'srcpath' attribute.");
					}
				}
				case HLL_ELEMENT -> {
					if (inMixedElement()) {
						inHllElement = true;
					}
				}
				case ASM_ELEMENT -> {
					if (inMixedElement()) {
						inAsmElement = true;
					}
				}
				case COVERAGE_ELEMENT -> {
					if (inAsmElement || inHllElement) {
						inCovElement = true;
					}
				}
				case LINE_ELEMENT -> {
					if (inHllElement) {
						inLineElement = true;
					}
				}
				default -> {
				}
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			switch (localName) {
				case LIST_ELEMENT -> inListExportElement = false;
				case MIXED_ELEMENT -> {
					if (!inListExportElement) {
						break;
					}

					// Records coverage only if some hll coverage text was read; clearing
					// lineCoverageInfo afterwards ends the mixed element for inMixedElement.
					if (sourceCodeCoverageTag != null) {
						addLineCoverageForCurrentLine();
					}
					lineCoverageInfo = null;
				}
				case HLL_ELEMENT -> {
					if (inMixedElement()) {
						inHllElement = false;
					}
				}
				case ASM_ELEMENT -> {
					if (inMixedElement()) {
						inAsmElement = false;
					}
				}
				case COVERAGE_ELEMENT -> {
					if (inAsmElement || inHllElement) {
						inCovElement = false;
					}
				}
				case LINE_ELEMENT -> {
					if (inHllElement) {
						inLineElement = false;
					}
				}
				default -> {
				}
			}
		}

		@Override
		public void characters(char[] chars, int start, int length) {
			if (inHllElement) {
				if (inCovElement) {
					sourceCodeCoverageTag = getContent(chars, start, length);
				} else if (inLineElement) {
					// The text of a line element is parsed as an integer, and non-numeric content
					// throws NumberFormatException.
					currentLine = Integer.parseInt(getContent(chars, start, length));
				}
			} else if (inAsmElement && inCovElement) {
				objectCodeCoverageTags.add(getContent(chars, start, length));
			}
		}

		private static String getContent(char[] chars, int start, int length) {
			char[] contentAsChars = Arrays.copyOfRange(chars, start, start + length);
			return String.valueOf(contentAsChars);
		}

		private void addLineCoverageForCurrentLine() {
			lineCoverageInfo.addLineCoverage(currentLine,
					getLineCoverageType(sourceCodeCoverageTag, objectCodeCoverageTags));
			sourceCodeCoverageTag = null;
			objectCodeCoverageTags.clear();
		}

		/**
		 * For example, source tag stmt gives FULLY_COVERED; source tag never with asm tags never
		 * and ok gives PARTIALLY_COVERED; only never asm tags, or none at all, gives NOT_COVERED.
		 * The caller only gets here with a non-null source tag.
		 */
		private static ELineCoverage getLineCoverageType(String sourceCodeCoverageTag,
														 List<String> objectCodeCoverageTags) {
			if (COVERED_TAGS.contains(sourceCodeCoverageTag)) {
				return ELineCoverage.FULLY_COVERED;
			} else if (objectCodeCoverageTags.stream()
					.anyMatch(objectCodeCoverageTag -> !OBJECT_CODE_NEVER_COVERED_TAG.equals(
							objectCodeCoverageTag))) {
				return ELineCoverage.PARTIALLY_COVERED;
			}
			return ELineCoverage.NOT_COVERED;
		}
	}

}
