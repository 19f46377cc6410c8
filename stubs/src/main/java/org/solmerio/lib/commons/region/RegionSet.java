// Stand-in for the host engine's org.solmerio.lib.commons.region.RegionSet (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.region;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A set of int positions, kept as ranges of consecutive positions (both ends inclusive). */
public class RegionSet implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The first positions of the ranges, in ascending order. */
	private final List<Integer> starts = new ArrayList<>();

	/** The last positions of the ranges, in the order of {@link #starts}. */
	private final List<Integer> ends = new ArrayList<>();

	/** Returns the set of the positions, which must be sorted ascending. */
	public static RegionSet fromSortedPositionList(List<Integer> sortedPositions) {
		RegionSet result = new RegionSet();
		for (int position : sortedPositions) {
			int last = result.ends.size() - 1;
			if (last >= 0 && position <= result.ends.get(last) + 1) {
				result.ends.set(last, Math.max(position, result.ends.get(last)));
			} else {
				result.starts.add(position);
				result.ends.add(position);
			}
		}
		return result;
	}

	/** Returns whether the position is in the set. */
	public boolean contains(int position) {
		for (int i = 0; i < starts.size(); i++) {
			if (starts.get(i) <= position && position <= ends.get(i)) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether any line of the region is in the set. */
	public boolean containsAny(LineBasedRegion region) {
		for (int i = 0; i < starts.size(); i++) {
			if (starts.get(i) <= region.getEnd() && region.getStart() <= ends.get(i)) {
				return true;
			}
		}
		return false;
	}
}
