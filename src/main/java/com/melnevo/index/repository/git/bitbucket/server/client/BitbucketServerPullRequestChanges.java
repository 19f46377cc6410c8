/*
 * Maps a pull request's changes response with Jackson: PullRequestChanges adds the from and to
 * commit hashes to a paginated list of DiffPath entries, each holding a path and an optional
 * source path as nested objects whose "toString" property carries the path text.
 */
package com.melnevo.index.repository.git.bitbucket.server.client;

import com.fasterxml.jackson.annotation.JsonProperty;

/** Container for the information about the changes contained in a pull request. */
public class BitbucketServerPullRequestChanges {

	/**
	 * Container for pull-request changes.
	 */
	public static class PullRequestChanges extends BitbucketServerPagination<DiffPath> {
		@JsonProperty("fromHash")
		private String fromHash;

		@JsonProperty("toHash")
		private String toHash;

		public String getFromHash() {
			return fromHash;
		}

		public String getToHash() {
			return toHash;
		}
	}

	public static class DiffPath {

		@JsonProperty("path")
		private Path path;

		@JsonProperty("srcPath")
		private com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerPullRequestChanges.Path srcPath;

		public String getPath() {
			return path.toString;
		}

		public String getSrcPath() {
			// Without a srcPath in the response, the source path falls back to the current path.
			if (srcPath == null) {
				return getPath();
			}
			return srcPath.toString;
		}
	}

	private static class Path {
		@JsonProperty("toString")
		private String toString;
	}
}
