package com.melnevo.index.backup.read;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.backup.BackupStatusBase;
import com.melnevo.index.backup.EBackupStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Status object for the import process. Can be accessed by the frontend to display progress information.
 */
@ExportToTypeScript
public class BackupImportStatus extends BackupStatusBase {

	private static final long serialVersionUID = 1L;

	/** Nested status object for a single project. */
	@ExportToTypeScript
	public static class ImportProgress implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The ID of the imported project. */
		@JsonProperty("project")
		private final PublicProjectId project;

		/** Status of the project import. */
		@JsonProperty("status")
		private EBackupStatus status = EBackupStatus.IN_PROGRESS;

		/** Status message of the project import. */
		@JsonProperty("statusMessage")
		private String statusMessage = "Importing...";

		/**
		 * Per-project log entries shown alongside the status, in insertion order; entries are only
		 * ever appended, never removed.
		 */
		@JsonProperty("logs")
		private final List<LoggingEventTransport> logs = new ArrayList<>();

		/**
		 * Whether the introductory warning of {@link #logUnconfiguredCheck(String, String, String)} was already
		 * logged.
		 */
		@JsonIgnore
		private boolean loggedUnconfiguredCheck;

		/** Constructor. */
		public ImportProgress(PublicProjectId project) {
			this.loggedUnconfiguredCheck = false;
			this.project = project;
		}

		/** Getter. */
		public PublicProjectId getProject() {
			return project;
		}

		/** Getter. */
		public EBackupStatus getStatus() {
			return status;
		}

		/** Setter. */
		public void setStatus(EBackupStatus status) {
			this.status = status;
		}

		/** Getter. */
		public String getStatusMessage() {
			return statusMessage;
		}

		/** Setter. */
		public void setStatusMessage(String statusMessage) {
			this.statusMessage = statusMessage;
		}

		/**
		 * Returns the list of log messages for this progress.
		 */
		public List<LoggingEventTransport> getLogs() {
			return logs;
		}

		/**
		 * Marks this progress as failed with the given error message.
		 */
		public void setFailed(String errorMessage) {
			// The error is logged before the status changes, so the log always contains the reason
			// for a FAILURE set here.
			error(errorMessage);
			status = EBackupStatus.FAILURE;
			statusMessage = "Import failed! " + errorMessage;
		}

		/** Logs a single error message. */
		public void error(String errorMessage) {
			logs.add(new LoggingEventTransport(errorMessage, ELogLevel.ERROR, DateUtils.getNow().getTime()));
		}

		/** Logs a single warning message. */
		private void warn(String message) {
			logs.add(new LoggingEventTransport(message, ELogLevel.WARN, DateUtils.getNow().getTime()));
		}


		/**
		 * Logs a warning that a new check is available for the given analysis profile and group. The first call
		 * additionally logs an introductory warning.
		 */
		public void logUnconfiguredCheck(String analysisProfile, String checkReadableName,
				String analysisGroupName) {
			// The flag is per project, so each project's log gets the introductory warning once,
			// directly before its first new-check warning.
			if(!loggedUnconfiguredCheck) {
				loggedUnconfiguredCheck = true;
				warn("The backup contains analysis profiles that were last edited with an older version of Melnevo." +
						" There are new checks available in this version that could be enabled in the imported analysis profiles. " +
						"Following is a list of new checks that could be enabled (via Projects -> Analysis Profiles).");
			}
			warn("New check available for analysis profile '" + analysisProfile + "': '" + checkReadableName + "' " +
					"in analysis group '" + analysisGroupName + "'");
		}

	}

	/** Entry constructor. */
	public BackupImportStatus(BackupImportOptions backupImportOptions) {
		super();
		this.backupImportOptions = backupImportOptions;
	}

	/** Getter. */
	public BackupImportOptions getBackupImportOptions() {
		return backupImportOptions;
	}

	/** Progress entry per project that is to be imported. */
	@JsonProperty("projectProgress")
	private final List<ImportProgress> projectProgress = new ArrayList<>();

	/** The options of the backup import. */
	@JsonProperty("backupImportOptions")
	private final BackupImportOptions backupImportOptions;

	/** Project IDs which were imported as part of this backup. */
	@JsonProperty("importedProjects")
	private final Set<PublicProjectId> importedProjects = new HashSet<>();

	/** Getter. */
	public List<ImportProgress> getProjectProgress() {
		return projectProgress;
	}

	/** Returns the progress for the given project. Creates the progress if necessary. */
	public ImportProgress getOrCreateProjectStatus(PublicProjectId projectId) {
		// Lookup is a linear scan by project ID, so at most one progress entry exists per project;
		// a null projectId throws NullPointerException here.
		return projectProgress.stream().filter(progress -> projectId.equals(progress.project)).findFirst()
				.orElseGet(() -> {
					ImportProgress progress = new ImportProgress(projectId);
					projectProgress.add(progress);
					return progress;
				});

	}

	/** Finalizes the import status. */
	public void finish() {
		// A FAILURE already set on the overall status (for example by a fatal import error) is
		// kept; otherwise the overall status is the highest project status in EBackupStatus's
		// declaration order, or SUCCESS when no project progress exists.
		if (getStatus() != EBackupStatus.FAILURE) {
			setStatus(projectProgress.stream()
					.map(ImportProgress::getStatus)
					.max(Comparator.naturalOrder()).orElse(EBackupStatus.SUCCESS));
		}
		// The message is replaced even when the status stays FAILURE, so the failure reason is
		// only found in the logs.
		setStatusMessage("Backup import finished");
	}

	/**
	 * Adds a {@link PublicProjectId} to the set of imported projects.
	 */
	public void addImportedProject(PublicProjectId projectId) {
		this.importedProjects.add(projectId);
	}

	/**
	 * Returns the {@link PublicProjectId}s of the imported projects.
	 */
	public Set<PublicProjectId> getImportedProjects() {
		// Callers get a read-only view of the set; adding projects goes through
		// addImportedProject.
		return CollectionUtils.asUnmodifiable(importedProjects);
	}

	@Override
	public Optional<PublicProjectId> getSingleProjectId() {
		// An import can span several projects, so no single project is reported.
		return Optional.empty();
	}
}
