package com.melnevo.index.report.coverage;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A parser for coverage reports produced by Xcode.
 */
public class XcodeCoverageReportParser extends CoverageReportParserBase {

	private static final Pattern EXECUTION_COUNT_LINE_PATTERN = Pattern.compile("^\\s*(\\d*):\\s*([*\\d]*)\\s*\\[?$");

	/**
	 * Matches e.g. "(4, 10, 0)"; only the third number, the execution count, is captured. Exactly
	 * one space must follow each comma.
	 */
	private static final Pattern SUBRANGE_LINE_PATTERN = Pattern.compile("^\\(\\d*,\\s\\d*,\\s(\\d*)\\)$");

	private static final String SUB_RANGE_BEGIN = "[";

	private static final String SUB_RANGE_END = "]";

	private static final String NOT_EXECUTABLE_INDICATOR = "*";

	private String currentFile = null;

	/**
	 * Stays null when the composite line carried '*', so nothing is written when its sub ranges
	 * close.
	 */
	private ELineCoverage coverageForCompositeStatement = null;

	/**
	 * If greater than -1, this indicates which line in the file contains a composite statement. The coverage of the
	 * statement will be calculated based on the sub ranges of that line (i.e., if one of them is not covered, this is
	 * interpreted as a partially covered line). If -1, we are currently not analyzing a composite statement.
	 */
	private int compositeStatementLine = -1;

	@Override
	protected void parseCoverageReport(String report, CoverageInfoRetriever retriever) {
		List<String> reportLines = StringUtils.splitLinesAsList(report);
		for (String line : reportLines) {
			processReportLine(line, retriever);
		}
	}

	private void processReportLine(String lineContent, CoverageInfoRetriever retriever) {
		if (StringUtils.isEmpty(lineContent)) {
			// empty lines can never hold important information
			return;
		}
		Matcher matcher = EXECUTION_COUNT_LINE_PATTERN.matcher(lineContent);
		if (matcher.matches()) {
			processExecutionCountLine(lineContent, retriever, matcher.group(1).trim(),
					matcher.group(2).trim());
		} else if (lineContent.trim().equals(SUB_RANGE_END)) {
			processSubRangesEndLine(retriever);
		} else if (isInCompositeStatement()) {
			processSubRangeLine(lineContent);
		} else {
			// We assume that we are on a file name line and strip the suffix colon (:)
			currentFile = StringUtils.stripSuffix(lineContent.trim(), ":");
			// This ensures that files without any coverage info will still appear in the store
			retriever.getOrCreateLineCoverageInfo(currentFile);
		}
	}

	private boolean isInCompositeStatement() {
		return compositeStatementLine != -1;
	}

	private void processSubRangeLine(String line) {
		Matcher subrangeMatcher = SUBRANGE_LINE_PATTERN.matcher(line);
		if (subrangeMatcher.matches()) {
			// An unparsable count yields -1, which is not 0, so it never downgrades the line.
			int subRangeExecutionCount = parseInt(subrangeMatcher.group(1), "sub range execution count");
			// We only have to adjust the coverage for the line if the current coverage is
			// fully covered and we have found a subrange that has not been executed which means
			// that the whole line has to be marked as partially covered.
			if (subRangeExecutionCount == 0 && coverageForCompositeStatement == ELineCoverage.FULLY_COVERED) {
				coverageForCompositeStatement = ELineCoverage.PARTIALLY_COVERED;
			}
		} else {
			LOGGER.error("Invalid format for subrange line:" + line);
		}
	}

	private void processExecutionCountLine(String lineContent, CoverageInfoRetriever retriever,
										   String lineNumberString, String executionCountString) {
		int lineNumber = parseInt(lineNumberString, "line number");
		// The pattern admits only digits here, so -1 arises only from a parse failure, such as an
		// empty or overflowing number.
		if (lineNumber == -1) {
			return;
		}

		// Composite mode opens before the '*' check, so a '*' line ending in '[' still enters it
		// with no coverage set.
		if (lineContent.endsWith(SUB_RANGE_BEGIN)) {
			compositeStatementLine = lineNumber;
		}

		if (executionCountString.equals(NOT_EXECUTABLE_INDICATOR)) {
			// if the '*' exist coverage information should not be set for that line
			if (isInCompositeStatement()) {
				LOGGER.warn(
						"Ignoring composite statement coverage information for line with 'not executable' indicator for line " +
								lineNumberString + " in file " + currentFile);
			}
			return;
		}

		// An empty or overflowing count parses to -1 and is recorded as not covered.
		long executionCount = parseLong(executionCountString, "execution count");
		ELineCoverage coverage = getLineCoverage(executionCount);

		if (isInCompositeStatement()) {
			// The composite line's coverage is held until "]"; its sub ranges may only lower it
			// from fully to partially covered.
			coverageForCompositeStatement = coverage;
		} else {
			retriever.getOrCreateLineCoverageInfo(currentFile).addLineCoverage(lineNumber, coverage);
		}
	}

	private void processSubRangesEndLine(CoverageInfoRetriever retriever) {
		if (coverageForCompositeStatement != null) {
			retriever.getOrCreateLineCoverageInfo(currentFile)
					.addLineCoverage(compositeStatementLine, coverageForCompositeStatement);
		}
		// Reset happens whether or not coverage was written, so following lines are recorded
		// directly again.
		compositeStatementLine = -1;
		coverageForCompositeStatement = null;
	}

	private static ELineCoverage getLineCoverage(long executionCount) {
		if (executionCount > 0) {
			return ELineCoverage.FULLY_COVERED;
		} else {
			return ELineCoverage.NOT_COVERED;
		}
	}

	private static long parseLong(String value, String expectedEntity) {
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			LOGGER.error("Expecting " + expectedEntity + " to be a Long but got: " + value);
			// use -1 to indicate the value is not valid
			return -1;
		}
	}

	private static int parseInt(String value, String expectedEntity) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			LOGGER.error("Expecting " + expectedEntity + " to be an Integer but got: " + value);
			// use -1 to indicate the value is not valid
			return -1;
		}
	}
}
