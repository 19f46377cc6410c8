/*
 * Import info holding metric schema change entries. Its constructor takes no path, so every
 * instance shares the fixed uniform path "metric-schema-change".
 */
package com.melnevo.index.migration.v86_external_report_import;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;

/**
 * Information about a change to the allowed metric entries.
 */
public class V86ExternalAnalysisImportInfoMetricSchemaChange
		extends V86ExternalAnalysisImportInfo<List<MetricSchemaChangeEntry>> {

	private static final long serialVersionUID = 1L;

	private final List<MetricSchemaChangeEntry> metricChanges;

	private static final String METRIC_SCHEMA_CHANGE_UNIFORM_PATH = "metric-schema-change";

	/** Constructor. */
	public V86ExternalAnalysisImportInfoMetricSchemaChange(List<MetricSchemaChangeEntry> metricChanges) {
		super(METRIC_SCHEMA_CHANGE_UNIFORM_PATH);
		// Copying into a new ArrayList means that adding or removing entries in the caller's list
		// after construction does not change this object.
		this.metricChanges = new ArrayList<>(metricChanges);
	}

}
