package com.melnevo.index.audit.analysis.xclones;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** A user-targeted status of external xclone analysis. */
@ExportToTypeScript
public class ExternalXCloneStatus implements Serializable {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Message property */
	@JsonProperty("message")
	private String message;

	/** Details property */
	@JsonProperty("details")
	private final List<String> details = new ArrayList<>();

	/** Completed property */
	@JsonProperty("completed")
	private boolean completed = false;

	/** Token which triggers this analysis run. */
	@JsonProperty("triggerToken")
	private @Nullable String triggerToken;

	/** Constructor */
	public ExternalXCloneStatus(String message) {
		this.message = message;
	}

	/** Get the message */
	public String getMessage() {
		return message;
	}

	/** Set the message and reset the details */
	public void setMessage(String message) {
		this.message = message;

		details.clear();
	}

	/** Get the details */
	public List<String> getDetails() {
		return details;
	}

	/** Set the details (old details get lost) */
	public void setDetails(String... details) {
		this.details.clear();
		addDetails(details);
	}

	/** Add a detail message */
	public void addDetails(String... details) {
		this.details.addAll(Arrays.asList(details));
	}

	/** Returns true if completed */
	public boolean isCompleted() {
		return completed;
	}

	/** Marks the the status as completed */
	public void setCompleted() {
		this.completed = true;
	}

	/** Returns the token which triggered this analysis. May be null. */
	public String getTriggerToken() {
		return triggerToken;
	}

	/** sets the token that triggered the run. May be null */
	public void setTriggerToken(String triggerToken) {
		this.triggerToken = triggerToken;
	}

}
