package com.melnevo.index.commit_alert;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.commit_alert.clone.InconsistentCloneChangeContext;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Represents a potential problem with the current commit. */
@ExportToTypeScript
public class CommitAlert implements Serializable {

	/** {@link Serializable} ID. */
	private static final long serialVersionUID = 1L;

	/** A human readable text of the issue. */
	@JsonProperty("message")
	private final String message;

	/** Information about the context for which the alert was created. */
	@JsonProperty("context")
	private final @NonNull InconsistentCloneChangeContext context;

	/** Constructor */
	public CommitAlert(String message, @NonNull InconsistentCloneChangeContext context) {
		// The message is not checked for null, unlike the context, which is annotated non-null.
		this.message = message;
		this.context = context;
	}

	/** Returns the message. */
	public String getMessage() {
		return message;
	}

	/** Returns the context. */
	public ICommitAlertContext getContext() {
		// The declared return type is the interface, so callers see only the ICommitAlertContext
		// view of the stored clone context.
		return context;
	}
}
