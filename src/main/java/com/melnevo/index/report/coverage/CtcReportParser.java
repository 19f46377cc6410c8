package com.melnevo.index.report.coverage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

/**
 * Parses CTC++ execution profile listings ({@code ctcpost -p}). A {@code MONITORED SOURCE FILE : <path>} line starts
 * a file; each probe line then gives the TRUE (and for decisions the FALSE) execution counter, an optional "-" when
 * the probe is not fully covered, the line number and a description. A probe line with no counter above 0 is not
 * covered, one marked "-" partially covered, else fully covered.
 */
public class CtcReportParser extends CoverageReportParserBase {

	/** Matches the start of a file. */
	private static final Pattern FILE_PATTERN = Pattern.compile("^\\s*MONITORED SOURCE FILE\\s*:\\s*(.+?)\\s*$");

	/** Matches a probe line: counters, optional "-" marker, line number and description. */
	private static final Pattern PROBE_PATTERN = Pattern
			.compile("^\\s*(\\d+)(?:\\s+(\\d+))?\\s+(-\\s+)?(\\d+)\\s+\\S.*$");

	@Override
	protected void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever) {
		LineCoverageInfo currentCoverage = null;
		// CRLF is tried first, so a Windows line break counts as one break and yields no empty
		// line.
		for (String line : report.split("\r\n|\r|\n")) {
			Matcher fileMatcher = FILE_PATTERN.matcher(line);
			if (fileMatcher.matches()) {
				currentCoverage = coverageInfoRetriever.getOrCreateLineCoverageInfo(fileMatcher.group(1));
				continue;
			}
			Matcher probeMatcher = PROBE_PATTERN.matcher(line);
			// Probe lines before the first MONITORED SOURCE FILE line have no file and are
			// dropped.
			if (currentCoverage == null || !probeMatcher.matches()) {
				continue;
			}
			long trueCount = Long.parseLong(probeMatcher.group(1));
			// Statement probes have only the TRUE counter; a missing FALSE counter counts as 0.
			long falseCount = probeMatcher.group(2) == null ? 0 : Long.parseLong(probeMatcher.group(2));
			int lineNumber = Integer.parseInt(probeMatcher.group(4));
			// A zero total wins over the marker. For example, "0 0 - 12 if (x)" is not covered,
			// while "3 0 - 12 if (x)" is partially covered.
			if (trueCount + falseCount == 0) {
				currentCoverage.addLineCoverage(lineNumber, ELineCoverage.NOT_COVERED);
			} else if (probeMatcher.group(3) != null) {
				currentCoverage.addLineCoverage(lineNumber, ELineCoverage.PARTIALLY_COVERED);
			} else {
				currentCoverage.addLineCoverage(lineNumber, ELineCoverage.FULLY_COVERED);
			}
		}
	}
}
