// Stand-in for the host engine's org.solmerio.engine.index.system_info.SystemInfoIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.system_info;

import java.util.List;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Keeps the system information fragments, one per fragment class. */
@Index(name = "system-info")
public class SystemInfoIndex extends SerializationBasedValueIndex<SystemInfoFragmentBase> implements IGlobalIndex {

	/** Creates the index on the given store. */
	public SystemInfoIndex(IStore store) {
		super(store);
	}

	/** Returns the stored fragments that are still valid. */
	public List<SystemInfoFragmentBase> getAllValidFragments() throws StorageException {
		return CollectionUtils.filter(getAllEntries().extractSecondList(), SystemInfoFragmentBase::isValid);
	}
}
