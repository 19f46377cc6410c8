package com.melnevo.index.external.status;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * The type of result of an external analysis.
 */
@ExportToTypeScript
public enum EExternalAnalysisResultType {
	/** Findings. */
	FINDINGS,

	/** Metrics. */
	METRICS,

	/** Non-code metrics. */
	NON_CODE,

	/** Test-wise test coverage */
	TEST_COVERAGE,

	/** Test results */
	TEST_RESULTS,

	/** Test case probe coverage */
	PROBE_COVERAGE,

	/** Dependencies. */
	DEPENDENCIES,

	/** Issues. */
	ISSUES,

	/** Specification Items. */
	SPECIFICATION_ITEMS,

	/** Compilation Commands. */
	COMPILATION_COMMANDS;

	/** Test results, probe coverage and test coverage types. */
	public static final Set<EExternalAnalysisResultType> TEST_COVERAGE_UPLOAD_TYPES = EnumSet.of(PROBE_COVERAGE,
			TEST_COVERAGE, TEST_RESULTS);
}
