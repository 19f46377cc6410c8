// Stand-in for the host engine's org.solmerio.engine.index.baseline.BaselineIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.baseline;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.IStore;

/** Keeps the baselines of a project, by name. */
@Index(name = "baselines")
public class BaselineIndex extends SerializationBasedValueIndex<BaselineInfo> implements IProjectIndex {

	/** Creates the index on the given store. */
	public BaselineIndex(IStore store) {
		super(store);
	}
}
