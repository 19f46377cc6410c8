package com.melnevo.index.backup.write;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.backup.BackupStatusBase;

import java.util.Optional;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Represents the state of the current/last backup export */
@ExportToTypeScript
public class BackupExportStatus extends BackupStatusBase {

	private static final long serialVersionUID = 1L;

	/** Determines what will be backed up and how */
	@JsonProperty("backupExportOptions")
	private final BackupExportOptions backupExportOptions;

	/** Constructor */
	public BackupExportStatus(BackupExportOptions backupExportOptions) {
		// The options are held by reference, so later changes to them are visible through this
		// status.
		this.backupExportOptions = backupExportOptions;
	}

	/** Gets {@link #backupExportOptions} */
	public BackupExportOptions getBackupExportOptions() {
		return backupExportOptions;
	}

	@Override
	public Optional<PublicProjectId> getSingleProjectId() {
		// The single-project decision is delegated entirely to the export options, so status and
		// options never disagree.
		return backupExportOptions.getSingleProjectId();
	}

}
