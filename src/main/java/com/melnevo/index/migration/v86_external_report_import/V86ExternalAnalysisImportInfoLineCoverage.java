package com.melnevo.index.migration.v86_external_report_import;

import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

/**
 * {@link LineCoverageInfo} imported during an external coverage analysis.
 */
public class V86ExternalAnalysisImportInfoLineCoverage
		extends V86ExternalAnalysisImportInfo<LineCoverageInfo> {

	private static final long serialVersionUID = 1L;

	/** Line Coverage information. */
	private LineCoverageInfo lineCoverage;

	/** Constructor. */
	public V86ExternalAnalysisImportInfoLineCoverage(String uniformPath, LineCoverageInfo lineCoverage) {
		// The coverage object is stored as given, and this field is not final, unlike those of the
		// sibling classes.
		super(uniformPath);
		this.lineCoverage = lineCoverage;
	}

}
