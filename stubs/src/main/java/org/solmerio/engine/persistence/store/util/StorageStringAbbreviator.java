// Stand-in for the host engine's org.solmerio.engine.persistence.store.util.StorageStringAbbreviator (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.store.util;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Maps strings to ints (from 1 on) and back, so keys can hold the int instead of the string. The mapping is kept in the
 * store itself, under keys starting with four zero bytes, which no key made of abbreviations starts with.
 */
public class StorageStringAbbreviator {

	/** The prefix of the keys of the mapping. */
	private static final String KEY_PREFIX = "\0\0\0\0#abbreviation#";

	/** The key of the next free int. */
	private static final byte[] NEXT_KEY = key("next");

	/** The store holding the mapping. */
	private final IStore store;

	/** Creates the abbreviator keeping its mapping in the store. */
	public StorageStringAbbreviator(IStore store) {
		this.store = store;
	}

	/** Returns the int of the string, assigning the next free one if the string has none yet. */
	public int abbreviate(String string) throws StorageException {
		byte[] stringKey = key("s#" + string);
		byte[] known = store.get(stringKey);
		if (known != null) {
			return ByteArrayUtils.byteArrayToInt(known);
		}
		Lock lock = store.obtainLock("string-abbreviation");
		lock.lock();
		try {
			known = store.get(stringKey);
			if (known != null) {
				return ByteArrayUtils.byteArrayToInt(known);
			}
			byte[] next = store.get(NEXT_KEY);
			int abbreviation = next == null ? 1 : ByteArrayUtils.byteArrayToInt(next);
			store.put(NEXT_KEY, ByteArrayUtils.intToByteArray(abbreviation + 1));
			store.put(key("i#" + abbreviation), string.getBytes(StandardCharsets.UTF_8));
			store.put(stringKey, ByteArrayUtils.intToByteArray(abbreviation));
			return abbreviation;
		} finally {
			lock.unlock();
		}
	}

	/** Returns the string of the int; fails if the int was never assigned. */
	public String unabbreviate(int abbreviation) throws StorageException {
		byte[] string = store.get(key("i#" + abbreviation));
		if (string == null) {
			throw new StorageException("Unknown string abbreviation " + abbreviation);
		}
		return new String(string, StandardCharsets.UTF_8);
	}

	private static byte[] key(String suffix) {
		return (KEY_PREFIX + suffix).getBytes(StandardCharsets.UTF_8);
	}
}
