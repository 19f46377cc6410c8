// Stand-in for the host engine's org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoProcessStepInfo (not part of this program): only the members this program calls.
package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;

/** Uploaded info about a step of a process (a non-code artifact). */
public class ExternalAnalysisImportInfoProcessStepInfo extends ExternalAnalysisImportInfo<ExternalProcessStepInfo> {

	private static final long serialVersionUID = 1L;

	/** The data. */
	private final ExternalProcessStepInfo data;

	/** Creates the info for the element at the uniform path. */
	public ExternalAnalysisImportInfoProcessStepInfo(String uniformPath, ExternalProcessStepInfo data) {
		super(uniformPath);
		this.data = data;
	}

	@Override
	public ExternalProcessStepInfo getData() {
		return data;
	}

	@Override
	public ExternalAnalysisResultProcessStepInfo createAnalysisResult() {
		return new ExternalAnalysisResultProcessStepInfo(data);
	}
}
