// Stand-in for the host engine's org.solmerio.engine.index.dependencies.TypeDependencyIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.dependencies;

import java.util.ArrayList;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** The type dependencies of the files of a project, by uniform path. */
@Index(name = "type-dependencies", options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class TypeDependencyIndex extends SerializationBasedValueIndex<ArrayList<TypeDependencies>>
		implements IProjectIndex {

	/** Creates the index on the store. */
	public TypeDependencyIndex(IStore store) {
		super(store);
	}
}
