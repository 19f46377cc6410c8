/*
 * Import info holding one test execution for a uniform path. The base constructor null-checks and
 * interns the path.
 */
package com.melnevo.index.migration.v86_external_report_import;

import org.solmerio.engine.index.shared.tests.TestExecution;

public class V86ExternalAnalysisImportInfoTestExecution
		extends V86ExternalAnalysisImportInfo<TestExecution> {

	private static final long serialVersionUID = 1L;

	/** Test execution */
	private final TestExecution testExecution;

	/** Constructor. */
	public V86ExternalAnalysisImportInfoTestExecution(String uniformPath, TestExecution testExecution) {
		super(uniformPath);
		this.testExecution = testExecution;
	}
}
