// Stand-in for the host engine's org.solmerio.lib.commons.region.OffsetBasedRegion (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.region;

import java.io.Serializable;

/** A region of a text given by its start and end offsets (both inclusive). */
public class OffsetBasedRegion implements SimpleRegion, Serializable, Comparable<OffsetBasedRegion> {

	private static final long serialVersionUID = 1L;

	/** The start offset (inclusive). */
	private final int start;

	/** The end offset (inclusive). */
	private final int end;

	/** Creates the region. */
	public OffsetBasedRegion(int start, int end) {
		this.start = start;
		this.end = end;
	}

	/** Returns the start offset (inclusive). */
	public int getStart() {
		return start;
	}

	/** Returns the end offset (inclusive). */
	public int getEnd() {
		return end;
	}

	/** Returns the number of offsets in the region (0 for an empty region, whose end is before its start). */
	public int getLength() {
		return Math.max(0, end - start + 1);
	}

	/** Returns whether the regions share at least one offset. */
	public boolean overlaps(OffsetBasedRegion other) {
		return start <= other.end && other.start <= end;
	}

	/** Orders by start, then by end offset. */
	@Override
	public int compareTo(OffsetBasedRegion other) {
		if (start != other.start) {
			return Integer.compare(start, other.start);
		}
		return Integer.compare(end, other.end);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof OffsetBasedRegion && ((OffsetBasedRegion) other).start == start
				&& ((OffsetBasedRegion) other).end == end;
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
