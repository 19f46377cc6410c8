// Stand-in for the host engine's org.solmerio.engine.persistence.index.ProjectIndexWithDynamicNameBase (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index;

import org.solmerio.engine.persistence.store.IStore;

/** Base class of project indexes whose store name is given when the index is created (one store per name). */
public abstract class ProjectIndexWithDynamicNameBase extends IndexBase implements IProjectIndex {

	/** Creates the index on the given store. */
	protected ProjectIndexWithDynamicNameBase(IStore store) {
		super(store);
	}
}
