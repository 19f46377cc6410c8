package com.melnevo.index.repository.git.github.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

/**
 * A check run of the GitHub checks API, as sent to and received from GitHub. The fields carry GitHub's snake case
 * names, e.g. {@code headSha} as {@code head_sha}.
 */
public class CheckRun {

	/** The id GitHub gave the check run. */
	@JsonProperty("id")
	private String id;

	/** The name of the check. */
	@JsonProperty("name")
	private String name;

	/** The SHA of the commit checked. */
	@JsonProperty("head_sha")
	private String headSha;

	/** Link to the details of the check. */
	@JsonProperty("details_url")
	private String detailsUrl;

	/** The status, e.g. "completed". */
	@JsonProperty("status")
	private String status;

	/** The conclusion of a completed check, e.g. "success". */
	@JsonProperty("conclusion")
	private String conclusion;

	/** The time of completion, in ISO 8601 format. */
	@JsonProperty("completed_at")
	private String completedAt;

	/** The output shown for the check. */
	@JsonProperty("output")
	private Output output;

	/** Constructor. */
	public CheckRun(String name, String headSha) {
		// Only the name and head SHA are set here. Id, status, conclusion, output and the other
		// fields stay null until they are set or filled from a response.
		this.name = name;
		this.headSha = headSha;
	}

	/** Returns the id GitHub gave the check run. */
	public String getId() {
		// There is no setter for id, so it is null on a check run built with the constructor. It
		// only has a value when it was read from GitHub's response.
		return id;
	}

	/** Returns the SHA of the commit checked. */
	public String getHeadSha() {
		// Used as the logging context when a check run is updated.
		return headSha;
	}

	/** Sets the link to the details of the check. */
	public void setDetailsUrl(String detailsUrl) {
		this.detailsUrl = detailsUrl;
	}

	/** Sets the status, e.g. "completed". */
	public void setStatus(String status) {
		this.status = status;
	}

	/** Sets the conclusion, e.g. "success". */
	public void setConclusion(String conclusion) {
		this.conclusion = conclusion;
	}

	/** Sets the time of completion, in ISO 8601 format. */
	public void setCompletedAt(String completedAt) {
		this.completedAt = completedAt;
	}

	/** Returns the output shown for the check. */
	public Output getOutput() {
		return output;
	}

	/** Sets the output shown for the check. */
	public void setOutput(Output output) {
		this.output = output;
	}

	@Override
	public String toString() {
		// Leaves out detailsUrl, completedAt and output, so summary and text never reach the log
		// line built from this when a check run is updated.
		return MoreObjects.toStringHelper(this).add("id", id).add("name", name).add("headSha", headSha)
				.add("status", status).add("conclusion", conclusion).toString();
	}

	/** The output of a check run: title, summary, text and annotations of lines. */
	public static class Output {

		/** The title. */
		@JsonProperty("title")
		private String title;

		/** The summary (markdown). */
		@JsonProperty("summary")
		private String summary;

		/** The text (markdown). */
		@JsonProperty("text")
		private String text;

		/** The annotations of lines. */
		@JsonProperty("annotations")
		private CheckRunAnnotation[] annotations;

		/** Constructor. */
		public Output(String title) {
			// Summary, text and annotations stay null until their setters are called.
			this.title = title;
		}

		/** Sets the summary. */
		public void setSummary(String summary) {
			this.summary = summary;
		}

		/** Returns the text. */
		public String getText() {
			return text;
		}

		/** Sets the text. */
		public void setText(String text) {
			this.text = text;
		}

		/** Sets the annotations. */
		public void setAnnotations(CheckRunAnnotation[] annotations) {
			// The array is kept as passed, so later changes to its elements show up in this
			// output.
			this.annotations = annotations;
		}
	}

	/** An annotation of lines of a file. */
	public static class CheckRunAnnotation {

		/** The path of the file. */
		@JsonProperty("path")
		private String path;

		/** The first line annotated. */
		@JsonProperty("start_line")
		private int startLine;

		/** The last line annotated. */
		@JsonProperty("end_line")
		private int endLine;

		/** The level: "notice", "warning" or "failure". */
		@JsonProperty("annotation_level")
		private String annotationLevel;

		/** The message. */
		@JsonProperty("message")
		private String message;

		/** Constructor. */
		public CheckRunAnnotation(String path, String message) {
			// The line numbers are ints and stay 0 until set. The level stays null.
			this.path = path;
			this.message = message;
		}

		/** Sets the first line annotated. */
		public void setStartLine(int startLine) {
			this.startLine = startLine;
		}

		/** Sets the last line annotated. */
		public void setEndLine(int endLine) {
			this.endLine = endLine;
		}

		/** Sets the level: "notice", "warning" or "failure". */
		public void setAnnotationLevel(String annotationLevel) {
			this.annotationLevel = annotationLevel;
		}
	}
}
