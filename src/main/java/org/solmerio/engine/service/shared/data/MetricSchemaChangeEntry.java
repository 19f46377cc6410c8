package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Optional;
import java.util.StringJoiner;

import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.service.shared.ServiceUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Information for a single schema change entry as returned as REST request. */
@ExportToTypeScript
public class MetricSchemaChangeEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Property name for the metric id. */
	private static final String METRIC_ID_PROPERTY = "metricId";

	/** Property name for the analysis group name. */
	private static final String ANALYSIS_GROUP_PROPERTY = "analysisGroup";

	/** Property name for the metric definition. */
	private static final String METRIC_DEFINITION_PROPERTY = "metricDefinition";

	/** The id of the metric. */
	@JsonProperty(METRIC_ID_PROPERTY)
	private final String metricId;

	/** The name of the analysis group. */
	@JsonProperty(ANALYSIS_GROUP_PROPERTY)
	private final String analysisGroup;

	/** The entry in the metric directory. */
	@JsonProperty(METRIC_DEFINITION_PROPERTY)
	private final MetricDirectorySchemaEntry metricDefinition;

	/** Constructor. */
	@JsonCreator
	public MetricSchemaChangeEntry(@JsonProperty(METRIC_ID_PROPERTY) String metricId,
			@JsonProperty(ANALYSIS_GROUP_PROPERTY) String analysisGroup,
			@JsonProperty(METRIC_DEFINITION_PROPERTY) MetricDirectorySchemaEntry metricDefinition) {
		this.metricId = metricId;
		this.analysisGroup = analysisGroup;
		this.metricDefinition = metricDefinition;
	}

	@Override
	public String toString() {
		return "MetricSchemaChangeEntry [metricId=" + metricId + ", analysisGroup=" + analysisGroup
				+ ", metricDirectoryEntry=" + metricDefinition + "]";
	}

	public String getMetricId() {
		return metricId;
	}

	public String getAnalysisGroup() {
		return analysisGroup;
	}

	public MetricDirectorySchemaEntry getMetricDirectoryEntry() {
		return metricDefinition;
	}

	@Override
	public int hashCode() {
		// Identity rests on metricId alone, matching equals, so two entries with the same id but
		// different groups or definitions collapse in sets and maps. A null metricId throws here.
		return metricId.hashCode();
	}

	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		if (!(other instanceof MetricSchemaChangeEntry))
			return false;
		// Compares only metricId; analysis group and definition are not considered.
		return this.metricId.equals(((MetricSchemaChangeEntry) other).metricId);
	}

	/** Checks if the metric id, metric name and analysis group name are valid identifiers. */
	public Optional<String> validateIdentifiers() {
		// Collects every failing identifier instead of stopping at the first, so one message lists
		// all problems.
		StringJoiner errorMessageJoiner = new StringJoiner(", ");

		ServiceUtils.getErrorMessageForInvalidIdentifiers(getMetricId(), "Metric id")
				.ifPresent(errorMessageJoiner::add);
		// Dereferences the directory entry, so a null metricDefinition throws instead of yielding
		// a message.
		ServiceUtils.getErrorMessageForInvalidIdentifiers(getMetricDirectoryEntry().getName(), "Metric name")
				.ifPresent(errorMessageJoiner::add);
		ServiceUtils.getErrorMessageForInvalidIdentifiers(getAnalysisGroup(), "Analysis group name")
				.ifPresent(errorMessageJoiner::add);

		// An empty joiner means all three identifiers passed; otherwise the joined messages get a
		// closing period, e.g. "A, B.".
		if (errorMessageJoiner.length() > 0) {
			return Optional.of(errorMessageJoiner.toString() + ".");
		}
		return Optional.empty();
	}
}
