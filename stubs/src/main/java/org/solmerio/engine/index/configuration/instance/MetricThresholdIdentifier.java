// Stand-in for the host engine's org.solmerio.engine.index.configuration.instance.MetricThresholdIdentifier (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.instance;

import java.util.Objects;

/** Identifies a metric threshold within a configuration: the name of its group and the name of its metric. */
public class MetricThresholdIdentifier {

	/** The name of the group. */
	private final String groupName;

	/** The name of the metric. */
	private final String metricName;

	/** Creates the identifier of the threshold in the group. */
	public MetricThresholdIdentifier(MetricThresholdGroup group, MetricThreshold threshold) {
		this(group.getGroupName(), threshold.getMetricName());
	}

	/** Creates the identifier from group and metric name. */
	public MetricThresholdIdentifier(String groupName, String metricName) {
		this.groupName = groupName;
		this.metricName = metricName;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof MetricThresholdIdentifier)) {
			return false;
		}
		MetricThresholdIdentifier identifier = (MetricThresholdIdentifier) other;
		return Objects.equals(groupName, identifier.groupName) && Objects.equals(metricName, identifier.metricName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(groupName, metricName);
	}
}
