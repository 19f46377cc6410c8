package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/** Migration-local copy of a storage key (the key's bytes) in the layout of version 48. */
public class V48StorageKey implements Serializable {

	/** Serialization version UID */
	private static final long serialVersionUID = 1L;

	/** The bytes of the key. */
	private final byte[] key;

	/** Creates the key of the string. */
	public V48StorageKey(String key) {
		// Encoded as UTF-8 to match asString, so a well-formed string comes back unchanged. A null
		// string throws NullPointerException.
		this.key = key.getBytes(StandardCharsets.UTF_8);
	}

	/** Returns the key as string. */
	public String asString() {
		return new String(key, StandardCharsets.UTF_8);
	}
}
