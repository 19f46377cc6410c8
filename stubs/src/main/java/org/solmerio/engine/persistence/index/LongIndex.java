// Stand-in for the host engine's org.solmerio.engine.persistence.index.LongIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/** An index that maps string keys to long values (stored as 8 bytes). */
public class LongIndex extends ValueIndexBase<Long> {

	/** Creates the index on the given store. */
	public LongIndex(IStore store) {
		super(store);
	}

	@Override
	protected byte[] valueToByteArray(Long value) {
		return ByteArrayUtils.longToByteArray(value);
	}

	@Override
	protected Long byteArrayToValue(byte[] bytes) {
		return ByteArrayUtils.byteArrayToLong(bytes);
	}
}
