package com.melnevo.index.tracking.algorithm;

import java.util.List;

/** An element (file) as the findings tracking sees it: its uniform path and the units of its content. */
public class TrackedElement {

	/** The uniform path. */
	private final String uniformPath;

	/** The units of the content, in order. */
	private final List<TrackedUnit> units;

	/** Creates the element. */
	public TrackedElement(String uniformPath, List<TrackedUnit> units) {
		this.uniformPath = uniformPath;
		// The list is kept as given, not copied, so later changes by the caller show through
		// getUnits.
		this.units = units;
	}

	/** Returns the uniform path. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the units of the content, in order. */
	public List<TrackedUnit> getUnits() {
		return units;
	}

	@Override
	public String toString() {
		return uniformPath;
	}
}
