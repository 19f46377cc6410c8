// Stand-in for the host engine's org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultTestExecution (not part of this program): only the members this program calls.
package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.index.shared.tests.TestExecution;

/** The stored result of one test execution. */
public class ExternalAnalysisResultTestExecution extends ExternalAnalysisResult<TestExecution> {

	private static final long serialVersionUID = 1L;

	/** The data. */
	private final TestExecution data;

	/** Creates the result. */
	public ExternalAnalysisResultTestExecution(TestExecution data) {
		this.data = data;
	}

	@Override
	public TestExecution getData() {
		return data;
	}
}
