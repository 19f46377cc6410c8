package com.melnevo.index.commit_alert.clone;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.commit_alert.ICommitAlertContext;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Contains relevant data for an inconsistent clone change. */
@ExportToTypeScript
public class InconsistentCloneChangeContext implements ICommitAlertContext {

	/** Serialization ID. */
	private static final long serialVersionUID = 1L;

	/** Id of the removed clone. */
	@JsonProperty("removedCloneId")
	private final @NonNull String removedCloneId;

	/** The old location of the removed clone before the change. */
	@JsonProperty("oldCloneLocation")
	private final @NonNull TextRegionLocation oldCloneLocation;

	/** The calculated location of the clone location after the change. */
	@JsonProperty("expectedCloneLocation")
	private final @NonNull TextRegionLocation expectedCloneLocation;

	/** The calculated location of the clone sibling after the change. */
	@JsonProperty("expectedSiblingLocation")
	private final @NonNull TextRegionLocation expectedSiblingLocation;

	/** Constructor */
	public InconsistentCloneChangeContext(@NonNull String removedCloneId, @NonNull TextRegionLocation oldCloneLocation,
			@NonNull TextRegionLocation expectedCloneLocation,
			@NonNull TextRegionLocation expectedSiblingLocation) {
		// Every field is final and set only here, so a context never changes after it is attached
		// to an alert.
		this.removedCloneId = removedCloneId;
		this.oldCloneLocation = oldCloneLocation;
		this.expectedCloneLocation = expectedCloneLocation;
		// The sibling location is the adjusted one in the new revision, whereas the clone also
		// keeps its pre-change location for comparison.
		this.expectedSiblingLocation = expectedSiblingLocation;
	}

	/** Returns removed clone id. */
	public String getRemovedCloneId() {
		return removedCloneId;
	}

	/** Returns old clone location. */
	public TextRegionLocation getOldCloneLocation() {
		return oldCloneLocation;
	}

	/** Returns expected clone location. */
	public TextRegionLocation getExpectedCloneLocation() {
		return expectedCloneLocation;
	}

	/** Returns expected sibling location. */
	public TextRegionLocation getExpectedSiblingLocation() {
		return expectedSiblingLocation;
	}

}
