package com.melnevo.index.reviews;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Meta data representing an elements review status in one commit. */
public class ElementReviewCommit extends CommitAssociatedObjectBase {

	/** ID for serialization */
	private static final long serialVersionUID = 1L;

	/** Code review user */
	private final String user;

	/** Uniform path of the reviewed file */
	private final String uniformPath;

	/** Review result after the code review */
	private final EReviewStatus reviewStatus;

	/**
	 * Creates a new {@link ElementReviewCommit}.
	 */
	public ElementReviewCommit(CommitDescriptor commit, String user, String uniformPath,
			EReviewStatus reviewStatus) {
		// The commit supplies the timestamp later stored in ElementReviewStatus.
		super(commit);

		this.user = user;
		this.uniformPath = uniformPath;
		this.reviewStatus = reviewStatus;
	}

	/** Returns the user. */
	public String getUser() {
		return user;
	}

	/** Returns the uniformPath. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the reviewStatus. */
	public EReviewStatus getReviewStatus() {
		return reviewStatus;
	}

	/** Review result of a code review. Must match values in Melnevo */
	@ExportToTypeScript
	public enum EReviewStatus {

		/** Review is done */
		DONE("Done", ETrafficLightColor.GREEN),

		/** Work on the object is still in rework */
		REWORK("In rework", ETrafficLightColor.RED),

		/** Review is still waiting for or in progress */
		REVIEW("In review", ETrafficLightColor.YELLOW),

		/** No review recorded yet. (only needed as difference to unreviewed changes, which is stored internally) */
		NONE("No review yet", ETrafficLightColor.UNKNOWN),

		/** Code changes have happened since the last review (or none at all), so the code is potentially unreviewed */
		UNREVIEWED_CHANGES("Unreviewed changes", ETrafficLightColor.RED);

		/** The name used for displaying in reports instead of the enum value */
		private final String readableName;

		private final ETrafficLightColor color;

		/**
		 * Order of constants matters for any ordinal-based storage; readable names appear in
		 * repository log messages.
		 */
		EReviewStatus(String readableName, ETrafficLightColor color) {
			this.readableName = readableName;
			this.color = color;
		}

		/** Returns the readableName. */
		public String getReadableName() {
			return readableName;
		}

		/** Returns the color associated with this status */
		public ETrafficLightColor getColor() {
			return color;
		}
	}
}
