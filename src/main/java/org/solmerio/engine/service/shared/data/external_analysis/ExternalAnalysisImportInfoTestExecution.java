/*
 * Wraps one TestExecution as import info addressed by a uniform path, built by Jackson from the
 * "uniformPath" and "testExecution" properties. getData returns the stored execution as is, while
 * createAnalysisResult wraps that same execution in an ExternalAnalysisResultTestExecution for
 * further processing.
 */
package org.solmerio.engine.service.shared.data.external_analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;

/**
 * {@link ExternalAnalysisImportInfo} variant for {@link ExternalAnalysisResultTestExecution}.
 */
public class ExternalAnalysisImportInfoTestExecution extends ExternalAnalysisImportInfo<TestExecution> {

	private static final long serialVersionUID = 1L;

	/** Property name for the test execution. */
	private static final String TEST_EXECUTION_PROPERTY = "testExecution";

	/** The test execution. */
	@JsonProperty(TEST_EXECUTION_PROPERTY)
	private final TestExecution testExecution;

	/** Constructor */
	@JsonCreator
	public ExternalAnalysisImportInfoTestExecution(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty(TEST_EXECUTION_PROPERTY) TestExecution testExecution) {
		super(uniformPath);

		this.testExecution = testExecution;
	}

	@Override
	public TestExecution getData() {
		return testExecution;
	}

	@Override
	public ExternalAnalysisResultTestExecution createAnalysisResult() {
		// A new result object is built on each call from the stored execution.
		return new ExternalAnalysisResultTestExecution(testExecution);
	}

}
