// Stand-in for the host engine's org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultProcessStepInfo (not part of this program): only the members this program calls.
package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;

/** The stored info about a step of a process (a non-code artifact). */
public class ExternalAnalysisResultProcessStepInfo extends ExternalAnalysisResult<ExternalProcessStepInfo> {

	private static final long serialVersionUID = 1L;

	/** The data. */
	private final ExternalProcessStepInfo data;

	/** Creates the result. */
	public ExternalAnalysisResultProcessStepInfo(ExternalProcessStepInfo data) {
		this.data = data;
	}

	@Override
	public ExternalProcessStepInfo getData() {
		return data;
	}
}
