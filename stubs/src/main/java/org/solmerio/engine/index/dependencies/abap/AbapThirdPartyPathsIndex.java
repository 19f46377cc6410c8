// Stand-in for the host engine's org.solmerio.engine.index.dependencies.abap.AbapThirdPartyPathsIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.dependencies.abap;

import java.io.Serializable;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.IStore;

/** The paths of third-party ABAP code of a project; this program only creates the index. */
@Index(name = "abap-third-party-paths")
public class AbapThirdPartyPathsIndex extends SerializationBasedValueIndex<Serializable> implements IProjectIndex {

	/** Creates the index on the store. */
	public AbapThirdPartyPathsIndex(IStore store) {
		super(store);
	}
}
