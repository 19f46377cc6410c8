package com.melnevo.index.report.coverage.testwise_coverage;

import org.solmerio.lib.commons.collections.IntList;

/**
 * Parses lines given as comma separated line numbers and ranges, e.g. "1-4,7" (lines 1 to 4 and 7). Blanks are
 * ignored.
 */
public class LineRangeStringParser {

	/** Returns the lines of the string, in the order given. */
	public IntList parse(String lineRanges) {
		// Null input yields an empty list; a piece that is not a number, such as "a" or "1-x",
		// throws NumberFormatException.
		IntList lines = new IntList();
		if (lineRanges == null) {
			return lines;
		}
		for (String range : lineRanges.split(",")) {
			String trimmed = range.trim();
			if (trimmed.isEmpty()) {
				continue;
			}
			// Only the first '-' splits a piece, so "1-4" gives start 1 and end 4.
			int separator = trimmed.indexOf('-');
			if (separator < 0) {
				lines.add(Integer.parseInt(trimmed));
				continue;
			}
			int start = Integer.parseInt(trimmed.substring(0, separator).trim());
			int end = Integer.parseInt(trimmed.substring(separator + 1).trim());
			// A range whose end is below its start, e.g. "5-3", adds no lines.
			for (int line = start; line <= end; line++) {
				lines.add(line);
			}
		}
		return lines;
	}
}
