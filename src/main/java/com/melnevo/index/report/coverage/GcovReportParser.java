package com.melnevo.index.report.coverage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

/**
 * Parses the text output of gcov ({@code .gcov} files, several may be concatenated). Each file starts with a
 * {@code -: 0:Source:<path>} line; then each line is {@code <count>:<line>:<code>}, where the count is "-" for lines
 * without code, "#####" or "=====" for lines that did not run, else the number of runs.
 */
public class GcovReportParser extends CoverageReportParserBase {

	/** Matches a line of a gcov file. */
	private static final Pattern LINE_PATTERN = Pattern.compile("^\\s*([^:]+):\\s*(\\d+):(.*)$");

	/** The prefix of the source name in the line 0 entries. */
	private static final String SOURCE_PREFIX = "Source:";

	@Override
	protected void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever) {
		LineCoverageInfo currentCoverage = null;
		for (String line : report.split("\r\n|\r|\n")) {
			Matcher matcher = LINE_PATTERN.matcher(line);
			if (!matcher.matches()) {
				continue;
			}
			// Padding is removed so that "-" and the "#" and "=" markers compare exactly.
			String count = matcher.group(1).trim();
			int lineNumber = Integer.parseInt(matcher.group(2));
			String text = matcher.group(3);
			if (lineNumber == 0) {
				if (text.startsWith(SOURCE_PREFIX)) {
					currentCoverage = coverageInfoRetriever
							.getOrCreateLineCoverageInfo(text.substring(SOURCE_PREFIX.length()).trim());
				}
				continue;
			}
			// Lines before any Source: header, and "-" lines without code, add nothing.
			if (currentCoverage == null || count.equals("-")) {
				continue;
			}
			// gcov counts never give partial coverage here; any number, even 0, counts as fully
			// covered.
			if (count.startsWith("#") || count.startsWith("=")) {
				currentCoverage.addLineCoverage(lineNumber, ELineCoverage.NOT_COVERED);
			} else {
				currentCoverage.addLineCoverage(lineNumber, ELineCoverage.FULLY_COVERED);
			}
		}
	}
}
