package com.melnevo.index.migration.v86_external_report_import;

import org.solmerio.engine.sourcecode.coverage.TestDetails;

/**
 * Test details ({@link TestDetails}) provided during an external analysis
 * import.
 */
public class V86ExternalAnalysisImportInfoTestDetails
		extends V86ExternalAnalysisImportInfo<TestDetails> {

	/**
	 * Test details for the given uniform path, stored without a copy.
	 */
	private static final long serialVersionUID = 1L;

	/** Test details */
	private final TestDetails testDetails;

	/** Constructor. */
	public V86ExternalAnalysisImportInfoTestDetails(String uniformPath, TestDetails testDetails) {
		super(uniformPath);
		this.testDetails = testDetails;
	}
}
