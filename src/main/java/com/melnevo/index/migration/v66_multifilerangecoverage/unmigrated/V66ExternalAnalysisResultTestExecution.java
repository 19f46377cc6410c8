package com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated;

import com.melnevo.index.migration.v48_external_analysis_result.migrated.MigratedV48ExternalAnalysisResult;

/** Migration-local copy of the wrapper of a test execution result in the layout of version 66. */
public class V66ExternalAnalysisResultTestExecution extends MigratedV48ExternalAnalysisResult<V66TestExecution> {

	/** Serialization version UID */
	private static final long serialVersionUID = 1L;

	/** The test execution. */
	public final V66TestExecution testExecution;

	/** Creates the wrapper. */
	public V66ExternalAnalysisResultTestExecution(V66TestExecution testExecution) {
		// Deserialized values fill this field by its name, so renaming it would leave it unset in
		// values read from storage.
		this.testExecution = testExecution;
	}
}
