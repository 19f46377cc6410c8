// Stand-in for the host engine's org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoMetricSchemaChange (not part of this program): only the members this program calls.
package org.solmerio.engine.service.shared.data.external_analysis;

import java.util.List;

import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;

/** Uploaded changes to the metric schema. */
public class ExternalAnalysisImportInfoMetricSchemaChange extends ExternalAnalysisImportInfo<List<MetricSchemaChangeEntry>> {

	private static final long serialVersionUID = 1L;

	/** The data. */
	private final List<MetricSchemaChangeEntry> data;

	/** Creates the info for the element at the uniform path. */
	public ExternalAnalysisImportInfoMetricSchemaChange(String uniformPath, List<MetricSchemaChangeEntry> data) {
		super(uniformPath);
		this.data = data;
	}

	@Override
	public List<MetricSchemaChangeEntry> getData() {
		return data;
	}

	@Override
	public ExternalAnalysisResultMetricSchemaChange createAnalysisResult() {
		return new ExternalAnalysisResultMetricSchemaChange(data);
	}
}
