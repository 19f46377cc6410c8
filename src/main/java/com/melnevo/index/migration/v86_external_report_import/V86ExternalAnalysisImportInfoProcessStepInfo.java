/*
 * Import info holding external process step information for one uniform path. The base class
 * supplies the optional partition and report path.
 */
package com.melnevo.index.migration.v86_external_report_import;

import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;

public class V86ExternalAnalysisImportInfoProcessStepInfo extends
		V86ExternalAnalysisImportInfo<ExternalProcessStepInfo> {

	private static final long serialVersionUID = 1L;

	/** Information on the external process. */
	private final ExternalProcessStepInfo processInfo;

	/** Constructor. */
	public V86ExternalAnalysisImportInfoProcessStepInfo(String uniformPath,
			ExternalProcessStepInfo processInfo) {
		super(uniformPath);
		this.processInfo = processInfo;
	}

}
