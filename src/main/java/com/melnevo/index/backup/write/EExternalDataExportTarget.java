package com.melnevo.index.backup.write;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Specifies whether an export rule applies to external upload data, to
 * architectures or to both.
 */
@ExportToTypeScript
public enum EExternalDataExportTarget {
	/**
	 * ALL makes a rule apply to both external data and architectures; see
	 * ExternalUploadExportOption.isApplicableFor.
	 */
	EXTERNAL_DATA("external data"),
	ARCHITECTURES("architectures"),
	ALL("external data + architectures");

	private final String displayName;

	EExternalDataExportTarget(String displayName) {

		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}
}
