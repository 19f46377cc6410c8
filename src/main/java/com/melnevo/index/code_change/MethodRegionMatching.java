package com.melnevo.index.code_change;

import java.util.ArrayList;
import java.util.List;

/**
 * The regions to match between a commit and one of its parents: the new regions (of the commit) and the old regions
 * (of the parent). Matching links regions of both lists (see {@link MatchRegion#match(MatchRegion)}).
 */
public class MethodRegionMatching {

	/** The regions of the commit. */
	public final List<MatchRegion> newRegions = new ArrayList<>();

	/** The regions of the parent commit. */
	public final List<MatchRegion> oldRegions = new ArrayList<>();

	/** Removes the matched regions from both lists, keeping the unmatched ones for later matching. */
	public void removeMatchedRegions() {
		// Afterwards both lists hold only unmatched regions, so a later matching step sees only
		// regions still open.
		newRegions.removeIf(MatchRegion::isMatched);
		oldRegions.removeIf(MatchRegion::isMatched);
	}
}
