/*
 * A serializable wrapper around a user-resolved repository log entry. It keeps the entry's
 * message, commit, revision, raw author name and optional resolved user as fields for JSON export.
 * One constructor copies these values from a UserResolvedRepositoryLogEntry, and the other lets
 * Jackson rebuild the wrapper from JSON. The first delegates to the second, so both store the same
 * five values.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserResolvedRepositoryLogEntry;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

@ExportToTypeScript
public class WrappedLogEntry implements Serializable {

	private static final long serialVersionUID = 1;
	private static final String RESOLVED_AUTHOR_PROPERTY = "resolvedAuthor";
	private static final String MESSAGE_PROPERTY = "message";
	private static final String COMMIT_PROPERTY = "commit";
	/**
	 * The raw author is written under the key username, not author, and the creator parameter
	 * reads the same key.
	 */
	private static final String AUTHOR_PROPERTY = "username";
	private static final String REVISION_PROPERTY = "revision";

	/**
	 * The class has no getters; the JsonProperty annotations on these private fields let Jackson
	 * read and write them directly.
	 */
	@JsonProperty(value = MESSAGE_PROPERTY)
	private final String message;
	@JsonProperty(value = COMMIT_PROPERTY)
	private final CommitDescriptor commit;
	@JsonProperty(value = REVISION_PROPERTY)
	private final String revision;
	@JsonProperty(value = RESOLVED_AUTHOR_PROPERTY)
	private final @Nullable User resolvedAuthor;
	@JsonProperty(value = AUTHOR_PROPERTY)
	private final String author;

	/** Creates a wrapped entry from the given user-resolved log entry. */
	public WrappedLogEntry(UserResolvedRepositoryLogEntry logEntry) {
		// Delegates to the JSON creator. The argument order (resolvedAuthor, author, message,
		// commit, revision) differs from the field order, so check it when adding fields.
		this(logEntry.getResolvedAuthor(), logEntry.getAuthor(), logEntry.getMessage(), logEntry.getCommit(),
				logEntry.getRevision());
	}

	@JsonCreator
	public WrappedLogEntry(
			@JsonProperty(value = RESOLVED_AUTHOR_PROPERTY) @Nullable User resolvedAuthor,
			@JsonProperty(value = AUTHOR_PROPERTY) String author,
			@JsonProperty(value = MESSAGE_PROPERTY) String message,
			@JsonProperty(value = COMMIT_PROPERTY) CommitDescriptor commit,
			@JsonProperty(value = REVISION_PROPERTY) String revision) {
		this.resolvedAuthor = resolvedAuthor;
		this.author = author;
		this.message = message;
		this.commit = commit;
		this.revision = revision;
	}
}
