package com.melnevo.index.utils;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Base class of the states of jobs that a service starts to run in the background: who started the job when, what it
 * does, the stack of its (nested) processes and its status. The unique id is {@link #getId()}. Instances are
 * immutable.
 */
@ExportToTypeScript
public abstract class AsyncServiceJobRun implements Serializable {

	/**
	 * Fixed so that serialized states stay readable while field changes remain
	 * serialization-compatible.
	 */
	private static final long serialVersionUID = 1L;

	@JsonProperty("id")
	private final String id;

	@JsonProperty("username")
	private final String username;

	@JsonProperty("startTimestamp")
	private final long startTimestamp;

	@JsonProperty("description")
	private final String description;

	/** The running processes, the outermost first. */
	@JsonProperty("progressStack")
	private final List<ProcessProgress> progressStack;

	/**
	 * The fields are final, so changing the status or progress means building a new state object.
	 */
	@JsonProperty("status")
	private final EJobStatus status;

	/** Creates the state of a job. */
	protected AsyncServiceJobRun(String id, String username, long startTimestamp, String description,
			List<ProcessProgress> progressStack, EJobStatus status) {
		this.id = id;
		this.username = username;
		this.startTimestamp = startTimestamp;
		this.description = description;
		// Copies the list so later changes to the caller's list do not change this state. The
		// getter exposes only a read-only view.
		this.progressStack = new ArrayList<>(progressStack);
		this.status = status;
	}

	/** Creates the state of a new, running job with a new unique id and no processes yet. */
	protected AsyncServiceJobRun(String username, long startTimestamp, String description) {
		// Each call draws a fresh random UUID. Two jobs with the same user, time and description
		// still get different ids.
		this(UUID.randomUUID().toString(), username, startTimestamp, description, Collections.emptyList(),
				EJobStatus.RUNNING);
	}

	/** Returns the unique id of the job. */
	public String getId() {
		return id;
	}

	/** Returns the user who started the job. */
	public String getUsername() {
		return username;
	}

	/** Returns when the job was started. */
	public long getStartTimestamp() {
		return startTimestamp;
	}

	/** Returns what the job does. */
	public String getDescription() {
		return description;
	}

	/** Returns the running processes, the outermost first. */
	public List<ProcessProgress> getProgressStack() {
		// Writing through this view throws UnsupportedOperationException, which keeps the state
		// immutable.
		return Collections.unmodifiableList(progressStack);
	}

	/** Returns the status of the job. */
	public EJobStatus getStatus() {
		return status;
	}

	/** The status of a job. */
	@ExportToTypeScript
	public enum EJobStatus {

		/** The job is running. */
		RUNNING,

		/** The job has finished successfully. */
		FINISHED,

		/** The job has failed. */
		FAILED
	}

	/** A process of a job: what it does and how much of it is done. */
	@ExportToTypeScript
	public static class ProcessProgress implements Serializable {

		private static final long serialVersionUID = 1L;

		@JsonProperty("description")
		private final String description;

		/** The done part, from 0 to 1. */
		@JsonProperty("progress")
		private final double progress;

		/** Constructor. */
		public ProcessProgress(@JsonProperty("description") String description,
				@JsonProperty("progress") double progress) {
			this.description = description;
			this.progress = progress;
		}

		/** Returns what the process does. */
		public String getDescription() {
			return description;
		}

		/** Returns the done part, from 0 to 1. */
		public double getProgress() {
			return progress;
		}
	}
}
