// Stand-in for the host engine's org.solmerio.engine.persistence.store.util.KeyCollectingCallback (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.store.util;

import java.util.List;

import org.solmerio.engine.persistence.store.IKeyValueCallback;

/** A scan callback that adds each key it is called with to a list. */
public class KeyCollectingCallback implements IKeyValueCallback {

	/** The list the keys are added to. */
	private final List<byte[]> keys;

	/** Creates the callback adding to the list. */
	public KeyCollectingCallback(List<byte[]> keys) {
		this.keys = keys;
	}

	@Override
	public void callback(byte[] key, byte[] value) {
		keys.add(key);
	}
}
