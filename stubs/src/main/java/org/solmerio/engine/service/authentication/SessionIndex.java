// Stand-in for the host engine's org.solmerio.engine.service.authentication.SessionIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.service.authentication;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** The authentication session tokens of the users: the user name (as value) by token (as key). */
@Index(name = "sessions")
public class SessionIndex extends IndexBase implements IGlobalIndex {

	/** Creates the index on the store. */
	public SessionIndex(IStore store) {
		super(store);
	}

	/** Removes all tokens of the users (they have to log in again). */
	public void removeTokensForUsers(Set<String> userNames) throws StorageException {
		List<byte[]> tokensToRemove = new ArrayList<>();
		store.scan(new byte[0], (token, userName) -> {
			if (userName != null && userNames.contains(new String(userName, StandardCharsets.UTF_8))) {
				tokensToRemove.add(token);
			}
		});
		store.remove(tokensToRemove);
	}
}
