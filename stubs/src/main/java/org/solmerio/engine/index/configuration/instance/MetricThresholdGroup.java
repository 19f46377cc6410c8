// Stand-in for the host engine's org.solmerio.engine.index.configuration.instance.MetricThresholdGroup (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.instance;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A named group of metric thresholds of a metric threshold configuration. */
public class MetricThresholdGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name. */
	@JsonProperty("groupName")
	private String groupName;

	/** The thresholds. */
	@JsonProperty("metricThresholdList")
	private final List<MetricThreshold> metricThresholdList = new ArrayList<>();

	/** Returns the name. */
	public String getGroupName() {
		return groupName;
	}

	/** Returns the thresholds. */
	public List<MetricThreshold> getMetricThresholdList() {
		return metricThresholdList;
	}
}
