// Stand-in for the host engine's org.solmerio.engine.service.index.UserAgentsIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.service.index;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CounterSet;

/** Counts how often each user agent (browser, client tool) accessed the server; key is the agent, value the count. */
@Index(name = "user-agents")
public class UserAgentsIndex extends SerializationBasedValueIndex<Integer> implements IGlobalIndex {

	/** Creates the index on the given store. */
	public UserAgentsIndex(IStore store) {
		super(store);
	}

	/** Returns how often each user agent accessed the server. */
	public CounterSet<String> getUserAgentFrequency() throws StorageException {
		CounterSet<String> frequency = new CounterSet<>();
		getAllEntries().forEach((agent, count) -> frequency.inc(agent, count));
		return frequency;
	}
}
