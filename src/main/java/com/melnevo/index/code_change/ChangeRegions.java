package com.melnevo.index.code_change;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * The change regions of a file as stored in the {@link CodeChangeIndex}: the regions (e.g. methods) with the timestamp
 * of their last change, and the timestamp the regions were determined at, which is taken for code outside all
 * regions.
 */
public class ChangeRegions implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The timestamp the regions were determined at. */
	private final long creationTimestamp;

	/** The regions, sorted by start after {@link #sortRegions()}. */
	private final List<ChangeRegion> regions = new ArrayList<>();

	/** Creates the change regions of a file without regions. */
	public ChangeRegions(long creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	/** Returns the timestamp the regions were determined at. */
	public long getCreationTimestamp() {
		return creationTimestamp;
	}

	/** Returns the regions (changeable). */
	public List<ChangeRegion> getRegions() {
		return regions;
	}

	/** Sorts the regions by their start (and end). */
	public void sortRegions() {
		// Regions added through getRegions stay in insertion order until this is called.
		regions.sort(Comparator.comparingInt(ChangeRegion::getStart).thenComparingInt(ChangeRegion::getEnd));
	}

	/** Returns the region with the start and end of the given region; fails if there is none. */
	public ChangeRegion findRegion(OffsetBasedRegion region) {
		for (ChangeRegion changeRegion : regions) {
			if (changeRegion.getStart() == region.getStart() && changeRegion.getEnd() == region.getEnd()) {
				return changeRegion;
			}
		}
		// The null return is reached only if the failed assertion does not throw.
		CCSMAssert.fail("No change region " + region + " among " + regions);
		return null;
	}

	/** Replaces the region with the same start and end by the given one (if there is such a region). */
	public void replaceRegion(ChangeRegion region) {
		for (int i = 0; i < regions.size(); i++) {
			if (regions.get(i).getStart() == region.getStart() && regions.get(i).getEnd() == region.getEnd()) {
				// The loop does not stop at a match, so every region with the same offsets is
				// replaced.
				regions.set(i, region);
			}
		}
	}

	/**
	 * Returns the latest last change timestamp of the regions overlapping the offsets (inclusive); code outside all
	 * regions counts as changed at the creation timestamp.
	 */
	public long getMaximalTimestamp(int startOffset, int endOffset) {
		long maximum = Long.MIN_VALUE;
		int covered = 0;
		for (ChangeRegion region : regions) {
			if (region.getStart() <= endOffset && startOffset <= region.getEnd()) {
				maximum = Math.max(maximum, region.getLastChangeTimestamp());
				// Offsets are inclusive. For offsets 10 to 19 and a region 15 to 30, this adds 19
				// - 15 + 1 = 5.
				covered += Math.min(endOffset, region.getEnd()) - Math.max(startOffset, region.getStart()) + 1;
			}
		}
		// 5 covered offsets are fewer than the 10 asked for, so the creation timestamp also
		// counts. With no overlapping region it is the result.
		if (covered < endOffset - startOffset + 1) {
			maximum = Math.max(maximum, creationTimestamp);
		}
		return maximum;
	}
}
