// Stand-in for the host engine's org.solmerio.engine.index.dependencies.javascript.TsConfigPathsIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.dependencies.javascript;

import java.io.Serializable;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.IStore;

/** The path mappings of the TypeScript configurations of a project; this program only creates the index. */
@Index(name = "ts-config-paths")
public class TsConfigPathsIndex extends SerializationBasedValueIndex<Serializable> implements IProjectIndex {

	/** Creates the index on the store. */
	public TsConfigPathsIndex(IStore store) {
		super(store);
	}
}
