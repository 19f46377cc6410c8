// Stand-in for the host engine's org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultLineCoverage (not part of this program): only the members this program calls.
package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

/** The stored line coverage of one file. */
public class ExternalAnalysisResultLineCoverage extends ExternalAnalysisResult<LineCoverageInfo> {

	private static final long serialVersionUID = 1L;

	/** The data. */
	private final LineCoverageInfo data;

	/** Creates the result. */
	public ExternalAnalysisResultLineCoverage(LineCoverageInfo data) {
		this.data = data;
	}

	@Override
	public LineCoverageInfo getData() {
		return data;
	}

	/** Returns a result with the coverage of this one and the other one merged (neither is changed). */
	public ExternalAnalysisResultLineCoverage mergeCoverage(ExternalAnalysisResultLineCoverage other) {
		LineCoverageInfo merged = new LineCoverageInfo(data.getTimestamp(), data.isMethodAccurate());
		merged.addAll(data);
		merged.addAll(other.data);
		return new ExternalAnalysisResultLineCoverage(merged);
	}
}
