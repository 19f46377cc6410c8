/*
 * Import info holding a single report's content, its format and a path prefix, all tied to one
 * uniform path.
 */
package com.melnevo.index.migration.v86_external_report_import;

import org.solmerio.lib.commons.string.StringUtils;

public class V86ExternalAnalysisImportInfoReportMigrated extends V86ExternalAnalysisImportInfo<String> {

	private static final long serialVersionUID = 1L;

	private final String reportContent;

	private final String pathPrefix;

	private final String reportFormat;

	/** Constructor. */
	public V86ExternalAnalysisImportInfoReportMigrated(String uniformPath, String pathPrefix,
			String reportFormat, String reportContent) {
		super(uniformPath);
		this.reportFormat = reportFormat;
		// Only the prefix passes through StringUtils.emptyIfNull; the format and the content are
		// stored exactly as given.
		this.pathPrefix = StringUtils.emptyIfNull(pathPrefix);
		this.reportContent = reportContent;
	}
}
