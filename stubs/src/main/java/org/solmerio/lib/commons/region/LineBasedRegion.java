// Stand-in for the host engine's org.solmerio.lib.commons.region.LineBasedRegion (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.region;

import java.io.Serializable;

/** A region of a text given by its first and last line (1-based, both inclusive). */
public class LineBasedRegion implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The first line (inclusive). */
	private final int start;

	/** The last line (inclusive). */
	private final int end;

	/** Creates the region. */
	public LineBasedRegion(int start, int end) {
		this.start = start;
		this.end = end;
	}

	/** Returns the first line (inclusive). */
	public int getStart() {
		return start;
	}

	/** Returns the last line (inclusive). */
	public int getEnd() {
		return end;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof LineBasedRegion && ((LineBasedRegion) other).start == start
				&& ((LineBasedRegion) other).end == end;
	}

	@Override
	public int hashCode() {
		return 31 * start + end;
	}

	@Override
	public String toString() {
		return "[" + start + "-" + end + "]";
	}
}
