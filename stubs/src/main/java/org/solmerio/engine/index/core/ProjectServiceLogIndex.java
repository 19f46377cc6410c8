// Stand-in for the host engine's org.solmerio.engine.index.core.ProjectServiceLogIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.core;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.store.IStore;

/** Keeps the log of the services of a project. */
@Index(name = "service-log")
public class ProjectServiceLogIndex extends LogIndexBase implements IProjectIndex {

	/** Creates the index on the given store. */
	public ProjectServiceLogIndex(IStore store) {
		super(store);
	}
}
