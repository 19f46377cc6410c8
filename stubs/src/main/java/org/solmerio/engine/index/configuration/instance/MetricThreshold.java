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

	/** Returns the name of the metric. */
	public String getMetricName() {
		return metricName;
	}

	/** Returns the sub path the threshold applies to, or {@code null} for all paths. */
	public String getSubPath() {
		return subPath;
	}

	/** Returns the yellow threshold, or {@code null}. */
	public Double getYellow() {
		return yellow;
	}

	/** Returns the red threshold, or {@code null}. */
	public Double getRed() {
		return red;
	}
}
