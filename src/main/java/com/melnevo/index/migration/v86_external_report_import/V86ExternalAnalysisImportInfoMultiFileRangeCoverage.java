/*
 * Import info holding multi-file range coverage. The constructor's testUniformPath argument
 * becomes the base uniform path, so the info is keyed by that path and not by a covered file.
 */
package com.melnevo.index.migration.v86_external_report_import;

import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;

/**
 * {@link MultiFileRangeCoverageInfo} imported during an external coverage
 * analysis.
 */
public class V86ExternalAnalysisImportInfoMultiFileRangeCoverage
		extends V86ExternalAnalysisImportInfo<MultiFileRangeCoverageInfo> {

	private static final long serialVersionUID = 1L;

	private final MultiFileRangeCoverageInfo coverageProbeInfo;

	/** Constructor. */
	public V86ExternalAnalysisImportInfoMultiFileRangeCoverage(String testUniformPath,
			MultiFileRangeCoverageInfo coverageProbeInfo) {
		super(testUniformPath);
		this.coverageProbeInfo = coverageProbeInfo;
	}
}
