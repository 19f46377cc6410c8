package org.solmerio.engine.service.shared.data.external_analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.sourcecode.coverage.TestDetails;

/**
 * Data container that can hold test details from an external analysis report import. This data is later used to create
 * an {@link ExternalAnalysisResultTestDetails}.
 */
public class ExternalAnalysisImportInfoTestDetails extends ExternalAnalysisImportInfo<TestDetails> {

	/** Generated serial version UID. */
	private static final long serialVersionUID = 1;

	/** See {@link #testDetails}. */
	private static final String TEST_DETAILS_PROPERTY = "testDetails";

	/** See {@link #partOfPartialReport}. */
	private static final String PART_OF_PARTIAL_REPORT_PROPERTY = "partOfPartialReport";

	/** The test details from the import. */
	@JsonProperty(TEST_DETAILS_PROPERTY)
	private final TestDetails testDetails;

	/** Whether the coverage of this result only represents a partial coverage. */
	@JsonProperty(PART_OF_PARTIAL_REPORT_PROPERTY)
	private final boolean partOfPartialReport;

	/** Constructor. */
	@JsonCreator
	public ExternalAnalysisImportInfoTestDetails(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty(TEST_DETAILS_PROPERTY) TestDetails testDetails,
			@JsonProperty(PART_OF_PARTIAL_REPORT_PROPERTY) boolean partOfPartialReport) {
		super(uniformPath);
		// Test details are stored without a copy.
		this.testDetails = testDetails;
		// The partial flag is carried unchanged into the result created below.
		this.partOfPartialReport = partOfPartialReport;
	}

	/** Returns {@link #testDetails}. */
	@Override
	public TestDetails getData() {
		return testDetails;
	}

	@Override
	public ExternalAnalysisResultTestDetails createAnalysisResult() {
		// No adjustment step here, because test details carry no line locations handled by this
		// class.
		return new ExternalAnalysisResultTestDetails(testDetails, partOfPartialReport);
	}
	
	/** Returns whether the coverage of this result only represents a partial coverage. */
	public boolean isPartOfPartialReport() {
		return partOfPartialReport;
	}
}
