/*
 * Builds the JSON body for setting a participant's review state. Each ECodeStatus constant yields
 * a CodeStatus named after the constant, for example NEEDS_WORK gives {"status":"NEEDS_WORK"}.
 */
package com.melnevo.index.repository.git.bitbucket.server.client;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class BitbucketServerCodeStatus {
	public static class CodeStatus {

		@JsonProperty(value = "status")
		private final String status;

		@JsonCreator
		public CodeStatus(String status) {
			this.status = status;
		}

	}

	public enum ECodeStatus {
		APPROVED,
		NEEDS_WORK,
		UNAPPROVED;

		public CodeStatus getStatus() {
			return new CodeStatus(this.name());
		}
	}
}
