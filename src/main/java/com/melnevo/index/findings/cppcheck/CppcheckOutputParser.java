package com.melnevo.index.findings.cppcheck;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the issues cppcheck writes to its error output in its default template
 * {@code {file}:{line}:{column}: {severity}: {message} [{id}]}, e.g.
 * {@code /tmp/code/a.c:12:5: style: misra violation [misra-c2012-10.4]}. The code excerpt and caret lines that
 * follow each issue are not issues.
 */
public class CppcheckOutputParser {

	/** Matches an issue line; the file part may contain colons (e.g. a drive letter). */
	private static final Pattern ISSUE_PATTERN = Pattern
			.compile("^(.*?):(\\d+):(\\d+): (\\w+):(?: inconclusive:)? (.*) \\[([\\w.\\-]+)\\]$");

	/** The file name cppcheck prints for issues that belong to no file. */
	private static final String NO_FILE = "nofile";

	/** Returns the issue of the output line, or empty if the line is no issue. */
	public static Optional<CppcheckResultItem> parseIssue(String line) {
		// matches() needs the whole line to fit, so code excerpt and caret lines yield empty.
		Matcher matcher = ISSUE_PATTERN.matcher(line);
		if (!matcher.matches()) {
			return Optional.empty();
		}
		String sourceFile = matcher.group(1);
		if (NO_FILE.equals(sourceFile)) {
			sourceFile = "";
		}
		// The column in group 3 is dropped. Group 6 is the id and group 5 the message, matching
		// the record order. A line number too large for an int makes parseInt throw
		// NumberFormatException instead of returning empty.
		return Optional.of(new CppcheckResultItem(sourceFile, Integer.parseInt(matcher.group(2)), matcher.group(6),
				matcher.group(5)));
	}

	/**
	 * An issue reported by cppcheck.
	 *
	 * @param sourceFile
	 *            the file as cppcheck names it (absolute if given absolute), empty if the issue belongs to no file.
	 * @param lineNumber
	 *            the 1-based line (0 if none).
	 * @param checkId
	 *            the id of the check, e.g. {@code nullPointer} or {@code misra-c2012-10.4}.
	 * @param message
	 *            the message of the issue.
	 */
	public record CppcheckResultItem(String sourceFile, int lineNumber, String checkId, String message) {
	}
}
