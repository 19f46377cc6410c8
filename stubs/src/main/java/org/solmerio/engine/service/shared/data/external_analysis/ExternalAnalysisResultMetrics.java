// Stand-in for the host engine's org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultMetrics (not part of this program): only the members this program calls.
package org.solmerio.engine.service.shared.data.external_analysis;

import java.io.Serializable;

import org.solmerio.lib.commons.collections.PairList;

/** The stored metric values (metric id and value) of one element. */
public class ExternalAnalysisResultMetrics extends ExternalAnalysisResult<PairList<String, Serializable>> {

	private static final long serialVersionUID = 1L;

	/** The data. */
	private final PairList<String, Serializable> data;

	/** Creates the result. */
	public ExternalAnalysisResultMetrics(PairList<String, Serializable> data) {
		this.data = data;
	}

	@Override
	public PairList<String, Serializable> getData() {
		return data;
	}
}
