package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

import java.io.Serializable;

/** Migration-local copy of a numeric range (lower and upper bound) in the layout of version 48. */
public class V48Range implements Serializable {

	/** Serialization version UID */
	private static final long serialVersionUID = 1L;

	/** The lower bound. */
	private double lower;

	/** The upper bound. */
	private double upper;

	/** Whether the lower bound belongs to the range. */
	private boolean lowerIsInclusive;

	/** Whether the upper bound belongs to the range. */
	private boolean upperIsInclusive;
}
