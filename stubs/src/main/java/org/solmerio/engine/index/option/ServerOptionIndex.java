// Stand-in for the host engine's org.solmerio.engine.index.option.ServerOptionIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.option;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.IStore;

/** Stores the server's options, keyed by {@code scope:name} or {@code scope:name:id}. */
@Index(name = "server-options")
public class ServerOptionIndex extends SerializationBasedValueIndex<IOption> implements IGlobalIndex {

	/** Creates the index on the given store. */
	public ServerOptionIndex(IStore store) {
		super(store);
	}
}
