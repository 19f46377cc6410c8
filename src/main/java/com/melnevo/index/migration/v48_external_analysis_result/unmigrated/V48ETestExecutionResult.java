package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

/** Migration-local copy of the results of a test execution in the layout of version 48. */
public enum V48ETestExecutionResult {

	/** The test passed. */
	PASSED,

	/** The test was ignored. */
	IGNORED,

	/** The test was skipped. */
	SKIPPED,

	/** The test failed. */
	FAILURE,

	/** The test could not be run. */
	ERROR
}
