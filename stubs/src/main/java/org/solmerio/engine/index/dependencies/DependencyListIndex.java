// Stand-in for the host engine's org.solmerio.engine.index.dependencies.DependencyListIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.dependencies;

import java.util.ArrayList;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** The files each file of a project depends on (or, under another store name, is depended on by), by uniform path. */
@Index(name = "dependencies", options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class DependencyListIndex extends SerializationBasedValueIndex<ArrayList<String>> implements IProjectIndex {

	/** Creates the index on the store. */
	public DependencyListIndex(IStore store) {
		super(store);
	}
}
