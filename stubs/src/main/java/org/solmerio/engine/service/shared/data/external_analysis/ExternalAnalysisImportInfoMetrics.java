// Stand-in for the host engine's org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoMetrics (not part of this program): only the members this program calls.
package org.solmerio.engine.service.shared.data.external_analysis;

import java.io.Serializable;

import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.lib.commons.collections.PairList;

/** Uploaded metric values (metric id and value) of one element. */
public class ExternalAnalysisImportInfoMetrics extends ExternalAnalysisImportInfo<PairList<String, Serializable>> {

	private static final long serialVersionUID = 1L;

	/** The data. */
	private final PairList<String, Serializable> data;

	/** Creates the info for the element at the uniform path. */
	public ExternalAnalysisImportInfoMetrics(String uniformPath, PairList<String, Serializable> data) {
		super(uniformPath);
		this.data = data;
	}

	@Override
	public PairList<String, Serializable> getData() {
		return data;
	}

	@Override
	public ExternalAnalysisResultMetrics createAnalysisResult() {
		return new ExternalAnalysisResultMetrics(data);
	}
}
