package com.melnevo.index.code_change;

import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** A region of a file (by offsets) with the timestamp of its last change. */
public class ChangeRegion extends OffsetBasedRegion {

	private static final long serialVersionUID = 1L;

	/** The timestamp of the last change of the region. */
	private long lastChangeTimestamp;

	/** Creates the region. */
	public ChangeRegion(int start, int end, long lastChangeTimestamp) {
		super(start, end);
		this.lastChangeTimestamp = lastChangeTimestamp;
	}

	/** Returns the timestamp of the last change. */
	public long getLastChangeTimestamp() {
		return lastChangeTimestamp;
	}

	/** Sets the timestamp of the last change. */
	public void setLastChangeTimestamp(long lastChangeTimestamp) {
		// Regions from ChangeRegions.getRegions are the stored objects, so this changes the stored
		// state directly.
		this.lastChangeTimestamp = lastChangeTimestamp;
	}

	@Override
	public String toString() {
		// Appears in the failure message of ChangeRegions.findRegion, which prints the searched
		// region and all regions.
		return super.toString() + " changed at " + lastChangeTimestamp;
	}
}
