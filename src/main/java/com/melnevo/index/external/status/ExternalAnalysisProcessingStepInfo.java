package com.melnevo.index.external.status;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Contains processing information for a given upload in the {@link ExternalAnalysisStatusIndex}. */
@ExportToTypeScript
public class ExternalAnalysisProcessingStepInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String STATUS_PROPERTY = "status";
	private static final String SUCCESSFUL_PROPERTY = "successful";
	private static final String TIMESTAMP_PROPERTY = "timestamp";

	/** The status of the processing step. */
	@JsonProperty(STATUS_PROPERTY)
	private final EExternalAnalysisProcessingStatus status;

	/** Whether the processing step was successful. */
	@JsonProperty(SUCCESSFUL_PROPERTY)
	private final boolean successful;

	/** A timestamp, at which the event happened. */
	@JsonProperty(TIMESTAMP_PROPERTY)
	private final long timestamp;

	/** Additional information, e.g., debug messages. */
	@JsonProperty("messages")
	private @Nullable List<String> messages;

	/** Constructor. */
	public ExternalAnalysisProcessingStepInfo(EExternalAnalysisProcessingStatus status, boolean successful) {
		// The timestamp is the wall-clock time in milliseconds at construction.
		this(status, successful, System.currentTimeMillis());
	}

	/** Constructor for JSON deserialization. */
	@JsonCreator
	public ExternalAnalysisProcessingStepInfo(
			@JsonProperty(STATUS_PROPERTY) EExternalAnalysisProcessingStatus status,
			@JsonProperty(SUCCESSFUL_PROPERTY) boolean successful,
			@JsonProperty(TIMESTAMP_PROPERTY) long timestamp) {
		this.status = status;
		this.successful = successful;
		this.timestamp = timestamp;
	}

	/** Adds additional debug messages to this processing step. */
	public void addMessages(List<String> messages) {
		// The list is created lazily, so a step with no messages stores null rather than an empty
		// list.
		if (this.messages == null) {
			this.messages = new ArrayList<>();
		}
		this.messages.addAll(messages);
	}

	/** Adds an additional debug message to this processing step. */
	public void addMessage(String message) {
		addMessages(Collections.singletonList(message));
	}

	/** See {@link #status}. */
	public EExternalAnalysisProcessingStatus getStatus() {
		return status;
	}

	/** See {@link #successful}. */
	public boolean isSuccessful() {
		return successful;
	}

	/** See {@link #messages}. */
	public List<String> getMessages() {
		// Null is turned into an empty list so callers never have to check for it. When messages
		// exist, the internal list itself is returned.
		if (messages == null) {
			return Collections.emptyList();
		}
		return messages;
	}

	/** See {@link #timestamp}. */
	public long getTimestamp() {
		return timestamp;
	}
}
