// Stand-in for the host engine's org.solmerio.engine.index.resource.metrics.MetricTrendIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.resource.metrics;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.store.IStore;

/** Keeps the metric values (one array per element) of the elements of a project over time. */
@Index(name = "metric-trend")
public class MetricTrendIndex extends TrendIndexBase<Object[]> implements IProjectIndex {

	/** Creates the index on the given store. */
	public MetricTrendIndex(IStore store) {
		super(store);
	}
}
