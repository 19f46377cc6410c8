// Stand-in for the host engine's org.solmerio.engine.service.user.UserLastActivityIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.service.user;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.IStore;

/** Keeps for each user name the timestamp of the user's last activity. */
@Index(name = "user-last-activity")
public class UserLastActivityIndex extends SerializationBasedValueIndex<Long> implements IGlobalIndex {

	/** Creates the index on the given store. */
	public UserLastActivityIndex(IStore store) {
		super(store);
	}
}
