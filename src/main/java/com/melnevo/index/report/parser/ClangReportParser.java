package com.melnevo.index.report.parser;

import com.melnevo.index.report.base.FindingCollectingReportParserBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Parses the warnings of the Clang compiler and static analyzer from its text output, lines such as
 * {@code src/a.c:12:5: warning: unused variable 'x' [-Wunused-variable]}. The findings group is the warning option
 * (or the analyzer checker) in brackets, "clang" if there is none.
 */
public class ClangReportParser extends FindingCollectingReportParserBase {

	/** The category of Clang findings. */
	public static final String CATEGORY_NAME = "Clang";

	/** Matches a warning or error line: path, line, column, kind, message and optional option. */
	private static final Pattern WARNING_PATTERN = Pattern
			.compile("^(.+?):(\\d+):(?:\\d+:)?\\s*(warning|error):\\s*(.*?)(?:\\s*\\[([^\\]]+)\\])?\\s*$");

	/** The warnings read: path, line, group and message. */
	private final List<String[]> warnings = new ArrayList<>();

	@Override
	protected void resetState() {
		super.resetState();
		// Cleared so that a parser reused for another report does not report the earlier warnings
		// again.
		warnings.clear();
	}

	@Override
	protected void parseReport(String report, @Nullable String reportPath) {
		// "\r\n" is tried before "\r", so a Windows line break counts as one break.
		for (String line : report.split("\r\n|\r|\n")) {
			Matcher matcher = WARNING_PATTERN.matcher(line);
			if (matcher.matches()) {
				// Group 5 is the bracketed option, such as -Wunused-variable, without its
				// brackets.
				String group = matcher.group(5) == null ? "clang" : matcher.group(5);
				// Errors and warnings are stored alike, and the column and the kind are not kept.
				warnings.add(new String[] { matcher.group(1), matcher.group(2), group, matcher.group(4) });
			}
		}
	}

	@Override
	protected void collectFindings() throws StorageException {
		for (String[] warning : warnings) {
			// Warnings whose path does not resolve to an indexed file are dropped without a
			// message.
			Optional<String> uniformPath = resolvePath(warning[0]);
			if (uniformPath.isPresent()) {
				addFindingForPath(uniformPath.get(), createLineFinding(Integer.parseInt(warning[1]), uniformPath.get(),
						warning[2], CATEGORY_NAME, warning[3]));
			}
		}
	}
}
