package com.melnevo.index.reviews;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Review status of an element. Instances of this class can be reused in several reports to display review status.
 */
@ExportToTypeScript
public class ElementReviewStatus implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Review status of the element. */
	@JsonProperty("status")
	private final ElementReviewCommit.EReviewStatus status;

	/** User who last changed the review status. */
	@JsonProperty("lastChangeUser")
	private final @Nullable String lastChangeUser;

	/** Timestamp of the last change. */
	@JsonProperty("timestamp")
	private final long timestamp;

	/**
	 * Constructs a ReviewStatus.
	 */
	public ElementReviewStatus(ElementReviewCommit.EReviewStatus status, String lastChangeUser, long timestamp) {
		// The status is kept as given; a null status would fail when ReviewRatingSynchronizer asks
		// for its color.
		this.status = status;
		this.lastChangeUser = lastChangeUser;
		// Compared against the baseline and the scheduling commit timestamp to decide whether the
		// review still applies.
		this.timestamp = timestamp;
	}

	/** Returns status. */
	public ElementReviewCommit.EReviewStatus getStatus() {
		return status;
	}

	/** Returns lastChangeUser. */
	public String getLastChangeUser() {
		return lastChangeUser;
	}

	/** Returns timestamp. */
	public long getTimestamp() {
		return timestamp;
	}
}
