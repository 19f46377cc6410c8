package com.melnevo.index.reviews;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Represents a single review performed on a file in the code review tool.
 */
public class ElementReviewCommit extends CommitAssociatedObjectBase {

	/** See BCU. */
	private static final long serialVersionUID = 1L;

	/** The user who reviewed. */
	private final String user;

	/** The (dress) uniform path to the reviewed element */
	private final String uniformPath;

	/** The new review status of the element. */
	private final EReviewStatus reviewStatus;

	/** Create the commit object. */
	public ElementReviewCommit(CommitDescriptor commit, String user, String uniformPath, EReviewStatus reviewStatus) {
		super(commit);
		this.user = user;
		this.uniformPath = uniformPath;
		this.reviewStatus = reviewStatus;
	}

	/** Returns the user who reviewed. */
	public String getUser() {
		return user;
	}

	/** Returns the (dress) uniform path to the reviewed element */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the new review status of the element. */
	public EReviewStatus getReviewStatus() {
		return reviewStatus;
	}

	/**
	 * Possible status values of a review with a readable name and traffic light color representation.
	 */
	public enum EReviewStatus {
		/** Means the review was completed. */
		DONE("Done", ETrafficLightColor.GREEN),

		/**
		 * Means the review resulted in questions and/or requests which made any code changes necessary (i.e. rework).
		 */
		REWORK("In rework", ETrafficLightColor.RED),

		/** Means the element is part of a pending review. */
		REVIEW("In review", ETrafficLightColor.YELLOW),

		/** Means there was no review of the element yet. */
		NONE("No review yet", ETrafficLightColor.UNKNOWN),

		/** Means the element was changed after the code review was done */
		UNREVIEWED_CHANGES("Unreviewed changes", ETrafficLightColor.RED);

		/** The name used in the UI */
		private final String readableName;

		/** The traffic light color representation */
		private final ETrafficLightColor color;

		/** Create the enum */
		EReviewStatus(String readableName, ETrafficLightColor color) {
			this.readableName = readableName;
			this.color = color;
		}

		/** Returns the name used in the UI */
		public String getReadableName() {
			return readableName;
		}

		/** Returns the traffic light color representation */
		public ETrafficLightColor getColor() {
			return color;
		}
	}
}
