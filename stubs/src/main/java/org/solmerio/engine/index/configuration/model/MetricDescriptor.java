// Stand-in for the host engine's org.solmerio.engine.index.configuration.model.MetricDescriptor (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.model;

/** A metric a configuration provides, which may be switched on or off. */
public class MetricDescriptor extends ConfigurationItemBase {

	private static final long serialVersionUID = 1L;

	/** Whether the metric is computed. */
	private boolean metricEnabled;

	/** Creates the descriptor of an enabled metric. */
	public MetricDescriptor(String name, String description) {
		this(name, description, true);
	}

	/** Creates the descriptor. */
	public MetricDescriptor(String name, String description, boolean metricEnabled) {
		super(name, description);
		this.metricEnabled = metricEnabled;
	}

	/** Returns whether the metric is computed. */
	public boolean isMetricEnabled() {
		return metricEnabled;
	}

	/** Sets whether the metric is computed ("true" or "false"). */
	@Override
	public void setValue(String value) {
		metricEnabled = Boolean.parseBoolean(value.trim());
	}
}
