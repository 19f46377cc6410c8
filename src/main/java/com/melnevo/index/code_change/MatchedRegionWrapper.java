package com.melnevo.index.code_change;

import com.melnevo.index.testgap.MethodInfo;

/** A data class wrapping a matched region of a parent (and the method info for that region). */
public class MatchedRegionWrapper {

	/** A region of a parent that was matched to a new region */
	private final MatchRegion region;

	/** The method info of {@link #region} or null. */
	private MethodInfo methodInfo;

	/** <code>true</code> if the {@link #region} is semantically equivalent to the new region */
	private final boolean semanticallyEquivalentToNewRegion;

	/** Constructor */
	public MatchedRegionWrapper(MatchRegion region, MethodInfo methodInfo,
								boolean semanticallyEquivalentToNewRegion) {
		this.region = region;
		this.methodInfo = methodInfo;
		this.semanticallyEquivalentToNewRegion = semanticallyEquivalentToNewRegion;
	}

	/** Constructor without a method info. */
	public MatchedRegionWrapper(MatchRegion region, boolean semanticallyEquivalentToNewRegion) {
		this(region, null, semanticallyEquivalentToNewRegion);
	}

	/** Getter */
	public MatchRegion getOldRegion() {
		return region;
	}

	/** Getter */
	public boolean isSemanticallyEquivalentToNewRegion() {
		return semanticallyEquivalentToNewRegion;
	}

	/** Getter */
	public MethodInfo getMethodInfo() {
		return methodInfo;
	}

	/** Setter */
	public void setMethodInfo(MethodInfo methodInfo) {
		this.methodInfo = methodInfo;
	}

	@Override
	public String toString() {
		// The region may be null, in which case "null" is printed.
		String regionString = null;

		if (region != null) {
			regionString = region.toString();
		}

		return regionString + ", semantically equivalent to new region: " + semanticallyEquivalentToNewRegion;
	}
}
