/*
 * Import info holding a list of report strings with a shared format and path prefix. The
 * constructor is private, so the shown code offers no way to create an instance outside this
 * class.
 */
package com.melnevo.index.migration.v86_external_report_import;

import java.util.List;

import org.solmerio.lib.commons.string.StringUtils;

public class V86ExternalAnalysisImportInfoReportUnmigrated
		extends V86ExternalAnalysisImportInfo<List<String>> {

	private static final long serialVersionUID = 1L;

	private final List<String> reports;

	private final String pathPrefix;

	private final String reportFormat;

	/** Constructor. */
	private V86ExternalAnalysisImportInfoReportUnmigrated(String uniformPath, String pathPrefix, String reportFormat,
			List<String> reports) {
		super(uniformPath);
		this.reportFormat = reportFormat;
		// The prefix passes through StringUtils.emptyIfNull, while the format and the reports list
		// are stored as given.
		this.pathPrefix = StringUtils.emptyIfNull(pathPrefix);
		this.reports = reports;
	}

	/**
	 * Returns the stored list itself rather than a copy, so a caller's changes to it affect this
	 * object.
	 */
	public List<String> getReports() {
		return reports;
	}

	public String getPathPrefix() {
		return pathPrefix;
	}

	public String getReportFormat() {
		return reportFormat;
	}
}
