package com.melnevo.index.quality_report;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Describes a quality report without its slides: its {@link ReportMetaInfo} (id, name, author, ...) and the
 * {@link ReportProfile} it is computed with.
 */
@ExportToTypeScript
public class QualityReportDescriptor implements Serializable {

	/**
	 * The serial version is fixed, because a different value makes serialized descriptors
	 * unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * These are the property names in the JSON, so renaming them changes what the TypeScript side
	 * receives.
	 */
	private static final String PROPERTY_META_INFO = "metaInfo";
	private static final String PROPERTY_REPORT_PROFILE = "reportProfile";

	/** The meta data of the report. */
	@JsonProperty(PROPERTY_META_INFO)
	private final ReportMetaInfo metaInfo;

	/** The settings the report is computed with. */
	@JsonProperty(PROPERTY_REPORT_PROFILE)
	private final ReportProfile reportProfile;

	/** Constructor. */
	public QualityReportDescriptor(ReportMetaInfo metaInfo, ReportProfile reportProfile) {
		this.metaInfo = metaInfo;
		this.reportProfile = reportProfile;
	}

	/** Returns the meta data of the report. */
	public ReportMetaInfo getMetaInfo() {
		return metaInfo;
	}

	/** Returns the settings the report is computed with. */
	public ReportProfile getReportProfile() {
		return reportProfile;
	}
}
