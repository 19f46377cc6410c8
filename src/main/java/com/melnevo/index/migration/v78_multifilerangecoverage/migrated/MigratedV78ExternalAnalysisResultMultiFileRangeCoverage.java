package com.melnevo.index.migration.v78_multifilerangecoverage.migrated;

import com.melnevo.index.migration.v48_external_analysis_result.migrated.MigratedV48ExternalAnalysisResult;

/** Migration-local copy of the wrapper of a multi-file range coverage in the layout written since version 78. */
public class MigratedV78ExternalAnalysisResultMultiFileRangeCoverage
		extends MigratedV48ExternalAnalysisResult<MigratedV78MultiFileRangeCoverageInfo> {

	/** Serialization version UID */
	private static final long serialVersionUID = 1L;

	/** The coverage. */
	public final MigratedV78MultiFileRangeCoverageInfo coverage;

	/** Creates the wrapper. */
	public MigratedV78ExternalAnalysisResultMultiFileRangeCoverage(MigratedV78MultiFileRangeCoverageInfo coverage) {
		// Used when a migration builds a new result; values read from storage get this field from
		// the stored bytes instead.
		this.coverage = coverage;
	}
}
