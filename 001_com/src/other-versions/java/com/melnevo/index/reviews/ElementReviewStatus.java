package com.melnevo.index.reviews;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import javax.annotation.Nullable;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * The latest code review status related to a file.
 */
@ExportToTypeScript
public class ElementReviewStatus implements Serializable {

	/** See BCU. */
	private static final long serialVersionUID = 1L;

	/** The review status. */
	@JsonProperty("status")
	private final ElementReviewCommit.EReviewStatus status;

	/** The user who reviewed. */
	@Nullable
	@JsonProperty("lastChangeUser")
	private final String lastChangeUser;

	/** The timestamp of the review. */
	@JsonProperty("timestamp")
	private final long timestamp;

	/** Create the object. */
	public ElementReviewStatus(ElementReviewCommit.EReviewStatus status, String lastChangeUser, long timestamp) {
		this.status = status;
		this.lastChangeUser = lastChangeUser;
		this.timestamp = timestamp;
	}

	/** Returns the review status. */
	public ElementReviewCommit.EReviewStatus getStatus() {
		return status;
	}

	/** Returns the user who reviewed. */
	public String getLastChangeUser() {
		return lastChangeUser;
	}

	/** Returns the timestamp of the review. */
	public long getTimestamp() {
		return timestamp;
	}
}
