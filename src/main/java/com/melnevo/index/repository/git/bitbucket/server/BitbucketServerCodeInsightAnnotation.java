/*
 * Holds Jackson-mapped data for Bitbucket Server code insight annotations: an annotation type with
 * seven named JSON properties, and a paged wrapper that carries an array of them. Annotations are
 * built either by Jackson through the annotated constructor or directly by callers. The wrapper is
 * built around a single annotation.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerPagination;

public class BitbucketServerCodeInsightAnnotation {

	/**
	 * Typed on CodeInsightAnnotation through BitbucketServerPagination, and its array is written
	 * under "annotations".
	 */
	public static class CodeInsightAnnotations extends BitbucketServerPagination<CodeInsightAnnotation> {

		@JsonProperty("annotations")
		private final CodeInsightAnnotation[] annotations;

		public CodeInsightAnnotations(CodeInsightAnnotation annotation) {
			// The wrapper always holds exactly one element here, so a list of several annotations
			// needs several wrappers.
			annotations = new CodeInsightAnnotation[]{annotation};
		}
	}

	public static class CodeInsightAnnotation {

		@JsonProperty("path")
		private final String path;

		/**
		 * A primitive int, so a JSON payload without "line" binds to 0 under Jackson's default
		 * settings rather than null.
		 */
		@JsonProperty("line")
		private final int line;

		@JsonProperty("message")
		private final String message;

		@JsonProperty("severity")
		private final String severity;

		@JsonProperty("link")
		private final String link;

		@JsonProperty("type")
		private final String type;

		@JsonProperty("externaldId")
		private final String externaldId;

		/**
		 * Jackson matches JSON keys to parameters by name, but direct callers go by position,
		 * where type comes fifth and link sixth, the reverse of the field order.
		 */
		@JsonCreator
		public CodeInsightAnnotation(@JsonProperty("path") String path, @JsonProperty("line") int line,
									 @JsonProperty("message") String message,
									 @JsonProperty("severity") String severity,
									 @JsonProperty("type") String type, @JsonProperty("link") String link,
									 @JsonProperty("externaldId") String externaldId) {
			this.path = path;
			this.line = line;
			this.message = message;
			this.severity = severity;
			this.type = type;
			this.link = link;
			this.externaldId = externaldId;
		}

		public int getLine() {
			return line;
		}

		public String getMessage() {
			return message;
		}

		public String getSeverity() {
			return severity;
		}

		public String getLink() {
			return link;
		}

	}
}
