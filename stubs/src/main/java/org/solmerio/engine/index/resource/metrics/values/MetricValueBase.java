// Stand-in for the host engine's org.solmerio.engine.index.resource.metrics.values.MetricValueBase (not part of this program): only the members this program calls.
package org.solmerio.engine.index.resource.metrics.values;

import java.io.Serializable;

/** Base class of the serializable metric values (number, assessment, ...). */
public abstract class MetricValueBase<T> implements IMetricValue<T>, Serializable {

	private static final long serialVersionUID = 1L;
}
