package com.melnevo.index.backup;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Holds information about a manual backup in progress.
 */
@ExportToTypeScript
public abstract class BackupStatusBase implements Serializable {

	/** Serialization version. */
	private static final long serialVersionUID = 1L;

	/** The status of the backup */
	@JsonProperty(value = "status")
	private EBackupStatus status = EBackupStatus.IN_PROGRESS;

	/** The status message that's presented to the user. */
	@JsonProperty(value = "statusMessage")
	private String statusMessage = "Waiting to be scheduled";

	/** The logs from the execution. */
	@JsonProperty(value = "logs")
	private final List<LoggingEventTransport> logs = new ArrayList<>();

	/**
	 * Date of when the backup was initially requested.
	 */
	@JsonProperty(value = "startDate")
	private final Date startDate = Date.from(DateTimeUtils.now());

	/** JSON Constructor. */
	protected BackupStatusBase() {
		//Empty on purpose, because needed by Jackson
	}

	/**
	 * @return The status message that's presented to the user.
	 */
	public String getStatusMessage() {
		// The initial message stays until the backup job first updates it.
		return statusMessage;
	}

	/**
	 * @param statusMessage The status message that's presented to the user.
	 */
	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	/**
	 * Set status and status message.
	 */
	public void setStatusAndMessage(EBackupStatus status, String statusMessage) {
		// Status and message are set together so a reader never sees a new status with an outdated
		// message.
		this.status = status;
		this.statusMessage = statusMessage;
	}

	/**
	 * @return the status of the backup.
	 */
	public EBackupStatus getStatus() {
		return status;
	}

	/**
	 * @param status the status of the current backup
	 */
	public void setStatus(EBackupStatus status) {
		this.status = status;
	}

	/**
	 * @return the startDate of the backup.
	 */
	public Date getStartDate() {
		// Fixed when the object is built, that is when the backup is requested, not when it starts
		// running.
		return startDate;
	}

	/**
	 * @return the logs from the execution.
	 */
	public List<LoggingEventTransport> getLogs() {
		// The live list is returned, so callers see entries added later and can change it.
		return logs;
	}

	/**
	 * Logs an info message.
	 */
	public void info(String message) {
		addLoggingEvent(message, ELogLevel.INFO);
	}

	/**
	 * Logs an error.
	 */
	public void error(String message) {
		addLoggingEvent(message, ELogLevel.ERROR);
	}

	/** Helper method to log a logging event. */
	private void addLoggingEvent(String message, ELogLevel logLevel) {
		// Each entry is stamped with the current time in milliseconds, in the order it was added.
		logs.add(new LoggingEventTransport(message, logLevel, DateTimeUtils.millisNow()));
	}

	/**
	 * Returns the project id of the single project backup, or empty if this is not a single project backup.
	 */
	public abstract Optional<PublicProjectId> getSingleProjectId();
}
