// Stand-in for the host engine's org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultMultiFileRangeCoverage (not part of this program): only the members this program calls.
package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;

/** The stored coverage of one test over several files. */
public class ExternalAnalysisResultMultiFileRangeCoverage extends ExternalAnalysisResult<MultiFileRangeCoverageInfo> {

	private static final long serialVersionUID = 1L;

	/** The data. */
	private final MultiFileRangeCoverageInfo data;

	/** Creates the result. */
	public ExternalAnalysisResultMultiFileRangeCoverage(MultiFileRangeCoverageInfo data) {
		this.data = data;
	}

	@Override
	public MultiFileRangeCoverageInfo getData() {
		return data;
	}
}
