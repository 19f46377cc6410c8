// Stand-in for the host engine's org.solmerio.engine.service.shared.data.Task (not part of this program): only the members this program calls.
package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A quality task of a project: what is to be done, by whom, in which state, with its findings and comments. */
public class Task implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The id of the task within its project. */
	@JsonProperty("id")
	private int id;

	/** The subject (title). */
	@JsonProperty("subject")
	private String subject;

	/** The description, may be {@code null}. */
	@JsonProperty("description")
	private String description;

	/** The user name of the author (who created the task), may be {@code null}. */
	@JsonProperty("author")
	private String author;

	/** The user name of the assignee, may be {@code null}. */
	@JsonProperty("assignee")
	private String assignee;

	/** The status, may be {@code null}. */
	@JsonProperty("status")
	private ETaskStatus status;

	/** The resolution, may be {@code null}. */
	@JsonProperty("resolution")
	private ETaskResolution resolution;

	/** The tags. */
	@JsonProperty("tags")
	private List<String> tags = new ArrayList<>();

	/** The ids of the findings of the task. */
	@JsonProperty("findingIds")
	private List<String> findingIds = new ArrayList<>();

	/** The code snippets of the task. */
	@JsonProperty("codeSnippets")
	private List<CodeSnippet> codeSnippets = new ArrayList<>();

	/** The comments, oldest first. */
	@JsonProperty("comments")
	private List<Comment> comments = new ArrayList<>();

	/** When the task was last updated. */
	@JsonProperty("updated")
	private long updated;

	/** The user name of who last updated the task. */
	@JsonProperty("updatedBy")
	private String updatedBy;

	/** Returns the user name of the author, or {@code null}. */
	public String getAuthor() {
		return author;
	}

	/** Returns the id. */
	public int getId() {
		return id;
	}

	/** Returns the subject. */
	public String getSubject() {
		return subject;
	}

	/** Returns the description, may be {@code null}. */
	public String getDescription() {
		return description;
	}

	/** Returns the user name of the assignee, may be {@code null}. */
	public String getAssignee() {
		return assignee;
	}

	/** Returns the status, may be {@code null}. */
	public ETaskStatus getStatus() {
		return status;
	}

	/** Returns the resolution, may be {@code null}. */
	public ETaskResolution getResolution() {
		return resolution;
	}

	/** Returns the tags. */
	public List<String> getTags() {
		return tags;
	}

	/** Returns the ids of the findings. */
	public List<String> getFindingIds() {
		return findingIds;
	}

	/** Returns the code snippets. */
	public List<CodeSnippet> getCodeSnippets() {
		return codeSnippets;
	}

	/** Adds a comment (a change comment is one documenting changes of the task itself). */
	public void addComment(String author, long date, String text, boolean changeComment) {
		comments.add(new Comment(author, date, text, changeComment));
	}

	/** Sets when the task was last updated. */
	public void setUpdated(long updated) {
		this.updated = updated;
	}

	/** Sets who last updated the task. */
	public void setUpdatedBy(String updatedBy) {
		this.updatedBy = updatedBy;
	}

	/** A comment on a task. */
	public static class Comment implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The user name of the author. */
		@JsonProperty("author")
		private String author;

		/** When the comment was written. */
		@JsonProperty("date")
		private long date;

		/** The text. */
		@JsonProperty("text")
		private String text;

		/** Whether the comment documents changes of the task. */
		@JsonProperty("changeComment")
		private boolean changeComment;

		/** Constructor for deserialization. */
		private Comment() {
		}

		private Comment(String author, long date, String text, boolean changeComment) {
			this.author = author;
			this.date = date;
			this.text = text;
			this.changeComment = changeComment;
		}
	}
}
