// Stand-in for the host engine's org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultDependencyInfo (not part of this program): only the members this program calls.
package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.index.shared.ExternalDependencyInfo;

/** The stored dependencies of one element, found by an external analysis. */
public class ExternalAnalysisResultDependencyInfo extends ExternalAnalysisResult<ExternalDependencyInfo> {

	private static final long serialVersionUID = 1L;

	/** The data. */
	private final ExternalDependencyInfo data;

	/** Creates the result. */
	public ExternalAnalysisResultDependencyInfo(ExternalDependencyInfo data) {
		this.data = data;
	}

	@Override
	public ExternalDependencyInfo getData() {
		return data;
	}
}
