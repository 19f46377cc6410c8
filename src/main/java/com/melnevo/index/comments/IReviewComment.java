package com.melnevo.index.comments;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Interface for comments for review requests or findings.
 */
public interface IReviewComment {

	/** Used for the category field if no actual category was determined. */
	String NO_CATEGORY = "";

	/** Assessment of underlying finding */
	ETrafficLightColor getAssessment();

	/** Location of underlying finding */
	ElementLocation getLocation();

	/** What to show as comment */
	String getText();

	/** A markdown-supported text to show as comment. */
	String getMarkdownText();

	/** URL to Melnevo to show details for this comment */
	String getMelnevoCommitDetailUrl();

	/** Denotes whether a finding belongs to a certain category. This is primarily used for the filtering of findings. */
	default String getCategory() {
		return NO_CATEGORY;
	}

	/**
	 * Returns the start line of the comment's location, or the first line if the location is not a text region.
	 */
	default int getStartLine() {
		// A location that is not a text region, such as a whole file, is placed on line 1.
		ElementLocation location = getLocation();
		if (location instanceof TextRegionLocation) {
			return ((TextRegionLocation) location).getRawStartLine();
		}
		return 1;
	}

}
