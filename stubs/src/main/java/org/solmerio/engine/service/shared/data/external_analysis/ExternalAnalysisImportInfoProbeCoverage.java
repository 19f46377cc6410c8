// Stand-in for the host engine's org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoProbeCoverage (not part of this program): only the members this program calls.
package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;

/** Uploaded probe coverage of one file. */
public class ExternalAnalysisImportInfoProbeCoverage extends ExternalAnalysisImportInfo<ProbeCoverageInfo> {

	private static final long serialVersionUID = 1L;

	/** The data. */
	private final ProbeCoverageInfo data;

	/** Creates the info for the element at the uniform path. */
	public ExternalAnalysisImportInfoProbeCoverage(String uniformPath, ProbeCoverageInfo data) {
		super(uniformPath);
		this.data = data;
	}

	@Override
	public ProbeCoverageInfo getData() {
		return data;
	}

	@Override
	public ExternalAnalysisResultProbeCoverage createAnalysisResult() {
		return new ExternalAnalysisResultProbeCoverage(data);
	}
}
