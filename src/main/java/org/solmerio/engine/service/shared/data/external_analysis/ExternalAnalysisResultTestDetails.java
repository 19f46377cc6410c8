package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.sourcecode.coverage.TestDetails;

/**
 * An {@link ExternalAnalysisResultTestDetails} from an external analysis report import.
 */
public class ExternalAnalysisResultTestDetails extends ExternalAnalysisResult<TestDetails> {
	
	/** Generated serial version UID. */
	private static final long serialVersionUID = 1;

	/** The test details from the import. */
	private final TestDetails testDetails;

	/** Whether the coverage of this result only represents a partial coverage. */
	private final boolean partOfPartialReport;

	/** Constructor. */
	public ExternalAnalysisResultTestDetails(TestDetails testDetails, boolean partOfPartialReport) {
		// Stored as given; this object does no adjustment or copying.
		this.testDetails = testDetails;
		// Set only from the constructor, so it copies the flag of the import info.
		this.partOfPartialReport = partOfPartialReport;
	}

	/** Returns {@link #testDetails}. */
	@Override
	public TestDetails getData() {
		// Returns the stored instance itself.
		return testDetails;
	}

	/** Returns whether the coverage of this result only represents a partial coverage. */
	public boolean isPartOfPartialReport() {
		return partOfPartialReport;
	}
	
}
