/*
 * Import info holding probe coverage for one uniform path. The coverage object is stored as
 * passed, and only the path is null-checked by the base constructor.
 */
package com.melnevo.index.migration.v86_external_report_import;

import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;

/** {@link ProbeCoverageInfo} imported during an external coverage analysis. */
public class V86ExternalAnalysisImportInfoProbeCoverage
		extends V86ExternalAnalysisImportInfo<ProbeCoverageInfo> {

	private static final long serialVersionUID = 1L;

	/** Probe coverage information. */
	private final ProbeCoverageInfo coverageProbeInfo;

	/** Constructor. */
	public V86ExternalAnalysisImportInfoProbeCoverage(String uniformPath, ProbeCoverageInfo coverageProbeInfo) {
		super(uniformPath);
		this.coverageProbeInfo = coverageProbeInfo;
	}
}
