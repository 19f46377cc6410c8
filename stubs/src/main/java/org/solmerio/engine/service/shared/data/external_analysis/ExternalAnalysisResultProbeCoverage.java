// Stand-in for the host engine's org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultProbeCoverage (not part of this program): only the members this program calls.
package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;

/** The stored probe coverage of one element. */
public class ExternalAnalysisResultProbeCoverage extends ExternalAnalysisResult<ProbeCoverageInfo> {

	private static final long serialVersionUID = 1L;

	/** The data. */
	private final ProbeCoverageInfo data;

	/** Creates the result. */
	public ExternalAnalysisResultProbeCoverage(ProbeCoverageInfo data) {
		this.data = data;
	}

	@Override
	public ProbeCoverageInfo getData() {
		return data;
	}
}
