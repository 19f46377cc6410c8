/*
 * Import info holding a list of issues for one uniform path. The caller's list reference is stored
 * without a copy, so later changes to that list show through here.
 */
package com.melnevo.index.migration.v86_external_report_import;

import java.util.List;

import org.solmerio.engine.index.shared.MelnevoIssue;

public class V86ExternalAnalysisImportInfoIssues extends V86ExternalAnalysisImportInfo<List<MelnevoIssue>> {

	private static final long serialVersionUID = 1L;

	private final List<MelnevoIssue> issues;

	/** Constructor. */
	public V86ExternalAnalysisImportInfoIssues(String uniformPath, List<MelnevoIssue> issues) {
		super(uniformPath);
		this.issues = issues;
	}
}
