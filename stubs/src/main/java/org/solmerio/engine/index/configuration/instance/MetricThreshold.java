// Stand-in for the host engine's org.solmerio.engine.index.configuration.instance.MetricThreshold (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.instance;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * The yellow and red threshold of a metric, for the paths below the sub path; a threshold that is {@code null} is
 * not set.
 */
public class MetricThreshold implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the metric. */
	@JsonProperty("metricName")
	private String metricName;

	/** The sub path the threshold applies to, or {@code null} for all paths. */
	@JsonProperty("subPath")
	private String subPath;

	/** The yellow threshold, or {@code null}. */
	@JsonProperty("yellow")
	private Double yellow;

	/** The red threshold, or {@code null}. */
	@JsonProperty("red")
	private Double red;

	/** Where the schema of the metric comes from, or {@code null} for the code metrics. */
	@JsonProperty("metricSchemaSource")
	private EMetricSchemaSource metricSchemaSource;

	/** How values are assessed against the thresholds, or {@code null} if not specified. */
	@JsonProperty("assessmentSpecification")
	private EAssessmentSpecification assessmentSpecification;

	/** Constructor for the deserializer. */
	protected MetricThreshold() {
		// fields are set by the deserializer
	}

	/** Creates the threshold of the metric, without values. */
	public MetricThreshold(String metricName) {
		this.metricName = metricName;
	}

	/** Sets the sub path the threshold applies to ({@code null} for all paths). */
	public void setSubPath(String subPath) {
		this.subPath = subPath;
	}

	/** Sets where the schema of the metric comes from. */
	public void setMetricSchemaSource(EMetricSchemaSource metricSchemaSource) {
		this.metricSchemaSource = metricSchemaSource;
	}

	/** Returns the yellow threshold, or {@code null}. */
	public Double getThresholdYellow() {
		return yellow;
	}

	/** Sets the yellow threshold ({@code null} for none). */
	public void setThresholdYellow(Double yellow) {
		this.yellow = yellow;
	}

	/** Returns the red threshold, or {@code null}. */
	public Double getThresholdRed() {
		return red;
	}

	/** Sets the red threshold ({@code null} for none). */
	public void setThresholdRed(Double red) {
		this.red = red;
	}

	/** Returns how values are assessed against the thresholds, or {@code null} if not specified. */
	public EAssessmentSpecification getAssessmentSpecification() {
		return assessmentSpecification;
	}

	/** Returns the name of the metric. */
	public String getMetricName() {
		return metricName;
	}

	/** Returns the sub path the threshold applies to, or {@code null} for all paths. */
	public String getSubPath() {
		return subPath;
	}
}
