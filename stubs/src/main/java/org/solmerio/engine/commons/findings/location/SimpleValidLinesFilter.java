// Stand-in for the host engine's org.solmerio.engine.commons.findings.location.SimpleValidLinesFilter (not part of this program): only the members this program calls.
package org.solmerio.engine.commons.findings.location;

import org.solmerio.lib.commons.string.StringUtils;

/** Keeps the lines that exist in a text (unchanged) and drops all others. */
public class SimpleValidLinesFilter implements ILineAdjuster {

	/** The number of lines of the text. */
	private final int lineCount;

	/** Creates the filter for the text. */
	public SimpleValidLinesFilter(String text) {
		this.lineCount = StringUtils.splitLines(text).length;
	}

	@Override
	public boolean isValidLine(int line) {
		return line >= 1 && line <= lineCount;
	}

	@Override
	public int adjustLine(int line) {
		if (isValidLine(line)) {
			return line;
		}
		return -1;
	}
}
