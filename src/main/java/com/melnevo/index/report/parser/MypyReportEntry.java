package com.melnevo.index.report.parser;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An error reported by mypy, read from a line of its output such as
 * {@code src/a.py:12: error: Incompatible types in assignment  [assignment]} (a column after the line is allowed).
 */
public class MypyReportEntry {

	/** Matches a report line: path, line, optional column, severity "error", message and error code. */
	private static final Pattern REPORT_LINE_PATTERN = Pattern
			.compile("^(.+?):(\\d+)(?::\\d+)?: error: (.*?)\\s+\\[([\\w-]+)\\]\\s*$");

	/** The path of the file as given in the report. */
	public final String path;

	/** The line (1-based). */
	public final int line;

	/** The error code, e.g. "assignment". */
	public final String errorCode;

	/** The message. */
	public final String message;

	private MypyReportEntry(String path, int line, String errorCode, String message) {
		this.path = path;
		this.line = line;
		this.errorCode = errorCode;
		this.message = message;
	}

	/** Returns the entry of the report line, empty if the line is no error with an error code. */
	public static Optional<MypyReportEntry> createFromReportLine(String reportLine) {
		// matches() needs the whole line to fit, so notes, warnings and errors without a bracketed
		// code all give an empty Optional.
		Matcher matcher = REPORT_LINE_PATTERN.matcher(reportLine);
		if (!matcher.matches()) {
			return Optional.empty();
		}
		return Optional.of(new MypyReportEntry(matcher.group(1), Integer.parseInt(matcher.group(2)),
				matcher.group(4), matcher.group(3)));
	}
}
