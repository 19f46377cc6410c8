// Stand-in for the host engine's org.solmerio.engine.index.dependencies.TypeDeltaIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.dependencies;

import java.io.Serializable;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.IStore;

/** The changes of the declared types of a project; this program only creates the index. */
@Index(name = "type-delta")
public class TypeDeltaIndex extends SerializationBasedValueIndex<Serializable> implements IProjectIndex {

	/** Creates the index on the store. */
	public TypeDeltaIndex(IStore store) {
		super(store);
	}
}
