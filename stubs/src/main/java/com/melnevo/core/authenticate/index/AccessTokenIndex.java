// Stand-in for the host engine's com.melnevo.core.authenticate.index.AccessTokenIndex (not part of this program): only the members this program calls.
package com.melnevo.core.authenticate.index;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Keeps access tokens issued by outside services (e.g. GitHub app installation tokens) until they expire. */
@Index(name = "access-tokens")
public class AccessTokenIndex extends IndexBase implements IGlobalIndex {

	/** Creates the index on the given store. */
	public AccessTokenIndex(IStore store) {
		super(store);
	}

	/** Stores the token under the key, valid until the given time (milliseconds since the epoch). */
	public void putToken(String key, String token, long expiresAtMillis) throws StorageException {
		store.putWithString(key, (expiresAtMillis + "\n" + token).getBytes(StandardCharsets.UTF_8));
	}

	/** Returns the token of the key if it is still valid at the given time. */
	public Optional<String> getToken(String key, long validAtMillis) throws StorageException {
		byte[] value = store.getWithString(key);
		if (value == null) {
			return Optional.empty();
		}
		String text = new String(value, StandardCharsets.UTF_8);
		int separator = text.indexOf('\n');
		if (Long.parseLong(text.substring(0, separator)) <= validAtMillis) {
			return Optional.empty();
		}
		return Optional.of(text.substring(separator + 1));
	}
}
