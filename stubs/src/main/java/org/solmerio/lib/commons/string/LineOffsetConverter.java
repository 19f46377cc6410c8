// Stand-in for the host engine's org.solmerio.lib.commons.string.LineOffsetConverter (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.string;

import java.util.ArrayList;
import java.util.List;

/** Converts between 1-based line numbers and 0-based character offsets of a text. */
public class LineOffsetConverter {

	/** The offsets at which the lines start. */
	private final List<Integer> lineStarts = new ArrayList<>();

	/** The length of the text. */
	private final int length;

	/** Creates the converter for the text (lines end with \n, \r\n or \r). */
	public LineOffsetConverter(String text) {
		length = text.length();
		lineStarts.add(0);
		for (int i = 0; i < length; i++) {
			char c = text.charAt(i);
			if (c == '\n' || (c == '\r' && (i + 1 >= length || text.charAt(i + 1) != '\n'))) {
				lineStarts.add(i + 1);
			}
		}
	}

	/** Returns whether the text has a line with this number. */
	public boolean isValidLine(int line) {
		return line >= 1 && line <= lineStarts.size();
	}

	/** Returns the offset of the start of the line; for the line after the last one, the length of the text. */
	public int getOffset(int line) {
		if (line > lineStarts.size()) {
			return length;
		}
		if (line < 1) {
			throw new IllegalArgumentException("Line numbers start at 1: " + line);
		}
		return lineStarts.get(line - 1);
	}

	/** Returns the line of the offset. */
	public int getLine(int offset) {
		int low = 0;
		int high = lineStarts.size() - 1;
		while (low < high) {
			int middle = (low + high + 1) / 2;
			if (lineStarts.get(middle) <= offset) {
				low = middle;
			} else {
				high = middle - 1;
			}
		}
		return low + 1;
	}
}
