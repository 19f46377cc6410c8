// Stand-in for the host engine's org.solmerio.lib.commons.diff.DiffDescription (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.diff;

import java.util.Collections;
import java.util.List;

/**
 * The changed regions of two compared texts: for each side a list of character offsets, two per region (start
 * inclusive, end exclusive), in ascending order.
 */
public class DiffDescription {

	/** The changed regions of the left text. */
	private final List<Integer> leftChangeRegions;

	/** The changed regions of the right text. */
	private final List<Integer> rightChangeRegions;

	/** Constructor. */
	public DiffDescription(List<Integer> leftChangeRegions, List<Integer> rightChangeRegions) {
		this.leftChangeRegions = Collections.unmodifiableList(leftChangeRegions);
		this.rightChangeRegions = Collections.unmodifiableList(rightChangeRegions);
	}

	/** Returns the changed regions of the left text (start and end offset of each). */
	public List<Integer> getLeftChangeRegions() {
		return leftChangeRegions;
	}

	/** Returns the changed regions of the right text (start and end offset of each). */
	public List<Integer> getRightChangeRegions() {
		return rightChangeRegions;
	}
}
