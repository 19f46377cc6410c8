package com.melnevo.index.repository.git.scm_manager.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

/**
 * ScmManager data object holding all the PullRequest comments which were already
 * made in the pull request onto which the current instance is reporting
 * findings.
 */
public class ScmManagerPullRequestComments {

  /**
   * ScmManager data object holding all the PullRequest comments which were
   * already made in the pull request onto which the current instance is reporting
   * findings.
   */
  public static class PullRequestComments {
    @JsonProperty("_embedded")
    private EmbeddedPullRequestComments embeddedPullRequestComments;

    public List<PullRequestComment> getComments() {
      // Throws a NullPointerException if the response has no _embedded block or no comment array.
      return Arrays.asList(embeddedPullRequestComments.comments);
    }
  }

  /**
   * ScmManager data object holding all the PullRequest comments which were
   * already made in the pull request onto which the current instance is reporting
   * findings.
   */
  private static class EmbeddedPullRequestComments {
    @JsonProperty("pullRequestComments")
    private PullRequestComment[] comments;
  }

  /**
   * ScmManager data object storing the identifying information of a single
   * PullRequest comment which was already made and is related to the pull request
   * onto which the current instance is reporting findings.
   */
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

    public PullRequestComment() {
    }

    /**
     * Builds an outgoing inline comment. id, date and author stay null because only the server
     * assigns them.
     */
    public PullRequestComment(String text, String file, String hunk, Integer newLineNumber,
        Integer oldLineNumber) {
      comment = text;
      // Every comment created here is sent with type COMMENT.
      type = "COMMENT";
      location = new CommentLocation(file, hunk, newLineNumber, oldLineNumber);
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
  }

  /**
   * Anchors a comment in the diff: the file path, the raw hunk text, and the line numbers on the
   * new and old sides. The old number is null for lines that exist only on the new side.
   */
  private static class CommentLocation {
    @JsonProperty("file")
    private final String file;

    @JsonProperty("hunk")
    private final String hunk;

    @JsonProperty("newLineNumber")
    private final Integer newLineNumber;

    @JsonProperty("oldLineNumber")
    private final Integer oldLineNumber;

    @JsonCreator
    public CommentLocation(@JsonProperty("file") String file, @JsonProperty("hunk") String hunk,
        @JsonProperty("newLineNumber") Integer newLineNumber,
        @JsonProperty("oldLineNumber") Integer oldLineNumber) {
      this.file = file;
      this.hunk = hunk;
      this.newLineNumber = newLineNumber;
      this.oldLineNumber = oldLineNumber;
    }
  }

  /**
   * ScmManager data object storing information about the author of a pull request
   * comment.
   */
  public static class Author {
    @JsonProperty("id")
    private String id;

    public String getId() {
      return id;
    }
  }
}
