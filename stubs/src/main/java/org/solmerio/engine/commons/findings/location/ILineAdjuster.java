// Stand-in for the host engine's org.solmerio.engine.commons.findings.location.ILineAdjuster (not part of this program): only the members this program calls.
package org.solmerio.engine.commons.findings.location;

/** Maps lines (1-based) of one text to lines of another (e.g. a newer version of the text). */
public interface ILineAdjuster {

	/** Returns whether the line exists in the original text. */
	boolean isValidLine(int line);

	/** Returns the line in the adjusted text the given line of the original text maps to, -1 if none. */
	int adjustLine(int line);
}
