package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Representation for an external analysis result report. This class can
 * contain a report in any format.
 */
public class ExternalAnalysisResultReport extends ExternalAnalysisResult<String> {
	
	private static final long serialVersionUID = 1;

	/** Raw content of the report. */
	private final String reportContent;

	/** The sub-directory path for the report in the NODE structure */
	private final String pathPrefix;
	
	/** The format of the report. */
	private final String reportFormat;

	/** Constructor */
	public ExternalAnalysisResultReport(String reportContent, String pathPrefix, String reportFormat) {
		this.reportContent = reportContent;
		this.reportFormat = reportFormat;
		// Normalizes a missing prefix to empty, so getPathPrefix never returns null, matching the
		// import info.
		this.pathPrefix = StringUtils.emptyIfNull(pathPrefix);
	}

	@Override
	public String getData() {
		return reportContent;
	}

	public String getPathPrefix() {
		return pathPrefix;
	}

	public String getReportFormat() {
		return reportFormat;
	}
}
