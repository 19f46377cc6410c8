/*
 * Maps the paged list of files changed in a pull request. The client's pagination loop merges
 * every page's DiffPath entries into the last page object.
 */
package com.melnevo.index.repository.git.bitbucket.server.client;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

public class BitbucketServerPullRequestChanges {

	public static class PullRequestChanges implements BitbucketServerPagination<DiffPath> {

		@JsonProperty(value = "fromHash")
		private String fromHash;

		@JsonProperty(value = "toHash")
		private String toHash;

		@JsonProperty(value = "values")
		private DiffPath[] values;

		@JsonProperty(value = "nextPageStart")
		private long nextPageStart;

		@JsonProperty(value = "isLastPage")
		private boolean isLastPage;

		/** Returns the commit hash of the source branch */
		public String getFromHash() {
			return this.fromHash;
		}

		/** Returns the commit hash of the target branch */
		public String getToHash() {
			return this.toHash;
		}

		@Override
		public List<DiffPath> getValues() {
			return Arrays.asList(values);
		}

		@Override
		public void setValues(List<DiffPath> diffPaths) {
			this.values = diffPaths.toArray(new DiffPath[0]);
		}

		@Override
		public boolean hasNextPage() {
			return !this.isLastPage;
		}

		@Override
		public long getNextPageStart() {
			return this.nextPageStart;
		}

	}

	public static class DiffPath {

		@JsonProperty(value = "path")
		private Path path;

		@JsonProperty(value = "srcPath")
		private Path srcPath;

		/** Returns the destination path of the diff */
		public String getPath() {
			// Path wraps a JSON object whose "toString" property holds the full path string.
			return this.path.toString;
		}

		/** Returns the source path of the diff */
		public String getSrcPath() {
			// When the response has no srcPath, the destination path is reported for both sides.
			if (srcPath == null) {
				return getPath();
			}
			return this.srcPath.toString;
		}

	}

	/**
	 * The field is named after the JSON "toString" property and has nothing to do with
	 * Object.toString().
	 */
	private static class Path {

		@JsonProperty(value = "toString")
		private String toString;

	}

}
