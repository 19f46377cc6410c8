package com.melnevo.index.repository.git.bitbucket.server.client;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Container for the different states of a Bitbucket review */
public class BitbucketServerCodeStatus {

	/**
	 * The constant names are sent verbatim as the review status string.
	 */
	public enum ECodeStatus {
		APPROVED, NEEDS_WORK, UNAPPROVED;

		/** Creates a CodeStatus for this ECodeStatus */
		public CodeStatus getStatus() {
			return new CodeStatus(this.name());
		}
	}

	/**
	 * JSON body holding only the status name, used when setting a participant's review state.
	 */
	public static class CodeStatus {

		@JsonProperty("status")
		public final String status;

		@JsonCreator
		public CodeStatus(String status) {
			this.status = status;
		}
	}
}
