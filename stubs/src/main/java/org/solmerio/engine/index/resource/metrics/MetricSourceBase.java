// Stand-in for the host engine's org.solmerio.engine.index.resource.metrics.MetricSourceBase (not part of this program): only the members this program calls.
package org.solmerio.engine.index.resource.metrics;

import java.io.Serializable;

/** Where the values of a metric come from. */
public abstract class MetricSourceBase implements IMetricSource, Serializable {

	private static final long serialVersionUID = 1L;
}
