package com.melnevo.index.admin.instance_comparison;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * The status for an instance comparison.
 */
@ExportToTypeScript
public enum EInstanceComparisonStatus {
	/** The instance comparison is in progress or scheduled */
	IN_PROGRESS,
	/** The instance comparison finished successfully */
	SUCCESS,
	/** The instance comparison failed */
	FAILURE,
}
