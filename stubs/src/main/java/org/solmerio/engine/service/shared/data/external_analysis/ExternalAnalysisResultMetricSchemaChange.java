// Stand-in for the host engine's org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultMetricSchemaChange (not part of this program): only the members this program calls.
package org.solmerio.engine.service.shared.data.external_analysis;

import java.util.List;

import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;

/** The stored changes to the metric schema that came with an upload. */
public class ExternalAnalysisResultMetricSchemaChange extends ExternalAnalysisResult<List<MetricSchemaChangeEntry>> {

	private static final long serialVersionUID = 1L;

	/** The data. */
	private final List<MetricSchemaChangeEntry> data;

	/** Creates the result. */
	public ExternalAnalysisResultMetricSchemaChange(List<MetricSchemaChangeEntry> data) {
		this.data = data;
	}

	@Override
	public List<MetricSchemaChangeEntry> getData() {
		return data;
	}
}
