// Stand-in for the host engine's org.solmerio.engine.index.resource.metrics.MetricsIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.resource.metrics;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;

/** The index of the metric values of a project, per uniform path and metric id. */
public class MetricsIndex extends IndexBase implements IProjectIndex {

	/** Creates the index on the given store. */
	public MetricsIndex(IStore store) {
		super(store);
	}
}
