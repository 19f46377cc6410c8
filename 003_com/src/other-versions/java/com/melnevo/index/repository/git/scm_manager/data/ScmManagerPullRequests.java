package com.melnevo.index.repository.git.scm_manager.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/** Represents all pull requests of a scm-manager repository. */
public class ScmManagerPullRequests {

	/** Represents JSON data returned by the scm-manager pull request API. */
	public static class PullRequests {

		/**
		 * Maps the HAL-style "_embedded" wrapper that holds the actual pull request array.
		 */
		@JsonProperty("_embedded")
		private EmbeddedPullRequests embeddedPullRequests;

		public List<PullRequest> getPullRequests() {
			// Fixed-size view over the deserialized array; throws NullPointerException if
			// "_embedded" or its "pullRequests" entry was absent.
			return Arrays.asList(embeddedPullRequests.pullRequests);
		}
	}

	private static class EmbeddedPullRequests {

		@JsonProperty("pullRequests")
		private PullRequest[] pullRequests;
	}

	/** Represents a single pull request. */
	public static class PullRequest {

		@JsonProperty("id")
		private String id;

		@JsonProperty("title")
		private String title;

		@JsonProperty("source")
		private String sourceBranch;

		@JsonProperty("target")
		private String targetBranch;

		@JsonProperty("status")
		private String status;

		public String getTitle() {
			// Text fields are re-decoded because they arrive as UTF-8 bytes that were read as
			// ISO-8859-1; id and status are returned unchanged.
			return fixEncoding(title);
		}

		public String getId() {
			return id;
		}

		public String getSourceBranch() {
			return fixEncoding(sourceBranch);
		}

		public String getTargetBranch() {
			return fixEncoding(targetBranch);
		}

		public String getStatus() {
			return status;
		}

		/**
		 * Takes the ISO-8859-1 bytes of the given string and decodes them again as UTF-8.
		 */
		private static String fixEncoding(String input) {
			// Every char of an ISO-8859-1 string maps to one byte, so this recovers the original
			// bytes; e.g. "Ã¼" becomes "ü". Throws on a null input.
			return new String(input.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
		}
	}
}
