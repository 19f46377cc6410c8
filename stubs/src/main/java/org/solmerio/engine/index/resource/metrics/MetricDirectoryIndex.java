// Stand-in for the host engine's org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.resource.metrics;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.IStore;

/** Keeps the {@link MetricDirectoryEntry metric directory entries} of a project, by uniform path. */
@Index(name = "metrics-dir")
public class MetricDirectoryIndex extends SerializationBasedValueIndex<MetricDirectoryEntry> implements IProjectIndex {

	/** Creates the index on the given store. */
	public MetricDirectoryIndex(IStore store) {
		super(store);
	}
}
