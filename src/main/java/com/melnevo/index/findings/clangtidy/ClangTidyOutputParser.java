/*
 * Turns one line of Clang-Tidy output into a result item with file, line, column, message and
 * check ID, or into an empty Optional when the line is not an issue line.
 */
package com.melnevo.index.findings.clangtidy;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClangTidyOutputParser {

	/** Specifies the format for an ISSUE line in the output of Clang-Tidy. */
	private static final Pattern ISSUE_LINE_PATTERN = Pattern.compile(
			"^(.*):(\\d+):(\\d+):\\s*(warning|error):(.*)\\s*\\[(.*)\\]$");

	/** Extracts the information of a Clang-Tidy ISSUE line. */
	public static Optional<ClangTidyResultItem> parseIssue(String line) {
		Matcher m = ISSUE_LINE_PATTERN.matcher(line);
		if (m.matches()) {
			// Only "error" becomes ERROR; "warning" lines are put into GENERIC_ERROR_OR_WARNING.
			EClangTidyResultCategory type = EClangTidyResultCategory.GENERIC_ERROR_OR_WARNING;
			if ("error".equals(m.group(4))) {
				type = EClangTidyResultCategory.ERROR;
			}

			String sourceFile = m.group(1);
			// The groups contain only digits, but a value too large for an int still makes
			// parseInt throw NumberFormatException.
			int lineNumber = Integer.parseInt(m.group(2));
			int lineColumn = Integer.parseInt(m.group(3));
			String message = m.group(5);
			String checkId = m.group(6);

			return Optional.of(
					new ClangTidyResultItem(type, sourceFile, lineNumber, lineColumn, message, checkId));
		}

		return Optional.empty();
	}

	/** Represents the result of a Clang-Tidy ISSUE. */
	public static class ClangTidyResultItem {

		public final EClangTidyResultCategory type;

		public final String sourceFile;

		public final int lineNumber;

		public final int lineColumn;

		public final String message;

		public final String checkId;

		private ClangTidyResultItem(EClangTidyResultCategory type, String sourceFile, int lineNumber, int lineColumn, String message,
				String checkId) {
			this.type = type;
			this.sourceFile = sourceFile;
			this.lineNumber = lineNumber;
			this.lineColumn = lineColumn;
			this.message = message;
			this.checkId = checkId;
		}

	}

	public enum EClangTidyResultCategory {
		ERROR, GENERIC_ERROR_OR_WARNING
	}

}
