/*
 * Models pull request comments in both directions: Jackson reads a list of comments from an
 * "_embedded" wrapper, and the five-argument PullRequestComment constructor builds a new comment
 * to send. Each read comment can carry its own "_embedded" object of the same
 * EmbeddedPullRequestComments type, so replies nest by reusing that wrapper. CommentLocation ties
 * a new comment to a file, a hunk and a new and old line number.
 */
package com.melnevo.index.repository.git.scm_manager.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

@SuppressWarnings("unused")
public class ScmManagerPullRequestComments {

    public static class PullRequestComments {

        @JsonProperty("_embedded")
        private EmbeddedPullRequestComments embeddedPullRequestComments;

        public List<PullRequestComment> getComments() {
            // Throws NullPointerException when the response has no "_embedded" object or that
            // object has no "pullRequestComments" array.
            return Arrays.asList(embeddedPullRequestComments.comments);
        }
    }

    public static class EmbeddedPullRequestComments {

        @JsonProperty("pullRequestComments")
        private PullRequestComment[] comments;

        @JsonProperty("replies")
        private List<PullRequestComment> replies;

        public List<PullRequestComment> getReplies() {
            // Null when the wrapper's JSON had no "replies" list.
            return replies;
        }
    }

    public static class PullRequestComment {

        @JsonProperty("comment")
        private String comment;

        @JsonProperty("id")
        private String id;

        @JsonProperty("type")
        private String type;

        @JsonProperty("date")
        private String date;

        @JsonProperty("author")
        private Author author;

        @JsonProperty("location")
        private CommentLocation location;

        @JsonProperty("_embedded")
        private EmbeddedPullRequestComments commentReplies;


        /**
         * Only the text, type and location are set; id, date, author and the replies wrapper stay
         * null.
         */
        public PullRequestComment(String text, String file, String hunk, Integer newLineNumber, Integer oldLineNumber) {
            this.comment = text;
            // Every comment built through this constructor gets the fixed type "COMMENT".
            this.type = "COMMENT";
            this.location = new CommentLocation(file, hunk, newLineNumber, oldLineNumber);
        }

        /**
         * Lets Jackson create an empty comment and then fill its annotated fields when reading a
         * response.
         */
        public PullRequestComment() {
        }

        public Author getAuthor() {
            return author;
        }

        public String getId() {
            return id;
        }

        public String getDate() {
            return date;
        }

        public String getComment() {
            return comment;
        }

        /**
         * Returns null when the comment's JSON had no "_embedded" object.
         */
        public EmbeddedPullRequestComments getEmbeddedPullRequestComments() {
            return commentReplies;
        }
    }

    private static class CommentLocation {

        @JsonProperty("file")
        private final String file;

        @JsonProperty("hunk")
        private final String hunk;

        @JsonProperty("newLineNumber")
        private final Integer newLineNumber;

        @JsonProperty("oldLineNumber")
        private final Integer oldLineNumber;

        /**
         * The annotated creator lets Jackson build this otherwise unchangeable location from JSON,
         * matching each argument to its property name.
         */
        @JsonCreator
        public CommentLocation(
                @JsonProperty("file") String file,
                @JsonProperty("hunk") String hunk,
                @JsonProperty("newLineNumber") Integer newLineNumber,
                @JsonProperty("oldLineNumber") Integer oldLineNumber) {
            this.file = file;
            this.hunk = hunk;
            this.newLineNumber = newLineNumber;
            this.oldLineNumber = oldLineNumber;
        }
    }

    public static class Author {

        @JsonProperty("id")
        private String id;

        public String getId() {
            return id;
        }
    }
}
