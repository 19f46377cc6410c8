package com.melnevo.index.metrics.assessment;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdBase;
import org.solmerio.engine.index.resource.metrics.values.IMetricValue;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * The assessment of a metric for a resource. Includes the metric name and display name, a description and the type of
 * the metric itself and the color code.
 */
@ExportToTypeScript
public class MetricAssessment implements Serializable {

	/**
	 * Fixed so that serialized assessments stay compatible as long as the fields remain
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	/** The name of the metric */
	private static final String METRIC_NAME_PROPERTY = "name";

	/**
	 * JSON key for the metric description.
	 */
	private static final String DESCRIPTION_PROPERTY = "description";

	/** There are different types of metric values such as float, int, percentage etc. */
	private static final String VALUE_TYPE_PROPERTY = "valueType";

	/** This property is {@code null} for the old storing format. */
	private static final String AGGREGATION_PROPERTY = "aggregation";

	/** The properties of the metric, such as the outcome (better, worse, ...). */
	private static final String PROPERTIES_PROPERTY = "properties";

	/** The stringified value of the metric. */
	private static final String STRING_VALUE_PROPERTY = "stringValue";

	/** The formatted string to display in the explorer. */
	private static final String FORMATTED_TEXT_VALUE_PROPERTY = "formattedTextValue";

	/** The Java object of the metric value. */
	private static final String VALUE_PROPERTY = "value";

	/** The color rating of a metric value. */
	private static final String RATING_PROPERTY = "rating";

	/** Improving or worsening. */
	private static final String TREND_PROPERTY = "trend";

	/** The text shown below the metric value in the explorer. */
	private static final String TREND_DELTA_PROPERTY = "trendDelta";

	/** Whether this metric is present for the current project. */
	private static final String AVAILABLE_IN_PROJECT_PROPERTY = "availableInProject";

	/** The associated metric threshold configuration object. */
	private static final String METRIC_THRESHOLDS_PROPERTY = "metricThresholds";

	@JsonProperty(METRIC_NAME_PROPERTY)
	private final String name;

	/**
	 * No matching creator parameter; on deserialization this is derived again from the name and
	 * the threshold.
	 */
	@JsonProperty("displayName")
	private final String displayName;

	@JsonProperty(DESCRIPTION_PROPERTY)
	private final String description;

	/**
	 * Any of the metric value kinds named by the TypeScript annotation, or null when the metric
	 * has no value.
	 */
	@JsonProperty(VALUE_PROPERTY)
	private final @Nullable @ExportAsType("number | Assessment | CounterSet") Object value;

	@JsonProperty(STRING_VALUE_PROPERTY)
	private final String stringValue;

	@JsonProperty(FORMATTED_TEXT_VALUE_PROPERTY)
	private final @Nullable String formattedTextValue;

	/**
	 * Derived from the threshold, never passed in; it is null when there is no threshold.
	 */
	@JsonProperty("subPath")
	private final @Nullable String subPath;

	/** Type of metric value. */
	@JsonProperty(VALUE_TYPE_PROPERTY)
	private final EMetricValueType valueType;

	@JsonProperty(RATING_PROPERTY)
	private final @Nullable ETrafficLightColor rating;

	@JsonProperty(TREND_PROPERTY)
	private final @Nullable ETrend trend;

	@JsonProperty(TREND_DELTA_PROPERTY)
	private final @Nullable String trendDelta;

	@JsonProperty(PROPERTIES_PROPERTY)
	private final @Nullable EnumSet<EMetricProperty> properties;

	/**
	 * May be null in data stored before this field existed; read it through getAggregation.
	 */
	@JsonProperty(AGGREGATION_PROPERTY)
	private final MetricDirectorySchemaEntry.EAggregation aggregation;

	@JsonProperty(AVAILABLE_IN_PROJECT_PROPERTY)
	private final boolean availableInProject;

	@JsonProperty(METRIC_THRESHOLDS_PROPERTY)
	private final EvaluatedMetricThreshold metricThresholds;

	/**
	 * A metric assessment is available in the current schema. If it was not available this object should not be
	 * created.
	 */
	public MetricAssessment(IMetricValue<?> value, ETrafficLightColor rating, ETrend trend, String trendDelta,
			EvaluatedMetricThreshold metricThreshold) {
		// Always marks the metric as available, matching the constructor contract that this is
		// only used for metrics in the schema.
		this(value.getSchemaEntry(), value, rating, trend, trendDelta, metricThreshold, true);
	}

	/**
	 * Construct from a schema entry instead of a metric.
	 * 
	 * @param availableInProject
	 *            whether the metric is available in the project.
	 */
	public MetricAssessment(MetricDirectorySchemaEntry schemaEntry, IMetricValue<?> value, ETrafficLightColor rating,
			ETrend trend, String trendDelta, EvaluatedMetricThreshold metricThreshold, boolean availableInProject) {
		// A missing value is written as the text "null" in both string forms rather than as a Java
		// null.
		this(schemaEntry.getName(), schemaEntry.getDescription(), schemaEntry.getValueType(),
				schemaEntry.getAggregation(), schemaEntry.getProperties(), value.getOrNull(),
				value.toParseableString("null"), value.toDisplayText("null"), trend, rating, trendDelta,
				availableInProject, metricThreshold);
	}

	/**
	 * Jackson constructor.
	 *
	 * @param aggregation
	 *            does not exist for old cached data
	 */
	@JsonCreator
	public MetricAssessment(@JsonProperty(METRIC_NAME_PROPERTY) String metricName,
			@JsonProperty(DESCRIPTION_PROPERTY) String description,
			@JsonProperty(VALUE_TYPE_PROPERTY) EMetricValueType valueType,
			@JsonProperty(AGGREGATION_PROPERTY) MetricDirectorySchemaEntry.EAggregation aggregation,
			@JsonProperty(PROPERTIES_PROPERTY) EnumSet<EMetricProperty> properties,
			@JsonProperty(VALUE_PROPERTY) Object value, @JsonProperty(STRING_VALUE_PROPERTY) String stringValue,
			@JsonProperty(FORMATTED_TEXT_VALUE_PROPERTY) String formattedTextValue,
			@JsonProperty(TREND_PROPERTY) ETrend trend, @JsonProperty(RATING_PROPERTY) ETrafficLightColor rating,
			@JsonProperty(TREND_DELTA_PROPERTY) String trendDelta,
			@JsonProperty(AVAILABLE_IN_PROJECT_PROPERTY) boolean availableInProject,
			@JsonProperty(METRIC_THRESHOLDS_PROPERTY) EvaluatedMetricThreshold metricThreshold) {
		this.name = metricName;
		// The threshold's display name takes precedence; without a threshold the raw metric name
		// is shown.
		this.displayName = getMetricDisplayName(metricName, metricThreshold);
		this.description = description;
		this.valueType = valueType;
		this.aggregation = aggregation;
		this.properties = properties;
		this.value = value;
		this.stringValue = stringValue;
		this.formattedTextValue = formattedTextValue;
		this.trend = trend;
		this.rating = rating;
		this.trendDelta = trendDelta;
		this.availableInProject = availableInProject;
		this.metricThresholds = metricThreshold;
		// A null threshold is allowed and leaves subPath null.
		this.subPath = metricThreshold == null ? null : metricThreshold.getSubPath();
	}

	private static String getMetricDisplayName(String metricName, MetricThresholdBase metricThreshold) {
		if (metricThreshold == null) {
			return metricName;
		}
		return metricThreshold.getDisplayName();
	}

	public ETrafficLightColor getRating() {
		return rating;
	}

	public EMetricValueType getType() {
		return valueType;
	}

	public Object getValue() {
		return value;
	}

	public String getFormattedTextValue() {
		return formattedTextValue;
	}

	public String getStringValue() {
		return stringValue;
	}

	public String getName() {
		return name;
	}

	/**
	 * Same value as getName.
	 */
	public String getMetricName() {
		return getName();
	}

	public String getDisplayName() {
		return displayName;
	}

	public MetricDirectorySchemaEntry.EAggregation getAggregation() {
		if (aggregation == null) {
			// old cached metric assessments do not contain an aggregation, thus it is always NONE.
			return MetricDirectorySchemaEntry.EAggregation.NONE;
		}
		return aggregation;
	}

	public String getDescription() {
		return description;
	}

	public EnumSet<EMetricProperty> getProperties() {
		return properties;
	}

	public String getTrendDelta() {
		return trendDelta;
	}

	public boolean isAvailableInProject() {
		return availableInProject;
	}

	public EMetricValueType getValueType() {
		return valueType;
	}

	public ETrend getTrend() {
		return trend;
	}

	public EvaluatedMetricThreshold getMetricThreshold() {
		return metricThresholds;
	}

	public String getSubPath() {
		return subPath;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		MetricAssessment that = (MetricAssessment) o;
		// Aggregation is compared through the getter, so an old record with null and a new one
		// with NONE are equal; hashCode uses the same normalisation to stay consistent with this.
		return availableInProject == that.availableInProject && Objects.equals(name, that.name)
				&& Objects.equals(displayName, that.displayName) && Objects.equals(description, that.description)
				&& Objects.equals(value, that.value) && Objects.equals(stringValue, that.stringValue)
				&& Objects.equals(formattedTextValue, that.formattedTextValue)
				&& Objects.equals(subPath, that.subPath) && valueType == that.valueType && rating == that.rating
				&& trend == that.trend && Objects.equals(trendDelta, that.trendDelta)
				&& Objects.equals(properties, that.properties)
				&& getAggregation() == that.getAggregation()
				&& Objects.equals(metricThresholds, that.metricThresholds);
	}

	@Override
	public int hashCode() {
		// Must hash the same fields that equals compares, including the normalised aggregation.
		return Objects.hash(name, displayName, description, value, stringValue, formattedTextValue, subPath, valueType,
				rating, trend, trendDelta, properties, getAggregation(), availableInProject, metricThresholds);
	}
}
