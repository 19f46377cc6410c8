// Stand-in for the host engine's org.solmerio.engine.persistence.store.util.StorageKey (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.store.util;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** A key of a store (raw bytes) as a value object. */
public class StorageKey implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The raw key. */
	private final byte[] key;

	/** Creates the key from raw bytes. */
	public StorageKey(byte[] key) {
		this.key = key.clone();
	}

	/** Creates the key from a string (UTF-8). */
	public StorageKey(String key) {
		this(key.getBytes(StandardCharsets.UTF_8));
	}

	/** Returns the raw key. */
	public byte[] getBytes() {
		return key.clone();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof StorageKey && Arrays.equals(key, ((StorageKey) other).key);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(key);
	}

	/** Returns the key as a string (UTF-8). */
	@Override
	public String toString() {
		return new String(key, StandardCharsets.UTF_8);
	}
}
