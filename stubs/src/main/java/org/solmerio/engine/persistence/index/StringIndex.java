// Stand-in for the host engine's org.solmerio.engine.persistence.index.StringIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index;

import java.nio.charset.StandardCharsets;

import org.solmerio.engine.persistence.store.IStore;

/** A value index whose values are strings (stored as UTF-8). */
public class StringIndex extends ValueIndexBase<String> {

	/** Creates the index on the given store. */
	public StringIndex(IStore store) {
		super(store);
	}

	@Override
	protected byte[] valueToByteArray(String value) {
		return value.getBytes(StandardCharsets.UTF_8);
	}

	@Override
	protected String byteArrayToValue(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
