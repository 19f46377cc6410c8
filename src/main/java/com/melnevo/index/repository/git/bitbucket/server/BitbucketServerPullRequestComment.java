/*
 * Jackson models for Bitbucket Server pull request comments. PullRequestComment, and the paged
 * PullRequestComments, are read from responses, with nested replies taken from the "comments"
 * property. PullRequestInlineComment and its private anchor are written when posting a new
 * comment. The anchor pins the comment to a path, a line and a pair of commit hashes.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerPagination;

import java.util.Arrays;
import java.util.List;

/**
 * Pull request comment models of the Bitbucket Server REST API.
 */
public class BitbucketServerPullRequestComment {

	public static class PullRequestComments extends BitbucketServerPagination<PullRequestComment> {
	}

	/**
	 * id, text and version come in through the constructor, while replies are filled by Jackson
	 * through the annotated field.
	 */
	public static class PullRequestComment {

		private static final String ID_PROPERTY = "id";
		private static final String TEXT_PROPERTY = "text";
		private static final String VERSION_PROPERTY = "version";
		private static final String COMMENTS_PROPERTY = "comments";

		@JsonProperty(ID_PROPERTY)
		private final long id;

		@JsonProperty(TEXT_PROPERTY)
		private final String text;

		@JsonProperty(VERSION_PROPERTY)
		private final long version;

		/**
		 * Not final, because Jackson sets it after the constructor has run.
		 */
		@JsonProperty(COMMENTS_PROPERTY)
		private PullRequestComment[] replies;

		/** Constructor. */
		@JsonCreator
		public PullRequestComment(@JsonProperty(ID_PROPERTY) long id, @JsonProperty(TEXT_PROPERTY) String text,
				@JsonProperty(VERSION_PROPERTY) long version) {
			this.id = id;
			this.text = text;
			this.version = version;
		}

		/** Returns the id. */
		public long getId() {
			return id;
		}

		/** Returns the text. */
		public String getText() {
			return text;
		}

		/** Returns the version. */
		public long getVersion() {
			return version;
		}

		/** Returns any replies to this comment */
		public List<PullRequestComment> getReplies() {
			// Arrays.asList gives a fixed-size list backed by the array, so callers cannot add or
			// remove replies through it.
			return Arrays.asList(replies);
		}
	}

	public static class PullRequestInlineComment {

		/** Constructor. */
		public PullRequestInlineComment(String text, String fromHash, String toHash, String path, String srcPath,
				long line, String lineType) {
			this.text = text;
			// Callers supply the hashes, paths, line and line type. fileType and diffType are
			// fixed inside the anchor.
			this.anchor = new PullRequestCommentAnchor(fromHash, toHash, path, srcPath, line, lineType);
		}

		@JsonProperty("text")
		public final String text;

		@JsonProperty("anchor")
		private final PullRequestCommentAnchor anchor;
	}

	private static class PullRequestCommentAnchor {

		@JsonProperty("fromHash")
		private final String fromHash;

		@JsonProperty("toHash")
		private final String toHash;

		@JsonProperty("path")
		private final String path;

		@JsonProperty("srcPath")
		private final String srcPath;

		@JsonProperty("line")
		private final long line;

		/**
		 * Serialized with every anchor, so each comment uses "TO" as its file type and "EFFECTIVE"
		 * as its diff type.
		 */
		@JsonProperty("fileType")
		private final String fileType = "TO";

		@JsonProperty("lineType")
		private final String lineType;

		@JsonProperty("diffType")
		private final String diffType = "EFFECTIVE";

		/** Constructor. */
		PullRequestCommentAnchor(String fromHash, String toHash, String path, String srcPath, long line,
				String lineType) {
			this.fromHash = fromHash;
			this.toHash = toHash;
			this.path = path;
			this.srcPath = srcPath;
			this.line = line;
			this.lineType = lineType;
		}
	}
}
