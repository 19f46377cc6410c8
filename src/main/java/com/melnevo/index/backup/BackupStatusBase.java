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
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Base class representing backup status information.
 */
@ExportToTypeScript
public abstract class BackupStatusBase implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonProperty("status")
    private EBackupStatus status = EBackupStatus.IN_PROGRESS;

    @JsonProperty("statusMessage")
    private String statusMessage = "Waiting to be scheduled";

    /**
     * Held by this object and returned directly by getLogs, so callers see later appends.
     */
    @JsonProperty("logs")
    private final List<LoggingEventTransport> logs = new ArrayList<>();

    /**
     * Fixed when the status object is created, not when the backup actually starts running.
     */
    @JsonProperty("startDate")
    private final Date startDate = DateUtils.getNow();

    /** Constructor. */
    protected BackupStatusBase() {
    }

	/**
	 * Returns a human readable status message. If status is FAILED this message
	 * represents the error.
	 */
	public String getStatusMessage() {
		return statusMessage;
	}

	/** Sets the status message. */
	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	/** Sets the status and status message */
	public void setStatusAndMessage(EBackupStatus status, String statusMessage) {
		this.status = status;
		this.statusMessage = statusMessage;
	}

	/**
	 * Returns the status of the running operation
	 */
	public EBackupStatus getStatus() {
		return status;
	}

	/** Sets the status. */
	public void setStatus(EBackupStatus status) {
		this.status = status;
	}

	/**
	 * Returns the date the backup operation started
	 */
	public Date getStartDate() {
		return startDate;
	}

	/** Returns all logs of the running backup operation. */
	public List<LoggingEventTransport> getLogs() {
		return logs;
	}

	/**
	 * Appends an {@link ELogLevel#INFO} message to the log.
	 */
	public void info(String message) {
		addLoggingEvent(message, ELogLevel.INFO);
	}

	/**
	 * Appends an {@link ELogLevel#ERROR} message to the log.
	 */
	public void error(String message) {
		addLoggingEvent(message, ELogLevel.ERROR);
	}

	private void addLoggingEvent(String message, ELogLevel logLevel) {
		// Each entry is stamped with the current time in epoch milliseconds.
		logs.add(new LoggingEventTransport(message, logLevel, DateUtils.getNow().getTime()));
	}

    /** Returns the only project id for project specific backups and the empty optional otherwise. */
    public abstract Optional<PublicProjectId> getSingleProjectId();
}
