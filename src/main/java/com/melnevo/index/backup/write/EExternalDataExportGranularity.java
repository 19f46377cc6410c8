/*
 * Lists how much external upload data an export keeps, from none through daily or weekly to all,
 * each constant carrying the readable label getDisplayName returns.
 */
package com.melnevo.index.backup.write;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Specifies the granularity with which to export external upload data.
 */
@ExportToTypeScript
public enum EExternalDataExportGranularity {
	DISCARD_ALL("discard all"),
	KEEP_DAILY("keep only one per day"),
	KEEP_WEEKLY("keep only one per week"),
	KEEP_ALL("keep all");

	private final String displayName;

	EExternalDataExportGranularity(String displayName) {

		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}
}
