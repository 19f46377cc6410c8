package com.melnevo.index.report.coverage;

import com.melnevo.index.report.parser.ReportParserException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Line coverage report parser using a simple text format.
 */
public class SimpleCoverageReportParser extends CoverageReportParserBase {

	/**
	 * A single line number such as "12", read as the range 12 to 12.
	 */
	private static final Pattern LINE_PATTERN = Pattern.compile("^[0-9]+$");

	/**
	 * An inclusive range such as "10-20"; checked before LINE_PATTERN.
	 */
	private static final Pattern LINE_RANGE_PATTERN = Pattern.compile("^([0-9]+)-([0-9]+)$");

	/**
	 * Must match the whole trimmed line; "false" or other text is not an annotation and is treated
	 * as a file path.
	 */
	private static final Pattern METHOD_ACCURATE_ANNOTATION_PATTERN =
			Pattern.compile("^# isMethodAccurate\\s*=\\s*true$");

	private boolean isMethodAccurate = false;

	/**
	 * Holds the line coverage info that corresponds to the file whose line coverage information comes next. When one
	 * filename was read from the input, the following line coverage information is added here until the next filename
	 * is found.
	 */
	private LineCoverageInfo currentCoverage = null;

	@Override
	public void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException {
		String[] lines = StringUtils.splitLines(report);
		// Indices are zero-based; addLineCoverage adds one for messages.
		for (int line = 0; line < lines.length; line++) {
			String lineContent = lines[line].trim();
			if (!StringUtils.isEmpty(lineContent)) {
				parseLine(coverageInfoRetriever, line, lineContent);
			}
		}
	}

	/**
	 * Parses a non empty line.
	 */
	private void parseLine(CoverageInfoRetriever coverageInfoRetriever, int reportLineNumber, String lineContent) {
		Matcher matcher = LINE_RANGE_PATTERN.matcher(lineContent);
		if (matcher.matches()) {
			int startLine = Integer.parseInt(matcher.group(1));
			int endLine = Integer.parseInt(matcher.group(2));
			addLineCoverage(reportLineNumber, lineContent, startLine, endLine);
			return;
		}
		if (LINE_PATTERN.matcher(lineContent).matches()) {
			int lineNumber = Integer.parseInt(lineContent);
			addLineCoverage(reportLineNumber, lineContent, lineNumber, lineNumber);
			return;
		}
		// The annotation applies to files already read as well as later ones, so it may appear
		// anywhere in the report.
		if (METHOD_ACCURATE_ANNOTATION_PATTERN.matcher(lineContent).matches()) {
			isMethodAccurate = true;
			for (LineCoverageInfo oldCoverage : coverageInfoRetriever.getAllLineCoverage().values()) {
				oldCoverage.setMethodAccurate(true);
			}
		} else {
			// Any line that is not a number, range or annotation is taken as a file path,
			// including comment-like "#" lines.
			currentCoverage = coverageInfoRetriever.getOrCreateLineCoverageInfo(lineContent);
			currentCoverage.setMethodAccurate(isMethodAccurate);
		}
	}

	/** Adds line coverage from {@code startLine} to {@code endLine}. */
	private void addLineCoverage(int reportLineNumber, String lineContent, int startLine, int endLine) {
		// Line numbers before the first file path have no target and are logged and dropped, not
		// failed.
		if (currentCoverage == null) {
			LOGGER.error("Found line number without preceding file path in line " + (reportLineNumber + 1) + ": "
					+ lineContent + ". Ignoring this line");
			return;
		}
		currentCoverage.addRangeCoverage(startLine, endLine, ELineCoverage.FULLY_COVERED);
	}

	@Override
	protected void resetState() {
		// Clears per-report state so a reused parser does not carry the flag or current file into
		// the next report.
		super.resetState();
		isMethodAccurate = false;
		currentCoverage = null;
	}
}
