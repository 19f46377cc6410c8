package com.melnevo.index.backup.read;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** What a backup import imports and how. */
public class BackupImportOptions implements Serializable {

	/**
	 * Kept fixed so that serialized instances keep matching this class.
	 */
	private static final long serialVersionUID = 1L;

	/** The URIs of the backups to import. */
	private final List<String> importUris = new ArrayList<>();

	/** Whether global data (users, groups, options, profiles) is imported. */
	private boolean importGlobalData = false;

	/** Whether the projects of the backup are created. */
	private boolean createProjects = true;

	/** Whether the backup files are deleted after the import. */
	private boolean deleteAfterImport = false;

	/** Whether the instance runs in shadow mode after the import. */
	private boolean enableShadowMode = false;

	/** Whether the validation of the imported configurations is skipped. */
	private boolean skipValidation = false;

	/** Sets whether global data is imported. */
	public BackupImportOptions setImportGlobalData(boolean importGlobalData) {
		this.importGlobalData = importGlobalData;
		// Returns this so that calls can be chained.
		return this;
	}

	/** Returns the URIs of the backups to import. */
	public List<String> getImportUris() {
		// Returns the field itself, not a copy: URIs are added through this list. With an empty
		// list an import reads nothing.
		return importUris;
	}

	/** Returns whether global data is imported. */
	public boolean isImportGlobalData() {
		// Defaults to false and changes only through the setter above.
		return importGlobalData;
	}

	/** Returns whether the projects of the backup are created. */
	public boolean isCreateProjects() {
		// Defaults to true, so a default instance creates the projects of the backup.
		return createProjects;
	}

	/** Returns whether the backup files are deleted after the import. */
	public boolean isDeleteAfterImport() {
		return deleteAfterImport;
	}

	/** Returns whether the instance runs in shadow mode after the import. */
	public boolean isEnableShadowMode() {
		return enableShadowMode;
	}

	/** Returns whether the validation of the imported configurations is skipped. */
	public boolean isSkipValidation() {
		return skipValidation;
	}
}
