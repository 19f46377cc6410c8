// Stand-in for the host engine's org.solmerio.engine.index.resource.metrics.IndexMetricSource (not part of this program): only the members this program calls.
package org.solmerio.engine.index.resource.metrics;

/** A metric whose values are stored in the metric index under the id. */
public class IndexMetricSource extends MetricSourceBase {

	private static final long serialVersionUID = 1L;

	/** The id of the metric in the metric index. */
	private final String metricId;

	/** Creates the source. */
	public IndexMetricSource(String metricId) {
		this.metricId = metricId;
	}

	/** Returns the id of the metric in the metric index. */
	public String getMetricPartition() {
		return metricId;
	}
}
