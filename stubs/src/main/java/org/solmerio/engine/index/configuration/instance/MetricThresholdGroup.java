// Stand-in for the host engine's org.solmerio.engine.index.configuration.instance.MetricThresholdGroup (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.instance;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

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
	/** Constructor for the deserializer. */
	protected MetricThresholdGroup() {
		// fields are set by the deserializer
	}

	/** Creates the group with the name, without thresholds. */
	public MetricThresholdGroup(String groupName) {
		this.groupName = groupName;
	}

	/** Adds the threshold; fails if the group has a threshold of the same metric for the same sub path. */
	public void addMetricThreshold(MetricThreshold threshold) throws MetricThresholdConfigurationException {
		for (MetricThreshold existing : metricThresholdList) {
			if (existing.getMetricName().equals(threshold.getMetricName())
					&& Objects.equals(existing.getSubPath(), threshold.getSubPath())) {
				throw new MetricThresholdConfigurationException(
						"Group " + groupName + " already has a threshold for " + threshold.getMetricName());
			}
		}
		metricThresholdList.add(threshold);
	}

	public String getGroupName() {
		return groupName;
	}

	/** Returns the thresholds. */
	public List<MetricThreshold> getMetricThresholdList() {
		return metricThresholdList;
	}
}
